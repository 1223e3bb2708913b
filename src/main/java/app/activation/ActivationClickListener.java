/*
 * Handles the button that starts installation once the form is valid. It reads a computer name and
 * a user name from the activity and rejects bad input with a message. It then checks the stored
 * license and the device's boot state. If the boot state reads as unlocked, no key is stored, or
 * the expiry is more than seven days past, it shows a dialog asking for an e-mail and key, which
 * ActivationKeyListener handles. Otherwise it goes straight to the activity's installation step
 * with all five strings.
 */
package app.activation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cylavex.tifmt.Pagina2Activity;
import com.cylavex.tifmt.R;

import java.lang.reflect.Method;

public final class ActivationClickListener implements View.OnClickListener {
    /**
     * Passed on unchanged, as the first two of five strings, to either the installation step or
     * the activation dialog.
     */
    public final String firstArg;
    public final String secondArg;

    public final Pagina2Activity activity;
    /**
     * Its text is passed on untrimmed, unlike the two names read in onClick.
     */
    public final EditText keyField;

    public ActivationClickListener(
            Pagina2Activity activity,
            EditText keyField,
            String firstArg,
            String secondArg) {
        this.activity = activity;
        this.keyField = keyField;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(
            View view) {
        int zero = Pagina2Activity.ZERO_VALUE;

        Pagina2Activity activity = this.activity;
        String firstArg = this.firstArg;
        String secondArg = this.secondArg;

        EditText computerNameField =
                (EditText) activity.findViewById(R.id.editComputerName);

        EditText userNameField =
                (EditText) activity.findViewById(R.id.editUserName);

        String computerName =
                computerNameField.getText().toString().trim();

        String userName =
                userNameField.getText().toString().trim();

        String extraText =
                keyField.getText().toString();

        /*
         * =========================
         * VALIDAÇÕES
         * =========================
         */

        if (computerName.isEmpty()) {
            activity.showMessage(
                    "Validação",
                    "Nome do computador: Campo obrigatório.");
            return;
        }

        // Checked on the trimmed text, so surrounding spaces do not count toward the 12 characters
        // and do not fail the patterns below.
        if (computerName.length() > 12) {
            activity.showMessage(
                    "Validação",
                    "Nome do computador: Excede o limite de 12 caracteres.");
            return;
        }

        // Allows only ASCII letters, digits and hyphens: "PC-01" passes, while "PC 01" or "Sala_1"
        // stop here.
        if (!computerName.matches("^[a-zA-Z0-9-]+$")) {
            activity.showMessage(
                    "Validação",
                    "Nome do computador: Não use espaços, acentos ou caracteres especiais (exceto '-').");
            return;
        }

        // A name made only of digits, such as "12345", passes the previous check but is rejected
        // here; one letter or hyphen, as in "12345-A", is enough to pass.
        if (computerName.matches("^[0-9]+$")) {
            activity.showMessage(
                    "Validação",
                    "Nome do computador: Não pode conter apenas números.");
            return;
        }

        if (userName.isEmpty()) {
            activity.showMessage(
                    "Validação",
                    "Nome do usuário: Campo obrigatório.");
            return;
        }

        if (userName.length() > 20) {
            activity.showMessage(
                    "Validação",
                    "Nome do usuário: Excede o limite de 20 caracteres.");
            return;
        }

        // Accepts words of letters in any script, digits, dots, underscores and hyphens, joined by
        // single spaces: "Ana Lima" passes, while "Ana  Lima" with two spaces or "ana/lima" fails.
        if (!userName.matches("^[\\p{L}0-9._-]+( [\\p{L}0-9._-]+)*$")) {
            activity.showMessage(
                    "Validação",
                    "Nome do usuário: Contém caracteres proibidos (/ \\ [ ] : ; | = , + * ? < > \") ou espaços extras nas extremidades.");
            return;
        }

        /*
         * =========================
         * DETECÇÃO DE BOOTLOADER
         * =========================
         */

        SharedPreferences prefs =
                activity.getSharedPreferences("LicencaCylavex", Context.MODE_PRIVATE);

        // A missing key reads as null, and a missing expiry reads as 0.
        String activationKey =
                prefs.getString("chave_ativacao", null);

        long expiryDate =
                prefs.getLong("data_expiracao", 0);

        long now = System.currentTimeMillis();

        boolean bootloaderUnlocked = false;

        try {

            // SystemProperties is reached by reflection because it is not public API. Any failure
            // here, such as a missing class or method or denied access, is swallowed and leaves
            // the device treated as locked.
            Class<?> systemProperties =
                    Class.forName("android.os.SystemProperties");

            java.lang.reflect.Method get =
                    systemProperties.getMethod("get", String.class);

            String flashLocked =
                    (String) get.invoke(null, "ro.boot.flash.locked");

            String verifiedBootState =
                    (String) get.invoke(null, "ro.boot.verifiedbootstate");

            // Any one signal is enough: flash.locked equal to "0", or a verified boot state of
            // orange or yellow.
            if ("0".equals(flashLocked)
                    || "orange".equalsIgnoreCase(verifiedBootState)
                    || "yellow".equalsIgnoreCase(verifiedBootState)) {

                bootloaderUnlocked = true;
            }

        } catch (Exception ignored) {

        }

        // Allows seven days of grace after the stored expiry: 7 × 24 × 60 × 60 × 1000 =
        // 604,800,000 ms, so an expiry of T is accepted until T + 604,800,000.
        boolean hasValidLicense =
                activationKey != null
                        && now <= expiryDate
                        + (7 * 24 * 60 * 60 * 1000L);

        // An unlocked boot state forces the key dialog even when a valid license is stored.
        if (!bootloaderUnlocked && hasValidLicense) {

            activity.goToInstallation(
                    firstArg,
                    secondArg,
                    computerName,
                    userName,
                    extraText);

        } else {

            View dialogView =
                    LayoutInflater.from(activity)
                            .inflate(R.layout.dialog_ativacao_chave, null);

            EditText editEmail =
                    (EditText) dialogView.findViewById(R.id.etEmailAtivacao);

            EditText editKey =
                    (EditText) dialogView.findViewById(R.id.etChaveAtivacao);

            Button btnCancelar =
                    (Button) dialogView.findViewById(R.id.btnCancelarAtivacao);

            Button btnAtivar =
                    (Button) dialogView.findViewById(R.id.btnAtivarAtivacao);

            DialogBuilder builder = new DialogBuilder(activity);
            builder.customView = dialogView;
            builder.cancelable = true;

            AlertDialog alertDialog =
                    builder.create();

            // Action 0 makes ClickActionListener dismiss the dialog it is given.
            btnCancelar.setOnClickListener(new ClickActionListener(alertDialog, 0));

            // Receives the validated names, the extra text and the two constructor strings, so
            // they reach the activation request without the form being read again.
            btnAtivar.setOnClickListener(
                    new ActivationKeyListener(
                            activity,
                            editEmail,
                            editKey,
                            firstArg,
                            secondArg,
                            computerName,
                            userName,
                            extraText,
                            alertDialog));

            alertDialog.show();

            // The window is styled only after show(), and getWindow() is checked for null before
            // use.
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow()
                        .setBackgroundDrawableResource(
                                R.drawable.dialog_background);
            }
        }
    }
}
