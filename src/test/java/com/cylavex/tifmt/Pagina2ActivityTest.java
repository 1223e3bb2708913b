/*
 * Robolectric tests of Pagina2Activity, the per-system setup form, each built fresh by start with
 * an OS_ID extra and driven by setting views and clicking them. Assertions read views, the latest
 * toast and shown dialogs, which are found by their text through AppHost. save fills both name
 * fields, taps save and idles the main looper, so the dialogs it raises exist before the test
 * looks for them. The activation tests share the one StandInServer a process runs, so the offline
 * test restores its flag in finally before later tests use it.
 */
package com.cylavex.tifmt;

import static com.cylavex.tifmt.AppHost.dialogWith;
import static com.cylavex.tifmt.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import app.activation.ActivationErrorRunnable;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Pagina2ActivityTest {
    /**
     * JUnit makes a new test instance, and so a new AppHost, for each test; tearDown closes it.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private static Pagina2Activity start(String osId) {
        Intent intent = new Intent().putExtra("OS_ID", osId);
        // setup() takes the activity through create, start and resume, so the form is laid out and
        // its listeners are bound before the test touches it.
        return Robolectric.buildActivity(Pagina2Activity.class, intent).setup().get();
    }

    private static void save(Pagina2Activity activity, String computer, String user) {
        ((EditText) activity.findViewById(R.id.editComputerName)).setText(computer);
        ((EditText) activity.findViewById(R.id.editUserName)).setText(user);
        activity.findViewById(R.id.buttonSave).performClick();
        // Runs what the click posted to the main thread, so a validation or activation dialog is
        // already showing when the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formShowsTheFieldsOfTheSystem() {
        Pagina2Activity activity = start("windows10");
        assertEquals("Configurar Windows 10", AppHost.text(activity.findViewById(R.id.textTitle)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinnerTheme).getVisibility());
        Spinner editions = activity.findViewById(R.id.spinnerWinVersion);
        assertEquals(4, editions.getAdapter().getCount());
        assertEquals("Pro", editions.getAdapter().getItem(1).toString());

        ((CheckBox) activity.findViewById(R.id.definirWifiBox)).setChecked(true);
        // Ticking the Wi-Fi box reveals both the network name field and its password field.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.definirWifiText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.definirWifiPSText).getVisibility());

        ((CheckBox) activity.findViewById(R.id.checkShowPassword)).setChecked(true);
        // Show-password switches both password fields, the account's and the Wi-Fi one, to visible
        // text of exactly this type.
        int visible = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        assertEquals(visible, ((EditText) activity.findViewById(R.id.editPassword)).getInputType());
        assertEquals(visible, ((EditText) activity.findViewById(R.id.definirWifiPSText)).getInputType());

        ((RadioButton) activity.findViewById(R.id.radioUploadWallpaper)).setChecked(true);
        View select = activity.findViewById(R.id.buttonSelectWallpaper);
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        // The select button starts a chooser, so the GET_CONTENT request sits inside the chooser's
        // EXTRA_INTENT rather than being the started intent itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Feeding an OK result back with a content URI makes the activity toast that URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://imagens/1")));
        assertEquals("Imagem selecionada: content://imagens/1", ShadowToast.getTextOfLatestToast());

        Pagina2Activity windows7 = start("windows7");
        assertEquals(View.GONE, windows7.findViewById(R.id.spinnerTheme).getVisibility());
        assertEquals(View.GONE, windows7.findViewById(R.id.spinnerWinVersion).getVisibility());
    }

    @Test
    public void programsDialogFiltersAndKeepsTicksOnlyOnOk() {
        Pagina2Activity activity = start("windows11");
        activity.findViewById(R.id.buttonInstallPrograms).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listPrograms);
        ((SearchView) dialog.findViewById(R.id.searchPrograms)).setQuery("steam", false);
        // Both counts are awaited because the next steps click rows by child index, and getChildAt
        // returns only rows already laid out; the filter leaves two programs, Steam and Steam
        // Link.
        host.until("filtered list", () -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        // Only the positive button copies the ticks into selectedPrograms, as the second half of
        // the test shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Selecionados: 2 programas", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Steam", "Steam Link"), activity.selectedPrograms);

        activity.findViewById(R.id.buttonInstallPrograms).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView all = again.findViewById(R.id.listPrograms);
        host.until("list laid out", () -> all.getChildCount() > 0);
        // The first row is ticked and then discarded with the negative button, so the earlier
        // selection of two must stay as it was.
        all.getChildAt(0).performClick();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, again.isShowing());
        assertEquals(Arrays.asList("Steam", "Steam Link"), activity.selectedPrograms);
    }

    @Test
    public void eachNameRuleGivesItsMessage() {
        Pagina2Activity activity = start("windows10");
        // Each row holds a computer name, a user name and the expected dialog text; PC-MUITO-LONGO
        // has 14 characters against a limit of 12, and ana-maria-da-silva-souza has 24 against 20.
        String[][] cases = {
                {"", "ana", "Nome do computador: Campo obrigatório."},
                {"PC-MUITO-LONGO", "ana", "Nome do computador: Excede o limite de 12 caracteres."},
                {"PC ANA", "ana", "Nome do computador: Não use espaços"},
                {"12345", "ana", "Nome do computador: Não pode conter apenas números."},
                {"PC-ANA", "", "Nome do usuário: Campo obrigatório."},
                {"PC-ANA", "ana-maria-da-silva-souza", "Nome do usuário: Excede o limite de 20 caracteres."},
                {"PC-ANA", "ana:1", "Nome do usuário: Contém caracteres proibidos"},
        };
        for (String[] rule : cases) {
            save(activity, rule[0], rule[1]);
            // The expected text doubles as the failure message, so a missing dialog names the rule
            // that broke.
            assertNotNull(rule[2], dialogWith(rule[2]));
            tap(rule[2], "OK");
        }
    }

    @Test
    public void withoutLicenceSaveAsksForActivationWhichTheServerRefuses() throws Exception {
        StandInServer.start();
        Pagina2Activity activity = start("windows10");
        // Both names pass the rules, so the dialog that save leaves showing is the activation one.
        save(activity, "PC-ANA", "Ana Maria");
        Dialog activation = ShadowDialog.getLatestDialog();
        assertTrue(activation.isShowing());
        activation.findViewById(R.id.btnAtivarAtivacao).performClick();
        assertEquals("Preencha o e-mail e a chave!", ShadowToast.getTextOfLatestToast());

        ((TextView) activation.findViewById(R.id.etEmailAtivacao)).setText("ana@email.example");
        ((TextView) activation.findViewById(R.id.etChaveAtivacao)).setText("CHAVE-123");
        activation.findViewById(R.id.btnAtivarAtivacao).performClick();
        host.until("refusal", () -> dialogWith("Ativação Recusada") != null);
        assertEquals(null, host.app.getSharedPreferences("LicencaCylavex", 0).getString("chave_ativacao", null));
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void activationErrorsGiveTheirAnswers() throws Exception {
        StandInServer server = StandInServer.start();
        Pagina2Activity activity = start("windows10");
        server.offline = true;
        try {
            save(activity, "PC-ANA", "ana");
            Dialog activation = ShadowDialog.getLatestDialog();
            ((TextView) activation.findViewById(R.id.etEmailAtivacao)).setText("ana@email.example");
            ((TextView) activation.findViewById(R.id.etChaveAtivacao)).setText("CHAVE-123");
            activation.findViewById(R.id.btnAtivarAtivacao).performClick();
            host.until("connection error", () -> "Erro de conexão com o servidor de licenças.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The server object is shared by every later test in this process, so the flag is
            // reset even when the wait fails.
            server.offline = false;
        }

        // The runnable is run directly on the test thread, so each error answer is checked without
        // a server having to produce it.
        new ActivationErrorRunnable(activity, 171, 403).run();
        assertNotNull(dialogWith("Dispositivo Incompatível"));
        new ActivationErrorRunnable(activity, 0, 500).run();
        assertEquals("Ativação recusada pelo servidor (Erro 500).", ShadowToast.getTextOfLatestToast());
    }
}
