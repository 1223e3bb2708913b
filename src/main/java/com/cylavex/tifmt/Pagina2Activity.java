/*
 * Collects setup options for one system before the install screen, driven by the OS_ID extra sent
 * from Pagina1Activity. onCreate shows or hides the theme and Windows edition spinners by system
 * id, fills them from resource arrays, and attaches listeners for Wi-Fi fields, password
 * visibility, wallpaper choice and program selection. The save button gets an
 * ActivationClickListener with the password field and both OS names. goToInstallation packs
 * system, host, user, password, a 1-based edition number and the shared selectedPrograms list into
 * an intent for Pagina3Activity.
 */
package com.cylavex.tifmt;

import app.activation.ActivationClickListener;
import app.activation.CheckChangeListener;
import app.activation.DialogBuilder;
import app.activation.ProgramsDialogListener;
import app.activation.RadioVisibilityListener;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Pagina2Activity extends Activity {

    // Programas selecionados, enviados para a instalação
    public final ArrayList<String> selectedPrograms = new ArrayList<>();
    public static final int ZERO_VALUE = 0;

    /**
     * Same ripple-over-gradient background as in Pagina1Activity, but the border color is a
     * parameter and the corner radius is 17 pixels.
     */
    public final void applyGradientStyle(Button button, int startColorResId, int endColorResId, int borderColorResId) {
        // 1. Remove a tinta padrão do botão para o degradê aparecer
        button.setBackgroundTintList(null);

        // 2. Lê as cores dos resources
        int startColor = getResources().getColor(startColorResId);
        int endColor = getResources().getColor(endColorResId);
        int borderColor = getResources().getColor(borderColorResId);

        // 3. Cria o GradientDrawable
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor}
        );
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setCornerRadius(17);
        gradient.setStroke(2, borderColor);

        // 4. Ripple branco translúcido sobre o degradê
        int rippleColorFeedback = (getResources().getColor(R.color.cor_branca) & 0x00FFFFFF) | 0x33000000;
        // Alpha is forced to 0x33 (about 20%) while white's RGB is kept, so 0xFFFFFFFF becomes
        // 0x33FFFFFF.
        ColorStateList colorStateList = ColorStateList.valueOf(rippleColorFeedback);

        button.setBackground(new RippleDrawable(colorStateList, gradient, null));
    }


    /**
     * A one-button dialog; the positive listener is explicitly null, so OK triggers no extra
     * action from this class.
     */
    public final void showMessage(String title, String message) {

        DialogBuilder builder = new DialogBuilder(this);
        builder.title = title;
        builder.message = message;
        builder.positiveText = "OK";
        builder.positiveListener = null;

        builder.create().show();
    }

    public final void goToInstallation(String systemId, String systemName, String compName, String username, String password) {
        Intent intent = new Intent(Pagina2Activity.this, Pagina3Activity.class);
        intent.putExtra("OS_ID", systemId);
        intent.putExtra("OS_NM", systemName);

        intent.putExtra("WIN_HOSTNAME", compName);
        intent.putExtra("WIN_USERNAME", username);
        intent.putExtra("WIN_PASSWORD", password);
        Spinner spinnerWinVersion = findViewById(R.id.spinnerWinVersion);
        // The edition is sent 1-based: spinner position 0 sends 1 and the third item sends 3, the
        // same scheme launchSetup in Pagina1Activity undoes with minus one; a hidden spinner sends
        // 0, meaning no edition.
        intent.putExtra("WIN_VERSION", spinnerWinVersion.getVisibility() == View.VISIBLE ? spinnerWinVersion.getSelectedItemPosition() + 1 : 0);

        // Carries whatever selectedPrograms holds at the moment this method runs.
        intent.putStringArrayListExtra("SELECTED_PROGRAMS", selectedPrograms);

        startActivity(intent);
    }

    /**
     * Only requestCode 1 with RESULT_OK is handled, and only by a toast showing the chosen image
     * URI; every other result is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode 1: seleção de imagem
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri selectedImageUri = data.getData();
                Toast.makeText(this, "Imagem selecionada: " + selectedImageUri.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagina2);

        RadioGroup wallpaperRadioGroup = findViewById(R.id.radioWallpaperOptions);
        Button addPicsButton = findViewById(R.id.buttonSelectWallpaper);

        applyGradientStyle(addPicsButton, R.color.cor_azul, R.color.cor_azul_escuro_btn, R.color.cor_azul_borda);

        // Componentes de Wi-Fi na interface
        CheckBox checkBoxWifi = findViewById(R.id.definirWifiBox);
        EditText inputSsid = findViewById(R.id.definirWifiText);
        EditText inputPass = findViewById(R.id.definirWifiPSText);

        // The Wi-Fi checkbox listener gets the SSID and Wi-Fi password fields with code 0.
        checkBoxWifi.setOnCheckedChangeListener(new CheckChangeListener(inputSsid, inputPass, 0));

        wallpaperRadioGroup.setOnCheckedChangeListener(new RadioVisibilityListener(this, addPicsButton));

        // The wallpaper button uses the same listener class as the install-programs button, with
        // code 0 instead of 1.
        addPicsButton.setOnClickListener(new ProgramsDialogListener(this, 0));

        // --- CAPTURANDO O SISTEMA SELECIONADO ---
        Intent it_recebido = getIntent();
        String nm_os_extra = it_recebido.getStringExtra("OS_ID");

        // Usa string vazia no switch se o ID não vier da Página 1
        String nm_os_aloca = (nm_os_extra != null) ? nm_os_extra : "";

        // Nome do sistema para exibição na tela
        String nm_os_selecionado;
        // Known ids map to display names; an unknown id falls back to the raw extra, which is null
        // when no OS_ID was sent.
        switch (nm_os_aloca) {
            case "windows10":  nm_os_selecionado = "Windows 10";  break;
            case "windows11":  nm_os_selecionado = "Windows 11";  break;
            case "windows7":   nm_os_selecionado = "Windows 7";   break;
            case "ubuntu":     nm_os_selecionado = "Ubuntu";      break;
            case "archlinux":  nm_os_selecionado = "Arch Linux";  break;
            case "steamlinux": nm_os_selecionado = "SteamOS-Like";break;
            default:           nm_os_selecionado = nm_os_extra;      break;
        }

        // Aplica o título correto direto no topo da sua Página 2
        TextView textTitle = findViewById(R.id.textTitle);
        // The display name is the single argument of the formatted title resource.
        textTitle.setText(getString(R.string.titulo_pagina2_com_sistema, nm_os_selecionado));

        // --- CONTROLANDO TEMAS DE SISTEMA ---
        TextView labelTheme = findViewById(R.id.labelTheme);
        Spinner spinnerTheme = findViewById(R.id.spinnerTheme);

        // --- CONTROLANDO EDIÇÃO DE SISTEMA ---
        TextView labelWinVersion = findViewById(R.id.labelWinVersion);
        Spinner spinnerWinVersion = findViewById(R.id.spinnerWinVersion);

        // --- CONTROLANDO TEMAS NO SPINNER ---
        if ("windows7".equalsIgnoreCase(nm_os_extra)) {
            labelTheme.setVisibility(View.GONE);
            spinnerTheme.setVisibility(View.GONE);
        } else {
            labelTheme.setVisibility(View.VISIBLE);
            spinnerTheme.setVisibility(View.VISIBLE);

            ArrayAdapter<CharSequence> adapterTheme = ArrayAdapter.createFromResource(
                this, R.array.themes_system_OS, R.layout.spinner_item
            );
            adapterTheme.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerTheme.setAdapter(adapterTheme);
         }

        // --- LÓGICA DE VISIBILIDADE E POPULAÇÃO DO SPINNER DE VERSÕES WINDOWS ---
        if ("windows10".equalsIgnoreCase(nm_os_extra)) {
            labelWinVersion.setVisibility(View.VISIBLE);
            spinnerWinVersion.setVisibility(View.VISIBLE);

            // Montando o "Adapter" com o array correspondente e o molde customizado
            ArrayAdapter<CharSequence> adapterVersions = ArrayAdapter.createFromResource(
                    this,
                    R.array.win10_editions,
                    R.layout.spinner_item // O seu arquivo de layout do item
            );

            // Definindo a aba dropdown com o molde padrão dropdown
            adapterVersions.setDropDownViewResource(R.layout.spinner_dropdown_item);

            spinnerWinVersion.setAdapter(adapterVersions);
        } else if ("windows11".equalsIgnoreCase(nm_os_extra)) {
            labelWinVersion.setVisibility(View.VISIBLE);
            spinnerWinVersion.setVisibility(View.VISIBLE);
            // Montando o "Adapter" com o array correspondente e o molde customizado
            ArrayAdapter<CharSequence> adapterVersionsWin11 = ArrayAdapter.createFromResource(
                    this,
                    R.array.win11_editions,
                    R.layout.spinner_item // O seu arquivo de layout do item
            );
            adapterVersionsWin11.setDropDownViewResource(R.layout.spinner_dropdown_item);

            spinnerWinVersion.setAdapter(adapterVersionsWin11);
        } else {
            // Hiding the spinner makes goToInstallation send WIN_VERSION 0.
            labelWinVersion.setVisibility(View.GONE);
            spinnerWinVersion.setVisibility(View.GONE);
        }

        // Componentes da tela para administração e senhas
        EditText passwordInput = findViewById(R.id.editPassword);
        CheckBox checkBoxShowPass = findViewById(R.id.checkShowPassword);
        // Looks up the same Wi-Fi password view as inputPass, so both the admin and Wi-Fi password
        // fields go to the mode 1 listener.
        EditText wifiPasswordInput = findViewById(R.id.definirWifiPSText);

        // Conector para mostrar/ocultar a senha
        checkBoxShowPass.setOnCheckedChangeListener(new CheckChangeListener(passwordInput, wifiPasswordInput, 1));

        Button buttonInstallPrograms = findViewById(R.id.buttonInstallPrograms);
        applyGradientStyle(buttonInstallPrograms, R.color.cor_azul, R.color.cor_azul_escuro_btn, R.color.cor_azul_borda);
        // Same listener class as the wallpaper button, with code 1.
        buttonInstallPrograms.setOnClickListener(new ProgramsDialogListener(this, 1));

        Button buttonSave = findViewById(R.id.buttonSave);
        applyGradientStyle(buttonSave, R.color.cor_verde, R.color.cor_verde_escuro, R.color.cor_verde_borda);

        // nm_os_extra may be null here, while nm_os_selecionado is the display name chosen by the
        // switch above.
        buttonSave.setOnClickListener(new ActivationClickListener(this, passwordInput, nm_os_extra, nm_os_selecionado));
    }
}
