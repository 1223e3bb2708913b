package com.cylavex.tifmt;

import static com.cylavex.tifmt.AppHost.tap;
import static com.cylavex.tifmt.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import app.activation.DownloadTask;
import app.activation.HttpDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Pagina3ActivityTest {
    static final String AGENT = "TI-Cylavex-Agente.exe";
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.bytesPerSecond = 0;
        // Clearing the folder keeps files from earlier tests out of the index and out of the
        // downloads.
        for (File file : server.folder.listFiles()) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Puts a file of the given size on the stand-in and returns its bytes. */
    byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable, so the same call always yields the
        // same bytes to compare against.
        new Random(size).nextBytes(bytes);
        Files.write(new File(server.folder, name).toPath(), bytes);
        return bytes;
    }

    /**
     * Takes a ready intent, such as the one Pagina2Activity starts, so its extras reach the screen
     * unchanged.
     */
    static Pagina3Activity open(Intent intent) {
        return Robolectric.buildActivity(Pagina3Activity.class, intent).setup().get();
    }

    static Pagina3Activity open(String osId, String osName) {
        return open(new Intent().putExtra("OS_ID", osId).putExtra("OS_NM", osName));
    }

    /**
     * A missing file gives null, so a waiting condition built on Arrays.equals simply stays false
     * until the download lands.
     */
    byte[] bytes(String name) {
        try {
            return Files.readAllBytes(host.file(name).toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }


    Notification notification() {
        // Reads the last foreground notification of the service the host keeps; its title and
        // actions show the download state.
        return shadowOf(host.service.get()).getLastForegroundNotification();
    }

    @Test
    public void windows10ResolvesItsLinkThenTheAgentFollowsAndTheServerStarts() throws Exception {
        byte[] iso = serve("windows10.iso", 300_000);
        byte[] agent = serve("AGENT_FILE_ID", 20_000);
        Pagina3Activity activity = open("windows10", "Windows 10");
        assertEquals("Download do sistema Windows 10", text(activity.isoTitle));

        // Waits for the server and the agent together, because checking either one alone would
        // leave the other check racing.
        host.until("both files and the server", () -> host.serving() && host.file(AGENT).exists());
        assertArrayEquals(iso, bytes("windows10.iso"));
        assertArrayEquals(agent, bytes(AGENT));
        // A completed download leaves no .part file behind.
        assertFalse(host.file("windows10.iso.part").exists());
        assertEquals("Sistema baixado e pronto! 🎉", text(activity.textSpeed));
        assertEquals(100, activity.progressBarIso.getProgress());
        assertEquals("🦉 Servidor TI-Cylavex Ativo", notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(HttpDownloader.activeDownloads.isEmpty());
    }

    @Test
    public void windows7DownloadsWithATokenAndResumesAfterACancelFromTheNotification() throws Exception {
        byte[] iso = serve("WINDOWS7_FILE_ID", 400_000);
        serve("AGENT_FILE_ID", 2_000);
        server.bytesPerSecond = 150_000;
        Pagina3Activity activity = open("windows7", "Windows 7");

        host.until("progress", () -> text(activity.textSpeed).startsWith("Sistema: "));
        assertTrue(text(activity.textSpeed), text(activity.textSpeed).matches("Sistema: \\d+ KB/s ⚡ - ⏲️ .+"));
        Notification progress = notification();
        assertEquals("🦉 Downloads em progresso (1)", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cancelar Downloads", progress.actions[0].title.toString());
        // Fires the notification's cancel action, as the system does when the action is tapped.
        progress.actions[0].actionIntent.send();

        host.until("cancel shown", () -> "Download cancelado pelo usuário.".equals(text(activity.textSpeed)));
        // Waiting for every DownloadTask thread to end keeps the .part size from changing under
        // the next check.
        host.untilNoThreadRuns(DownloadTask.class);
        assertEquals("⏯️ Retomar Download", text(activity.cancelButton));
        long kept = host.file("windows7.iso.part").length();
        assertTrue(kept > 0 && kept < iso.length);

        server.bytesPerSecond = 0;
        activity.cancelButton.performClick();
        host.until("resumed to the end", () -> host.serving() && host.file(AGENT).exists());
        assertArrayEquals(iso, bytes("windows7.iso"));
    }

    @Test
    public void aPartAlreadyThereKeepsItsBytesAndOnlyTheRestIsAskedFor() throws Exception {
        byte[] iso = serve("WINDOWS7_FILE_ID", 30_000);
        serve("AGENT_FILE_ID", 1_000);
        byte[] kept = new byte[10_000];
        // A .part of 10,000 zero bytes is in place before the screen opens.
        Files.write(host.file("windows7.iso.part").toPath(), kept);
        open("windows7", "Windows 7");
        host.until("done", () -> host.serving() && host.file(AGENT).exists());
        byte[] done = bytes("windows7.iso");
        assertArrayEquals(kept, Arrays.copyOfRange(done, 0, kept.length));
        assertArrayEquals(Arrays.copyOfRange(iso, kept.length, iso.length), Arrays.copyOfRange(done, kept.length, done.length));
    }

    @Test
    public void downloadErrorsReachTheScreen() throws Exception {
        Pagina3Activity windows7 = open("windows7", "Windows 7");
        host.until("HTTP error", () -> text(windows7.textSpeed).startsWith("Erro no download do sistema: "));
        assertEquals("Erro no download do sistema: HTTP 404", text(windows7.textSpeed));
        assertFalse(host.file("windows7.iso").exists());

        // Ten bytes named windows10.iso give the index an entry, but not one for windows11, so
        // resolving Windows 11 fails with the key error.
        serve("windows10.iso", 10);
        Pagina3Activity windows11 = open("windows11", "Windows 11");
        host.until("index error", () -> text(windows11.textSpeed).startsWith("Erro ao obter ISO oficial: "));
        assertEquals("Erro ao obter ISO oficial: Chave 'windows11' não cadastrada no índice da VPS.", text(windows11.textSpeed));
    }

    @Test
    public void updateIsoAndUpdateExeConfirmThenDownloadAgain() throws Exception {
        byte[] iso = serve("WINDOWS7_FILE_ID", 50_000);
        byte[] agent = serve("AGENT_FILE_ID", 5_000);
        host.write("windows7.iso", "old iso");
        host.write(AGENT, "old exe");
        Pagina3Activity activity = open("windows7", "Windows 7");
        host.until("server", host::serving);

        activity.isoUpdateButton.performClick();
        // After the confirmation the ISO is fetched again; comparing it with the served bytes
        // tells the new file from the old text.
        tap("Atualizar ISO", "Sim, apagar e atualizar");
        host.until("new iso and server", () -> host.serving() && Arrays.equals(iso, bytes("windows7.iso")));

        activity.exeUpdateButton.performClick();
        tap("Atualizar EXE", "Sim, apagar e atualizar");
        host.until("new exe and server", () -> host.serving() && Arrays.equals(agent, bytes(AGENT)));
    }

    @Test
    public void exeAskedForWhileTheIsoDownloadsIsQueuedUntilTheIsoIsDone() throws Exception {
        serve("WINDOWS7_FILE_ID", 300_000);
        byte[] agent = serve("AGENT_FILE_ID", 5_000);
        host.write(AGENT, "old exe");
        server.bytesPerSecond = 150_000;
        Pagina3Activity activity = open("windows7", "Windows 7");
        // The EXE request has to arrive while the throttled ISO is still being fetched.
        host.until("iso downloading", () -> HttpDownloader.isDownloading(host.file("windows7.iso")));

        activity.exeUpdateButton.performClick();
        assertEquals("Agente na fila para atualização", ShadowToast.getTextOfLatestToast());
        assertEquals("Programa de PC na fila para download, aguarde...", text(activity.textAgentStatus));
        // The old agent is already gone, although its new download is still waiting in the queue.
        assertFalse(host.file(AGENT).exists());

        // Removing the throttle lets the ISO finish, which starts the queued agent download.
        server.bytesPerSecond = 0;
        host.until("queued exe started", () -> "Iniciando download do Agente da fila...".equals(ShadowToast.getTextOfLatestToast()));
        host.until("new exe and server", () -> host.serving() && Arrays.equals(agent, bytes(AGENT)));
    }


    @Test
    public void setupChoicesAreWrittenForThePcAndReadBackByTheHomeScreen() throws Exception {
        host.write("windows10.iso", "iso");
        host.write(AGENT, "exe");
        Pagina2Activity setup = Robolectric.buildActivity(Pagina2Activity.class, new Intent().putExtra("OS_ID", "windows10")).setup().get();
        ((Spinner) setup.findViewById(R.id.spinnerWinVersion)).setSelection(1);
        setup.selectedPrograms.addAll(Arrays.asList("7-Zip", "VLC"));
        // Called directly with the form values, so no name or activation dialog gets in the way.
        setup.goToInstallation("windows10", "Windows 10", "PC-ANA", "ana", "s3nha");
        // Builds Pagina3Activity with the intent goToInstallation started, so the screen receives
        // the setup choices.
        open(shadowOf(host.app).getNextStartedActivity());

        String written = "ComputerName=PC-ANA\nUserName=ana\nPassword=s3nha\nVersWindows=2\nPrograms=7-Zip,VLC\n";
        assertEquals(written, new String(bytes("windows10_intents.txt"), "UTF-8"));
        // Opening the screen again with only OS_ID and OS_NM must leave the written file as it
        // was.
        open("windows10", "Windows 10");
        assertEquals(written, new String(bytes("windows10_intents.txt"), "UTF-8"));

        Pagina1Activity home = Robolectric.buildActivity(Pagina1Activity.class).setup().get();
        home.onWindows10Clicked(null);
        // The home screen reads the same file back into its ISO Encontrada dialog for an ISO
        // already downloaded.
        TextView message = AppHost.find(AppHost.dialogWith("ISO Encontrada").getWindow().getDecorView(), "já baixado");
        assertTrue(text(message), text(message).contains("Usuário: ana\nComputador: PC-ANA\nVersão:  Windows 10 Pro"));
    }

    @Test
    public void usbStateAndNetworkChangesReachTheScreen() throws Exception {
        host.write("windows10.iso", "iso");
        host.write(AGENT, "exe");
        Pagina3Activity activity = open("windows10", "Windows 10");
        host.until("server", host::serving);

        host.app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.tetheringButton.isShown());
        assertEquals("USB reconhecido! Ative o Tethering para maior velocidade. ⚡", text(activity.textUsbStatus));
        activity.tetheringButton.performClick();
        assertEquals("com.android.settings.TetherSettings", shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        host.app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.tetheringButton.isShown());
        assertTrue(text(activity.textUsbStatus).startsWith("USB não conectado."));

        // An error text about a host that cannot be resolved puts the screen into waiting for the
        // network instead of showing the error.
        host.app.sendBroadcast(new Intent("com.cylavex.tifmt.DOWNLOAD_ERROR").putExtra("OS_ID", "windows10")
                .putExtra("ERROR", "Unable to resolve host \"win-isos.example\": No address associated with hostname"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aguardando rede... 📶", text(activity.textSpeed));
        host.runServices();

        // The download resumes only where the phone has an address on its Wi-Fi or USB network.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The outcome depends on the machine's network interfaces, so the expectation is derived
        // from findLocalIpv4, and both branches are valid.
        boolean hasAddress = !"127.0.0.1".equals(Pagina3Activity.findLocalIpv4());
        assertEquals(hasAddress, !activity.waitingForNetwork);
        Intent next = shadowOf(host.app).getNextStartedService();
        if (hasAddress) {
            assertEquals("ACTION_START_DOWNLOAD", next.getAction());
        } else {
            assertNull(next);
        }
    }
}
