/*
 * Robolectric tests of the home screen. Each test builds Pagina1Activity over files written into
 * the app's files dir and downloads registered in HttpDownloader.activeDownloads. It then checks
 * the six system cards, the start-up notices, the licence-expiry dialog, clearing all downloads,
 * the about dialog, where each card leads and the trash button. AppHost records started activities
 * and services and finds dialog views by their text; tearDown cancels any registered download and
 * destroys the service.
 */
package com.cylavex.tifmt;

import static com.cylavex.tifmt.AppHost.dialogWith;
import static com.cylavex.tifmt.AppHost.tap;
import static com.cylavex.tifmt.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import app.activation.DownloadTask;
import app.activation.TaskRunnable;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Pagina1ActivityTest {
    /**
     * One day in milliseconds, 86,400,000, used to place expiry dates in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private Pagina1Activity start() {
        return Robolectric.buildActivity(Pagina1Activity.class).setup().get();
    }

    /**
     * The card's clickable view is the grandparent of its size text, so taps are made through the
     * text's id.
     */
    private static void tapCard(Pagina1Activity activity, int sizeTextId) {
        ((View) activity.findViewById(sizeTextId).getParent().getParent()).performClick();
    }

    /**
     * Pops the next recorded activity start and checks its target class; a second call sees the
     * start after it.
     */
    private Intent nextActivity(Class<?> expected) {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Compares drawables by the resource id they were created from.
     */
    private static int icon(Pagina1Activity activity, int buttonId) {
        return shadowOf(((ImageButton) activity.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherIntentStartsHomeWithSixPendingCards() {
        // Finds the launcher activity through the package manager, then starts it with that exact
        // intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        ActivityInfo info = host.app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        assertEquals(Pagina1Activity.class.getName(), info.name);
        Pagina1Activity activity = Robolectric.buildActivity(Pagina1Activity.class, launcher.setClassName(info.packageName, info.name)).setup().get();

        assertEquals("aproximadamente 4.7 GB", text(activity.findViewById(R.id.text_size_win7)));
        assertEquals("aproximadamente 4.4 GB", text(activity.findViewById(R.id.text_size_win10)));
        assertEquals("aproximadamente 6.3 GB", text(activity.findViewById(R.id.text_size_win11)));
        assertEquals("aproximadamente 3.6 GB", text(activity.findViewById(R.id.text_size_ubuntu)));
        assertEquals("aproximadamente 0.8 GB", text(activity.findViewById(R.id.text_size_arch)));
        assertEquals("aproximadamente 10.0 GB", text(activity.findViewById(R.id.text_size_steamos)));
        // With no files present, the Windows 10 card shows the download icon and the Ubuntu card
        // the "soon" icon.
        assertEquals(R.drawable.ic_download_96, icon(activity, R.id.btn_action_win10));
        assertEquals(R.drawable.ic_soon, icon(activity, R.id.btn_action_ubuntu));
    }

    @Test
    public void cardsShowDownloadedAndDownloadingAndStalePartsAreRemoved() throws Exception {
        host.write("windows7.iso", "iso");
        // Registers windows10 as downloading without running any thread, so its .part must survive
        // while the unregistered .part files are deleted as stale on start.
        AppHost.downloading(host.file("windows10.iso"));
        File activePart = host.write("windows10.iso.part", "part");
        File stalePart = host.write("windows11.iso.part", "part");
        File staleAgentPart = host.write("TI-Cylavex-Agente.exe.part", "part");

        Pagina1Activity activity = start();

        // A three-byte ISO counts as downloaded and gets the trash icon.
        assertTrue(text(activity.findViewById(R.id.text_size_win7)).startsWith("Baixado (Interno): 0"));
        assertEquals(R.drawable.ic_lixeira_96, icon(activity, R.id.btn_action_win7));
        assertEquals("Baixando sistema...", text(activity.findViewById(R.id.text_size_win10)));
        assertEquals("aproximadamente 6.3 GB", text(activity.findViewById(R.id.text_size_win11)));
        assertTrue(activePart.exists());
        assertFalse(stalePart.exists());
        assertFalse(staleAgentPart.exists());
    }

    @Test
    public void noticesComeOnceAndInOrder() {
        // On first start the icon note shows, and the notifications notice waits until the
        // background notice is answered; "Configurar" opens the battery-optimization request for
        // this package.
        start();
        assertNotNull(dialogWith("Nota sobre os ícones"));
        assertNull(dialogWith("Notificações de Status"));
        tap("Execução em Segundo Plano", "Configurar");
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:com.cylavex.tifmt", settings.getDataString());
        tap("Notificações de Status", "Agora não");
        tap("Nota sobre os ícones", "Entendido");

        // On second start the icon note, once accepted, stays away, while the background notice
        // returns and answering it brings the notifications notice again.
        start();
        assertNull(dialogWith("Nota sobre os ícones"));
        assertNull(dialogWith("Notificações de Status"));
        tap("Execução em Segundo Plano", "Agora não");
        assertNotNull(dialogWith("Notificações de Status"));
    }

    @Test
    public void keyExpiredOverSevenDaysIsRefusedAndShowsTheExpiredDialog() throws Exception {
        StandInServer.start();
        SharedPreferences licence = host.app.getSharedPreferences("LicencaCylavex", 0);
        // An expiry eight days past is beyond the seven days allowed, so the expired dialog must
        // appear once the check reports.
        licence.edit().putString("chave_ativacao", "CHAVE-VENCIDA").putLong("data_expiracao", System.currentTimeMillis() - 8 * DAY).commit();
        start();
        host.until("expired dialog", () -> dialogWith("Licença Expirada") != null);
    }

    @Test
    public void keyExpiredUnderSevenDaysShowsNoDialog() throws Exception {
        StandInServer.start();
        long expiry = System.currentTimeMillis() - 2 * DAY;
        SharedPreferences licence = host.app.getSharedPreferences("LicencaCylavex", 0);
        licence.edit().putString("chave_ativacao", "CHAVE-VENCIDA").putLong("data_expiracao", expiry).commit();
        start();
        // Waits for every TaskRunnable thread to end, then idles the main looper once, so a dialog
        // posted by the check would already be showing before its absence is asserted.
        host.untilNoThreadRuns(TaskRunnable.class);
        host.until("main looper idle", () -> true);
        assertNull(dialogWith("Licença Expirada"));
        // Within the grace period the stored expiry is left unchanged.
        assertEquals(expiry, licence.getLong("data_expiracao", 0));
    }

    @Test
    public void clearAllCancelsStopsServerDeletesAndRefreshes() throws Exception {
        host.write("windows7.iso", "iso");
        host.write("windows10.iso", "iso");
        host.write("TI-Cylavex-Agente.exe", "exe");
        // A registered download that the clear-all action must cancel.
        DownloadTask running = AppHost.downloading(host.file("windows11.iso"));
        Pagina1Activity activity = start();

        activity.findViewById(R.id.buttonClearDownloads).performClick();
        tap("Limpar todos os downloads?", "Sim, apagar tudo");

        assertTrue(running.cancelled);
        // Clearing also asks the service to stop serving.
        assertEquals("ACTION_STOP_SERVER", shadowOf(host.app).getNextStartedService().getAction());
        // Three files were written; the registered windows11 download had no file, so the count
        // stays three and the dir ends empty.
        assertEquals("Sucesso! 3 arquivos limpos.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.app.getFilesDir().list().length);
        // After the refresh the card falls back to its pending size text.
        assertEquals("aproximadamente 4.7 GB", text(activity.findViewById(R.id.text_size_win7)));
    }

    @Test
    public void logoOpensAboutWhoseButtonsAnswer() {
        Pagina1Activity activity = start();
        activity.findViewById(R.id.ic_launcher).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.btnProcurarAtualizações).performClick();
        assertEquals("Você já está atualizado!", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.btnAcesseSite).performClick();
        assertEquals("Em breve!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingASystemTakesItsRoute() throws Exception {
        host.write("windows10.iso", "iso");
        host.write("windows10_intents.txt", "ComputerName=PC-ANA\nUserName=ana\nVersWindows=2\n");
        AppHost.downloading(host.file("windows11.iso"));
        Pagina1Activity activity = start();

        // windows7 has no ISO, so it goes to Pagina2; windows11 is downloading, so it goes to
        // Pagina3 with its id and name.
        tapCard(activity, R.id.text_size_win7);
        assertEquals("windows7", nextActivity(Pagina2Activity.class).getStringExtra("OS_ID"));

        tapCard(activity, R.id.text_size_win11);
        Intent progress = nextActivity(Pagina3Activity.class);
        assertEquals("windows11", progress.getStringExtra("OS_ID"));
        assertEquals("Windows 11", progress.getStringExtra("OS_NM"));

        activity.findViewById(R.id.btn_action_ubuntu).performClick();
        assertEquals("Função liberada em breve.", ShadowToast.getTextOfLatestToast());

        tapCard(activity, R.id.text_size_win10);
        // windows10 has an ISO and an intents file, so a dialog shows the saved user, computer and
        // version, with VersWindows=2 shown as "Windows 10 Pro". "Usuário Novo" leads to Pagina2
        // and "Usuário Antigo" to Pagina3.
        String message = text(AppHost.find(dialogWith("ISO Encontrada").getWindow().getDecorView(), "já baixado"));
        assertTrue(message, message.contains("Usuário: ana\nComputador: PC-ANA\nVersão:  Windows 10 Pro"));
        tap("ISO Encontrada", "Usuário Novo");
        assertEquals("windows10", nextActivity(Pagina2Activity.class).getStringExtra("OS_ID"));
        tapCard(activity, R.id.text_size_win10);
        tap("ISO Encontrada", "Usuário Antigo");
        assertEquals("windows10", nextActivity(Pagina3Activity.class).getStringExtra("OS_ID"));
    }

    @Test
    public void trashAsksThenRemovesIsoAndPart() throws Exception {
        File iso = host.write("windows7.iso", "iso");
        Pagina1Activity activity = start();
        // The .part is written after start, so the start-up cleanup of stale .part files cannot
        // remove it; only the trash action can.
        File part = host.write("windows7.iso.part", "part");

        activity.findViewById(R.id.btn_action_win7).performClick();
        tap("Apagar ISO?", "Sim, apagar");

        assertEquals("Arquivo removido!", ShadowToast.getTextOfLatestToast());
        assertFalse(iso.exists());
        assertFalse(part.exists());
        assertEquals("aproximadamente 4.7 GB", text(activity.findViewById(R.id.text_size_win7)));
    }
}
