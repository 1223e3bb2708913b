/*
 * Serves as the home screen listing six systems, each backed by an ISO named after its id in the
 * app's internal files folder. On creation it deletes leftover .part files whose download is not
 * running, shows a one-time notice and a battery-optimization dialog, and starts a background task
 * when a stored activation key is past its expiry. On each resume it registers the download
 * receiver and redraws every system row from disk and HttpDownloader state, and it unregisters the
 * receiver on pause. launchSetup picks the next screen: Pagina3Activity while a download runs, a
 * reuse dialog when the ISO exists, otherwise Pagina2Activity.
 */
package com.cylavex.tifmt;

import app.activation.ActivityBroadcastReceiver;
import app.activation.ButtonClickListener;
import app.activation.ConfirmClickListener;
import app.activation.DeleteIsoListener;
import app.activation.DialogActionListener;
import app.activation.DialogBuilder;
import app.activation.HttpDownloader;
import app.activation.OsClickListener;
import app.activation.OsSelectListener;
import app.activation.PrefsSnapshot;
import app.activation.TaskRunnable;
import app.activation.UiActionRunnable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Pagina1Activity extends Activity {

    public Button clearDownloadsButton;
    /**
     * Shared zero used as the loop start, the counter seed in deleteFiles, the default expiry time
     * and the minimum file size in bindOsButton.
     */
    public static final int ZERO_VALUE = 0;

    // Receptor dos eventos de download (conclusão e erro)
    public final ActivityBroadcastReceiver downloadReceiver = new ActivityBroadcastReceiver(this, 4);

    /**
     * Cleanup runs before any row is drawn, so the onResume that follows creation never shows a
     * stale .part as progress; the license check comes last, after both dialogs have been
     * requested.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagina1);

        // --- LIMPEZA DE ARQUIVOS .part ABANDONADOS ---
        String[] singleOSIds = {"windows7", "windows10", "windows11", "ubuntu", "archlinux", "steamos"};
        // These ids must match the ones used by refreshOsButtons and launchSetup, because both the
        // .iso and .iso.part names are built from them; an id missing here has its abandoned .part
        // left in place.
        for (int i = ZERO_VALUE; i < singleOSIds.length; ++i) {
            String nm_osName = singleOSIds[i];
            File iso = new File(getFilesDir(), nm_osName + ".iso");
            File part = new File(getFilesDir(), nm_osName + ".iso.part");

            // Só limpa se o .part existir e o download não estiver ativo
            if (part.exists() && !HttpDownloader.isDownloading(iso)) {
                // The active-download check uses the final .iso path, the same File key that
                // bindOsButton and launchSetup pass to isDownloading; delete() reports failure by
                // returning false instead of throwing, so the result is only logged.
                boolean deleted = part.delete();
                Log.d("Pagina1", "Part inativo removido (" + nm_osName + "): " + deleted);
            }
        }

        // --- LIMPEZA DE LIXO DO AGENTE ---
        File agentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe");
        // The agent download follows the same rule as the ISOs: its .part is removed only when
        // isDownloading reports no transfer for the finished file name.
        File agentPartFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe.part");

        if (agentPartFile.exists() && !HttpDownloader.isDownloading(agentFile)) {
            boolean deleted = agentPartFile.delete();
            Log.d("Pagina1", "Part inativo do Agente removido: " + deleted);
        }

        clearDownloadsButton = findViewById(R.id.buttonClearDownloads);

        // This class's applyGradientStyle fixes the border to cor_marrom_escuro, so only the two
        // fill colors are passed.
        applyGradientStyle(clearDownloadsButton, R.color.cor_vermelha, R.color.cor_vermelha_escuro);

        clearDownloadsButton.setOnClickListener(new OsClickListener(this, 0));

        ImageView btnSobre = findViewById(R.id.ic_launcher);
        btnSobre.setOnClickListener(new OsClickListener(this, 1));

        // --- AVISO SOBRE OS ÍCONES ---
        SharedPreferences prefsIcones = getSharedPreferences("CylavexPrefs", MODE_PRIVATE);
        // The notice appears only while aviso_icones_exibido is false or absent; this method never
        // writes that flag itself, and the same prefs object is handed to the confirm listener.
        if (!prefsIcones.getBoolean("aviso_icones_exibido", false)) {

            DialogBuilder builder = new DialogBuilder(this);
            builder.title = "Nota sobre os ícones 🎨";
            builder.message = "Foram modificados por motivos de direitos autorais.";

            builder.positiveText = "Entendido";
            builder.positiveListener = new ConfirmClickListener(prefsIcones, 0);

            builder.positiveColor = R.color.cor_laranja_pastel;
            builder.positiveColorDark = R.color.cor_marrom_escuro;
            builder.borderColor = R.color.cor_marrom_escuro;
            builder.cancelable = false;

            // Ajusta o tamanho do texto da mensagem
            final TextView dialogMessage = builder.show().findViewById(R.id.dialogMessage);
            // The message view is looked up on whatever show() returns; when the lookup yields
            // null the default text size is kept instead of crashing.
            if (dialogMessage != null) {
                dialogMessage.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17);
            }
        }

        // ========================================================================
        // GESTÃO DE ECONOMIA DE ENERGIA (BATERIA)
        // ========================================================================
        final Runnable acaoPosPermissaoBateria = new UiActionRunnable(this, 0);

        // The same follow-up runnable is reached on every path: handed to both dialog listeners
        // when the app is not exempt, or run at once when it is exempt or PowerManager is null.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        String packageName = getPackageName();

        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {

            DialogBuilder builder = new DialogBuilder(this);
            builder.title = "Execução em Segundo Plano 🔋";
            builder.message = "Para garantir que o servidor de automação e os downloads continuem rodando sem " +
                    "interrupções do Android, autorize o TI-Cylavex a ignorar a otimização de bateria.";

            builder.positiveText = "Configurar";
            builder.positiveListener = new DialogActionListener(this, packageName, acaoPosPermissaoBateria, 1);

            builder.negativeText = "Agora não";
            builder.negativeListener = new ConfirmClickListener(acaoPosPermissaoBateria, 1);

            builder.cancelable = false;
            builder.show();

        } else {
            // Runs synchronously on the UI thread inside onCreate, before the license check below.
            acaoPosPermissaoBateria.run();
        }

        SharedPreferences licencaPrefs = getSharedPreferences("LicencaCylavex", MODE_PRIVATE);
        String chave = licencaPrefs.getString("chave_ativacao", null);
        // A missing expiry defaults to 0, so a key stored without an expiry counts as expired
        // immediately.
        long expira = licencaPrefs.getLong("data_expiracao", ZERO_VALUE);
        long agora = System.currentTimeMillis();

        // Only a present key strictly past its expiry triggers work: with expira 1000, agora 2000
        // starts the thread, while agora 1000 does not; a null key never does.
        if (chave != null && agora > expira) {
            // The snapshot bundles the activity, the prefs and both timestamps so the task can run
            // on its own thread without blocking onCreate.
            PrefsSnapshot snapshot = new PrefsSnapshot(this, licencaPrefs, agora, expira);

            // Dispara a tarefa em segundo plano com a chave vencida
            new Thread(new TaskRunnable(this, chave, snapshot, 0)).start();
        }

    }

    // Apaga os arquivos (não as subpastas) da pasta e devolve quantos foram apagados
    public static int deleteFiles(File folder) {
        // Returns 0 for a null folder, a non-directory or a null listing; subfolders and failed
        // deletes are skipped and not counted, so a folder with 3 files (one undeletable) and 1
        // subfolder gives 2.
        int count = ZERO_VALUE;
        if (folder != null && folder.isDirectory()) {
            File[] arquivos = folder.listFiles();
            if (arquivos != null) {
                for (File f : arquivos) {
                    if (f.isFile()) {
                        if (f.delete()) {
                            count = count + 1;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Wraps a top-to-bottom two-color rounded rectangle in a RippleDrawable so touch feedback
     * draws over the gradient; with a null mask the ripple is clipped to that content.
     */
    public final void applyGradientStyle(Button button, int startColorResId, int endColorResId) {
        // 1. Remove a tinta padrão do botão para o degradê aparecer
        button.setBackgroundTintList(null);

        // 2. Captura as cores corretas
        int startColor = getResources().getColor(startColorResId);
        int endColor = getResources().getColor(endColorResId);
        int borderColor = getResources().getColor(R.color.cor_marrom_escuro);

        // 3. Constrói o degradê
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor}
        );
        gradient.setShape(GradientDrawable.RECTANGLE);
        // Corner radius and stroke width are raw pixels, not dp, so they look thinner and tighter
        // on denser screens.
        gradient.setCornerRadius(18);
        gradient.setStroke(2, borderColor);

        // 4. Ripple branco translúcido sobre o degradê
        int rippleColorFeedback = (getResources().getColor(R.color.cor_branca) & 0x00FFFFFF) | 0x33000000;
        // The mask above keeps white's RGB and forces alpha to 0x33 (51 of 255, about 20%):
        // 0xFFFFFFFF becomes 0x33FFFFFF.
        ColorStateList colorStateList = ColorStateList.valueOf(rippleColorFeedback);

        button.setBackground(new RippleDrawable(colorStateList, gradient, null));
    }

    /**
     * Each Windows handler passes the id that names the <id>.iso file and the label carried to the
     * next screen.
     */
    public void onWindows7Clicked(View view) {
        launchSetup("windows7", "Windows 7");
    }

    public void onWindows10Clicked(View view) {
        launchSetup("windows10", "Windows 10");
    }

    public void onWindows11Clicked(View view) {
        launchSetup("windows11", "Windows 11");
    }

    /**
     * The three Linux handlers only show a coming-soon toast and never reach launchSetup.
     */
    public void onUbuntuClicked(View view) {
        Toast.makeText(this, "Função liberada em breve.", Toast.LENGTH_LONG).show();
    }

    public void onArchLinuxClicked(View view) {
        Toast.makeText(this, "Função liberada em breve.", Toast.LENGTH_LONG).show();
    }

    public void onSteamLinuxClicked(View view) {
        Toast.makeText(this, "Função liberada em breve.", Toast.LENGTH_LONG).show();
    }

    /**
     * Called from onResume and rebinds all six rows, each id paired with its own size label and
     * action button.
     */
    public final void refreshOsButtons() {
        bindOsButton("windows7", findViewById(R.id.text_size_win7), findViewById(R.id.btn_action_win7));
        bindOsButton("windows10", findViewById(R.id.text_size_win10), findViewById(R.id.btn_action_win10));
        bindOsButton("windows11", findViewById(R.id.text_size_win11), findViewById(R.id.btn_action_win11));
        bindOsButton("ubuntu", findViewById(R.id.text_size_ubuntu), findViewById(R.id.btn_action_ubuntu));
        bindOsButton("archlinux", findViewById(R.id.text_size_arch), findViewById(R.id.btn_action_arch));
        bindOsButton("steamos", findViewById(R.id.text_size_steamos), findViewById(R.id.btn_action_steamos));
    }

    /**
     * Chooses one of three states in priority order: finished file on disk, active download,
     * otherwise not yet downloaded. A zero-byte .iso falls through to the later checks, and a
     * non-empty file wins even if isDownloading would also report true.
     */
    public final void bindOsButton(String nm_os, TextView textSize, ImageButton actionBtn) {
        String arquivoIso = nm_os.concat(".iso");
        File arquivo = new File(getFilesDir(), arquivoIso);

        // Verifica se o arquivo final já existe em disco com bytes válidos
        if (arquivo.exists() && arquivo.length() > ZERO_VALUE) {
            // The same button is reused across refreshes, so any bounce left from the downloading
            // state must be stopped here.
            actionBtn.clearAnimation();

            // Tamanho em GB
            double sizeInGb = arquivo.length() / (1024.0 * 1024.0 * 1024.0);
            // Binary gigabytes: 5,046,586,572 bytes / 1,073,741,824 gives 4.70; String.format uses
            // the default locale, so the decimal separator may be a comma.
            textSize.setText(String.format("Baixado (Interno): %.2f GB", sizeInGb));

            textSize.setTextColor(getResources().getColor(R.color.cor_verde));

            // Configuração de botão para exclusão (Lixeira)
            actionBtn.setImageResource(R.drawable.ic_lixeira_96);

            actionBtn.setOnClickListener(new DeleteIsoListener(this, arquivo, textSize, nm_os, actionBtn));

        } else if (HttpDownloader.isDownloading(arquivo)) {
            // Download ativo
            textSize.setText("Baixando sistema...");

            // Cor alaranjada para o estado de transição
            textSize.setTextColor(getResources().getColor(R.color.cor_laranja_claro));

            actionBtn.setImageResource(R.drawable.ic_download_96);

            // Animação em loop infinito com inversão de sentido
            if (actionBtn.getAnimation() == null) {
                // Started only when none is attached, so repeated refreshes during one download
                // don't restart the motion; it moves vertically from -15% to +15% of the button's
                // own height, 600 ms each way.
                Animation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -0.15f,
                        Animation.RELATIVE_TO_SELF, 0.15f);
                animation.setDuration(600);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.REVERSE);
                actionBtn.startAnimation(animation);
            }

            actionBtn.setOnClickListener(new ButtonClickListener(this, nm_os, 2));

        } else {
            // Pendente de download
            actionBtn.clearAnimation();

            String sizeText;

            // Fixed approximate sizes shown before download; an unlisted id gets an empty label.
            switch(nm_os) {
                case "windows7": sizeText = "aproximadamente 4.7 GB";  break;
                case "windows10": sizeText = "aproximadamente 4.4 GB";  break;
                case "windows11": sizeText = "aproximadamente 6.3 GB";  break;
                case "ubuntu": sizeText = "aproximadamente 3.6 GB"; break;
                case "archlinux": sizeText = "aproximadamente 0.8 GB"; break;
                case "steamos": sizeText = "aproximadamente 10.0 GB"; break;
                default: sizeText = "";       break;
            }

            textSize.setText(sizeText);

            textSize.setTextColor(getResources().getColor(R.color.cor_azul_turqueza));

            actionBtn.setImageResource(R.drawable.ic_download_96);

            // Listener de clique para cada sistema
            switch(nm_os) {
                // For the three Linux ids the download icon set just above is replaced by ic_soon;
                // an unlisted id keeps whatever listener the button already had.
                case "windows7": actionBtn.setOnClickListener(new OsClickListener(this, 4)); break;
                case "windows10": actionBtn.setOnClickListener(new OsClickListener(this, 5)); break;
                case "windows11": actionBtn.setOnClickListener(new OsClickListener(this, 6)); break;
                case "ubuntu": actionBtn.setOnClickListener(new OsClickListener(this, 7)); actionBtn.setImageResource(R.drawable.ic_soon);; break;
                case "archlinux": actionBtn.setOnClickListener(new OsClickListener(this, 8)); actionBtn.setImageResource(R.drawable.ic_soon);; break;
                case "steamos": actionBtn.setOnClickListener(new OsClickListener(this, 9)); actionBtn.setImageResource(R.drawable.ic_soon);; break;
            }
        }
    }

    /**
     * The download check comes first, so a running download reopens Pagina3Activity even if a
     * partial .iso already exists.
     */
    public final void launchSetup(String targetOS, String displayOS) {
        File osDestino = new File(getFilesDir(), targetOS.concat(".iso"));
        if (HttpDownloader.isDownloading(osDestino)) {
            Intent intent = new Intent(this, Pagina3Activity.class);
            intent.putExtra("OS_ID", targetOS);
            intent.putExtra("OS_NM", displayOS);
            startActivity(intent);
            // Returning here keeps the exists() branch from also opening a dialog over the
            // progress screen.
            return;
        }

        // Here any existing file counts, including an empty one, whereas bindOsButton shows a row
        // as downloaded only when its length is above zero.
        if (osDestino.exists()) {
            String computerName = null;
            String userName = null;
            String versWindowsName = null;

            // --- 1. RECUPERA NOME DO COMPUTADOR ---
            File intents_file = new File(getFilesDir(), targetOS.concat("_intents.txt"));
            // Reads <id>_intents.txt line by line and keeps the first ComputerName= value; a
            // missing file or read error leaves it null.
            if (intents_file.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(intents_file))) {
                    String linha;
                    while ((linha = reader.readLine()) != null) {
                        if (linha.startsWith("ComputerName=")) {
                            // replace drops every occurrence of the prefix and trim removes
                            // surrounding spaces, so "ComputerName= PC01 " gives "PC01".
                            computerName = linha.replace("ComputerName=", "").trim();
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // --- 2. RECUPERA NOME DO USUÁRIO ---
            File users_file = new File(getFilesDir(), targetOS.concat("_intents.txt"));
            // Second pass over the same intents file, this time for the first UserName= line.
            if (users_file.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(users_file))) {
                    String linha;
                    while ((linha = reader.readLine()) != null) {
                        if (linha.startsWith("UserName=")) {
                            userName = linha.replace("UserName=", "").trim();
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // --- 3. RECUPERA VERSÃO/EDIÇÃO (WINDOWS) ---
            File genericFile = new File(getFilesDir(), targetOS.concat("_intents.txt"));

            // Third pass over the same file; the edition line is shown only when this whole chain
            // succeeds.
            if (genericFile.exists()) {

                // Lê a variável "VersWindows=" gravada no arquivo
                String vers_windows = null;

                try (BufferedReader reader = new BufferedReader(new FileReader(genericFile))) {
                    String linha;
                    while ((linha = reader.readLine()) != null) {
                        if (linha.startsWith("VersWindows=")) {
                            vers_windows = linha.replace("VersWindows=", "").trim();
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Sem versão gravada, pula o bloco
                if (vers_windows != null && !vers_windows.isEmpty()) {

                    // Integer.parseInt throws on text such as "abc", which the catch below turns
                    // into no version line.
                    try {
                        // A versão gravada começa em 1; o array começa em 0
                        int indexArray = Integer.parseInt(vers_windows) - 1;

                        String[] osMap = null;

                        // Only windows10 and windows11 have edition arrays; any other id leaves
                        // osMap null and the message has no version.
                        if ("windows10".equalsIgnoreCase(targetOS)) {
                            osMap = getResources().getStringArray(R.array.win10_editions);
                        } else if ("windows11".equalsIgnoreCase(targetOS)) {
                            osMap = getResources().getStringArray(R.array.win11_editions);
                        }

                        // Se o tipo de sistema não tiver edições, não há versão a mostrar
                        if (osMap == null) {
                            // Nada a fazer
                        } else if (indexArray >= 0 && indexArray < osMap.length) {
                            // VersWindows=3 gives index 2, the third edition; 0, a negative number
                            // or one past the array's end gives no version.
                            String edicaoLida = osMap[indexArray];

                            String systemName = targetOS;
                            switch (targetOS) {
                                case "windows7": systemName = "Windows 7"; break;
                                case "windows10": systemName = "Windows 10"; break;
                                case "windows11": systemName = "Windows 11"; break;
                                case "ubuntu": systemName = "Ubuntu"; break;
                                case "archlinux": systemName = "ArchLinux"; break;
                                case "steamos": systemName = "SteamOS"; break;
                            }
                            // Only the two Windows cases can reach here, since osMap is null for
                            // every other id; the result reads like "Windows 11 " plus the edition
                            // text.
                            versWindowsName = systemName + " " + edicaoLida;
                        }

                    } catch (NumberFormatException e) {
                        // Versão gravada não é um número
                        e.printStackTrace();
                    }
                }
            }

            // Only non-empty fields are appended, in the order user, computer, version.
            String mensagem = "Sistema " + displayOS + " já baixado.";
            if (userName != null && !userName.isEmpty()) {
                mensagem += "\n\nUsuário: " + userName;
            }
            if (computerName != null && !computerName.isEmpty()) {
                mensagem += "\nComputador: " + computerName;
            }
            if (versWindowsName != null && !versWindowsName.isEmpty()) {
                mensagem += "\nVersão:  " + versWindowsName;
            }
            mensagem += "\n\nDeseja reconfigurar novo usuário ou usar o antigo?";

            DialogBuilder builder = new DialogBuilder(this);

            builder.title = "ISO Encontrada";
            builder.message = mensagem;

            builder.positiveText = "Usuário Novo";
            // Both buttons get an OsSelectListener for the same system, differing only in the code
            // 0 or 1.
            builder.positiveListener = new OsSelectListener(this, targetOS, displayOS, 0);

            builder.negativeText = "Usuário Antigo";
            builder.negativeListener = new OsSelectListener(this, targetOS, displayOS, 1);

            builder.show();

        } else {
            Intent intent = new Intent(this, Pagina2Activity.class);
            intent.putExtra("OS_ID", targetOS);
            intent.putExtra("OS_NM", displayOS);
            startActivity(intent);
        }
    }

    /**
     * Registered on each resume and unregistered on each pause, so download broadcasts arrive only
     * while this screen is in front; refreshOsButtons then redraws rows that may have changed
     * while it was away.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Construimos o filtro para escutar as duas ações
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cylavex.tifmt.DOWNLOAD_COMPLETE");
        filter.addAction("com.cylavex.tifmt.DOWNLOAD_ERROR");

        // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }

        refreshOsButtons();
    }

    @Override
    public final void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that and any other exception are swallowed so pausing never crashes.
            unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {
            // Ignora falhas ao desregistrar o receptor
        }
    }
}
