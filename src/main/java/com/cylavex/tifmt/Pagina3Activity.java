/*
 * Shows the progress of downloading a chosen system image and a PC agent program, then hosts both
 * files on the local network. onCreate binds the views, registers four broadcast receivers,
 * advertises an HTTP service on port 17123 and checks what already sits in app storage. A file
 * counts as finished only when it exists, is non-empty and has no ".part" sibling. Downloads and
 * the server run in MiniServidorService, driven by action intents. refreshServerState and
 * updateCancelButton use this completeness test and the shared flags serverStoppedByUser and
 * downloadResumable to choose between starting the server, stopping it, or offering cancel, resume
 * or restart.
 */
package com.cylavex.tifmt;

import app.activation.ActivityBroadcastReceiver;
import app.activation.DialogBuilder;
import app.activation.DismissListener;
import app.activation.HttpDownloader;
import app.activation.IsoUrlResolver;
import app.activation.NsdRegistrationListener;
import app.activation.Pagina3ClickListener;
import app.activation.UiActionRunnable;
import app.activation.UiErrorPoster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public class Pagina3Activity extends Activity {

    public ProgressBar progressBarIso;
    public ProgressBar progressBarAgent;

    public TextView textSpeed;
    public TextView textUsbStatus;
    public TextView textAgentStatus;
    public TextView textAgentFile;

    public Button cancelButton;

    public TextView isoTitle;

    public boolean pcConnected = false;

    /**
     * Read by updateCancelButton: when no download is active and the user has not stopped the
     * server, a true value turns the shared button into a resume button.
     */
    public boolean downloadResumable = false;
    public boolean waitingForNetwork = false;
    public boolean agentQueued = false;
    // Set when the user stopped the server: the screen then offers a restart and starts none.
    public boolean serverStoppedByUser = false;
    /**
     * Guards showServerStatus so the ready dialog opens only while this is false; it is set before
     * the dialog is built.
     */
    public boolean readyDialogShown = false;

    public NsdManager nsdManager;
    public NsdRegistrationListener registrationListener;

    public Button tetheringButton;
    public Button isoUpdateButton;
    public Button exeUpdateButton;

    /**
     * Each receiver gets this activity and a distinct index from 0 to 3. All four are registered
     * in onCreate and unregistered in onDestroy.
     */
    public final ActivityBroadcastReceiver downloadEventReceiver = new ActivityBroadcastReceiver(this, 0);
    public final ActivityBroadcastReceiver connectivityReceiver = new ActivityBroadcastReceiver(this, 1);
    public final ActivityBroadcastReceiver usbStateReceiver = new ActivityBroadcastReceiver(this, 2);
    public final ActivityBroadcastReceiver agentConnectedReceiver = new ActivityBroadcastReceiver(this, 3);

    /**
     * Keyed by the OS id from the launching intent and looked up in startIsoDownload. An id with
     * no entry gets the "not configured" message, except windows10 and windows11, which resolve
     * their link at runtime.
     */
    public static final HashMap<String, String> osDownloadUrls = new HashMap<>();
    /**
     * Used whenever the agent download starts; the agent is saved under the fixed name
     * TI-Cylavex-Agente.exe.
     */
    public static final String agentDownloadUrl;

    static {
        osDownloadUrls.put("windows7", "https://www.googleapis.com/drive/v3/files/WINDOWS7_FILE_ID?alt=media");
        osDownloadUrls.put("ubuntu", "https://www.googleapis.com/drive/v3/files/ID-A-SER-SUBSTITUIDA?alt=media");
        osDownloadUrls.put("archlinux", "https://www.googleapis.com/drive/v3/files/ID-A-SER-SUBSTITUIDA?alt=media");
        osDownloadUrls.put("steamlinux", "https://www.googleapis.com/drive/v3/files/ID-A-SER-SUBSTITUIDA?alt=media");
        agentDownloadUrl = "https://www.googleapis.com/drive/v3/files/AGENT_FILE_ID?alt=media";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call, or every view lookup returns
        // null.
        setContentView(R.layout.pagina3);

        progressBarIso = findViewById(R.id.progressBarIso);
        progressBarAgent = findViewById(R.id.progressBarAgent);

        textSpeed = findViewById(R.id.textSpeed);
        textUsbStatus = findViewById(R.id.textUsbStatus);
        textAgentStatus = findViewById(R.id.textAgentStatus);
        textAgentFile = findViewById(R.id.textAgentFile);

        isoTitle = findViewById(R.id.isoTitle);

        // Starting state: no PC connected and no agent file, until the file checks below or the
        // receivers change it.
        setStatusText(textAgentStatus, R.drawable.icon_neg, "Aguardando conexão com PC. 💤");
        setStatusText(textAgentFile, R.drawable.icon_neg, "Programa de PC não encontrado. 🕵");

        tetheringButton = findViewById(R.id.buttonUSBTethering);
        isoUpdateButton = findViewById(R.id.buttonUpdateISO);
        exeUpdateButton = findViewById(R.id.buttonUpdateEXE);
        cancelButton = findViewById(R.id.buttonCancelDownload);

        styleButton(tetheringButton, R.color.cor_azul, R.color.cor_azul_escuro_btn, R.color.cor_azul_borda);
        styleButton(isoUpdateButton, R.color.cor_ciano_cinza, R.color.cor_ciano_cinza_escuro, R.color.cor_ciano_cinza_borda);
        styleButton(exeUpdateButton, R.color.cor_ciano_cinza, R.color.cor_ciano_cinza_escuro, R.color.cor_ciano_cinza_borda);

        // The cancel button starts visible in its red cancel style. The checks at the end of
        // onCreate may relabel it or hide it.
        updateCancelButton(true);

        // With a non-empty OS_NM extra, the title becomes the sub_iso string, a space and the
        // name. Otherwise the layout's own title stays.
        String osFriendlyName = getIntent().getStringExtra("OS_NM");
        if (osFriendlyName != null && !osFriendlyName.isEmpty()) {
            String prefix = getString(R.string.sub_iso);
            String suffix = " " + osFriendlyName;
            isoTitle.setText(prefix + suffix);
        }

        // All four buttons share one listener class, and the index selects each button's action.
        // Index 3 belongs to the multi-purpose cancel, resume and restart button.
        tetheringButton.setOnClickListener(new Pagina3ClickListener(this, 0));
        isoUpdateButton.setOnClickListener(new Pagina3ClickListener(this, 1));
        exeUpdateButton.setOnClickListener(new Pagina3ClickListener(this, 2));
        cancelButton.setOnClickListener(new Pagina3ClickListener(this, 3));

        IntentFilter agentFilter = new IntentFilter("com.cylavex.tifmt.AGENT_CONNECTED");
        // On API 33 and later, a runtime receiver needs an export flag. These actions belong to
        // this app, so the receiver is not exported; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(agentConnectedReceiver, agentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(agentConnectedReceiver, agentFilter);
        }

        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("com.cylavex.tifmt.DOWNLOAD_PROGRESS");
        downloadFilter.addAction("com.cylavex.tifmt.DOWNLOAD_COMPLETE");
        downloadFilter.addAction("com.cylavex.tifmt.DOWNLOAD_ERROR");
        downloadFilter.addAction("com.cylavex.tifmt.SERVER_STOPPED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadEventReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadEventReceiver, downloadFilter);
        }

        // The connectivity and USB state receivers are registered without an export flag on every
        // API level.
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);

        // Advertises the phone as an HTTP service over DNS-SD on port 17123, the same port that
        // showServerStatus tells the user to open.
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("TI-Cylavex-AppService");
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(17123);
        registrationListener = new NsdRegistrationListener();
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);

        // USB_STATE broadcasts report cable connection changes to usbStateReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_STATE");
        registerReceiver(usbStateReceiver, filter);

        String osId = getIntent().getStringExtra("OS_ID");
        // Opened from Save, the setup choices are written for the PC; opened otherwise, the file
        // stays as it is.
        if (osId != null && getIntent().hasExtra("WIN_USERNAME")) {
            writeIntentsFile(osId);
        }

        // Without an OS_ID extra, both ISO files are null, so isoFinalizada is false and no ISO
        // download starts.
        File finalIsoFile = (osId != null) ? new File(getFilesDir(), osId + ".iso") : null;
        File partIsoFile = (osId != null) ? new File(getFilesDir(), osId + ".iso.part") : null;
        File finalAgentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe");
        File partAgentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe.part");

        // Example: ubuntu.iso of 500 MB next to a leftover ubuntu.iso.part counts as unfinished,
        // and so does a zero-length ubuntu.iso.
        boolean isoFinalizada = finalIsoFile != null && finalIsoFile.exists() && finalIsoFile.length() > 0 && !partIsoFile.exists();
        boolean agentFinalizado = finalAgentFile.exists() && finalAgentFile.length() > 0 && !partAgentFile.exists();

        if (isoFinalizada) {
            setStatusText(textSpeed, R.drawable.icon_pos, "Sistema encontrado! 📂 ISO Pronta 📀");
            progressBarIso.setProgress(100);
            // In onCreate the agent download starts only after the ISO is finished, and only if
            // the agent is neither complete nor already downloading.
            if (!agentFinalizado && !HttpDownloader.isDownloading(finalAgentFile)) {
                cancelButton.setVisibility(View.VISIBLE);
                startDownloadService(agentDownloadUrl, "TI-Cylavex-Agente.exe", "AGENT");
            }
        } else {
            // If a download for this ISO is already running, the screen shows the waiting state
            // and starts no second download.
            if (finalIsoFile != null && HttpDownloader.isDownloading(finalIsoFile)) {
                setStatusText(textSpeed, R.drawable.icon_caut, "Iniciando download, aguarde... ⏳");
                updateCancelButton(true);
            } else if (osId != null) {
                startIsoDownload(osId);
            }
        }

        if (agentFinalizado) {
            progressBarAgent.setProgress(100);
        }

        // Run last so that the file states set above decide whether the server starts.
        refreshServerState();
    }

    @Override
    public final void onDestroy() {
        // Deletes each ".part" file whose download is no longer running, so an abandoned partial
        // file does not survive this screen. A running download keeps its file.
        String osId = getIntent().getStringExtra("OS_ID");
        if (osId != null) {
            File finalIsoFile = new File(getFilesDir(), osId + ".iso");
            File partIsoFile = new File(getFilesDir(), osId + ".iso.part");
            if (partIsoFile.exists() && !HttpDownloader.isDownloading(finalIsoFile)) {
                Log.d("Pagina3", "Limpeza no onDestroy: ISO .part inativa deletada: " + partIsoFile.delete());
            }
        }

        File finalAgentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe");
        File partAgentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe.part");
        if (partAgentFile.exists() && !HttpDownloader.isDownloading(finalAgentFile)) {
            Log.d("Pagina3", "Limpeza no onDestroy: Agente .part inativo deletado: " + partAgentFile.delete());
        }

        super.onDestroy();
        // Each unregister call is wrapped so that a failure, such as a receiver that was never
        // registered, cannot stop the remaining cleanup.
        try { unregisterReceiver(usbStateReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(agentConnectedReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(downloadEventReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(connectivityReceiver); } catch (Exception ignored) {}
        // Withdraws the DNS-SD advertisement made in onCreate. The check skips this if the NSD
        // manager or the listener was never set.
        if (nsdManager != null && registrationListener != null) {
            nsdManager.unregisterService(registrationListener);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Only the active case is applied here. If tethering is off, the USB status text keeps its
        // last value.
        if (isUsbTetheringActive()) updateTetheringState(true);

        // The network address may have changed while the screen was paused, so both the status
        // text and the server state are recomputed.
        showServerStatus();
        refreshServerState();
    }

    public final void styleButton(Button button, int colorStart, int colorEnd, int colorBorder) {
        // The tint list is cleared first; otherwise the theme tint would cover the gradient
        // background.
        button.setBackgroundTintList(null);

        int start = getResources().getColor(colorStart);
        int end = getResources().getColor(colorEnd);
        int border = getResources().getColor(colorBorder);

        GradientDrawable normal = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { start, end }
        );
        normal.setShape(GradientDrawable.RECTANGLE);
        // The corner radius of 17 and the stroke of 2 are raw pixels, not dp, so they look smaller
        // on denser screens.
        normal.setCornerRadius(17);
        normal.setStroke(2, border);

        // Cor branca com opacidade reduzida para o efeito de toque
        int rippleColor = getResources().getColor(R.color.cor_branca);
        // Keeps the RGB bits of the white and replaces the alpha with 0x33. 0x33 is 51 of 255,
        // about 20% opacity, so a touch shows a faint white ripple.
        rippleColor = (rippleColor & 0x00ffffff) | 0x33000000;

        // A null mask bounds the ripple by the gradient drawable's shape.
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(rippleColor),
                normal,
                null
        );

        button.setBackground(ripple);
    }

    public final void startIsoDownload(String osId) {
        if (osId == null) return;

        // windows10 and windows11 (any case) have no fixed URL. IsoUrlResolver builds the link on
        // a background thread and reports back through UiErrorPoster, and this method returns
        // without showing the cancel button.
        if(osId.equalsIgnoreCase("windows10") || osId.equalsIgnoreCase("windows11")) {
            setStatusText(textSpeed, R.drawable.icon_caut, "Gerando link oficial da Microsoft... ⏳");
            UiErrorPoster posterRef = new UiErrorPoster(this, osId);
            new Thread(new IsoUrlResolver(posterRef, osId)).start();
            return;
        }

        // HashMap lookup is case-sensitive, unlike the Windows check above. "Ubuntu" finds no
        // entry, but "ubuntu" does.
        String url = osDownloadUrls.get(osId);
        if (url != null && !url.isEmpty()) {
            setStatusText(textSpeed, R.drawable.icon_caut, "Iniciando download, aguarde... ⏳");
            cancelButton.setVisibility(View.VISIBLE);
            // The file is saved as the OS id plus ".iso", which matches the names that onCreate,
            // refreshServerState and onDestroy check.
            startDownloadService(url, osId + ".iso", osId);
            updateCancelButton(true);
        } else {
            setStatusText(textSpeed, R.drawable.icon_neg, "URL do sistema não configurada.");
        }
    }


    public final void writeIntentsFile(String osId) {
        Intent it = getIntent();
        ArrayList<String> programs = it.getStringArrayListExtra("SELECTED_PROGRAMS");
        // Builds key=value lines. A missing string extra is concatenated as the text "null", and
        // WIN_VERSION defaults to 0. A program list ["a","b"] becomes "Programs=a,b", and a
        // missing list leaves Programs empty.
        String content = "ComputerName=" + it.getStringExtra("WIN_HOSTNAME")
                + "\nUserName=" + it.getStringExtra("WIN_USERNAME")
                + "\nPassword=" + it.getStringExtra("WIN_PASSWORD")
                + "\nVersWindows=" + it.getIntExtra("WIN_VERSION", 0)
                + "\nPrograms=" + (programs != null ? String.join(",", programs) : "") + "\n";
        // The file osId_intents.txt is overwritten on each call. A write error is only logged, so
        // the caller carries on without the file.
        try (FileWriter writer = new FileWriter(new File(getFilesDir(), osId + "_intents.txt"))) {
            writer.write(content);
        } catch (IOException e) {
            Log.e("Pagina3", "Erro ao gravar intents", e);
        }
    }

    public final void startDownloadService(String url, String fileName, String osId) {
        Intent serviceIntent = new Intent(this, MiniServidorService.class);
        serviceIntent.setAction("ACTION_START_DOWNLOAD");
        serviceIntent.putExtra("EXTRA_URL", url);
        serviceIntent.putExtra("EXTRA_FILE_NAME", fileName);
        serviceIntent.putExtra("EXTRA_OS_ID", osId);
        // Started as a foreground service so the download can continue while this screen is
        // closed.
        startForegroundService(serviceIntent);
    }

    public final void refreshServerState() {
        String osId = getIntent().getStringExtra("OS_ID");
        if (osId == null) return;

        File finalIsoFile = new File(getFilesDir(), osId + ".iso");
        File partIsoFile = new File(getFilesDir(), osId + ".iso.part");
        File finalAgentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe");
        File partAgentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe.part");

        // The same completeness test as onCreate: the file exists, is non-empty and has no ".part"
        // file beside it.
        boolean isoFinalizada = finalIsoFile.exists() && finalIsoFile.length() > 0 && !partIsoFile.exists();
        boolean agentFinalizado = finalAgentFile.exists() && finalAgentFile.length() > 0 && !partAgentFile.exists();

        // Both files are complete. The server starts unless the user has stopped it, and once it
        // starts the cancel button is hidden.
        if (isoFinalizada && agentFinalizado) {
            showServerStatus();

            if (serverStoppedByUser) {
                setStatusText(textAgentStatus, R.drawable.icon_neg, "Aguardando conexão com PC. 💤");
                setStatusText(textAgentFile, R.drawable.icon_neg, "Servidor finalizado pelo usuário. 📶");
                updateCancelButton(false);
            } else {
                Intent serviceIntent = new Intent(this, MiniServidorService.class);
                serviceIntent.setAction("ACTION_START_SERVER");
                serviceIntent.putExtra("OS_ID", osId);
                // MiniServidorService receives the OS id so it can locate the ISO to serve.
                startService(serviceIntent);
                cancelButton.setVisibility(View.GONE);
            }
        } else {
            // After a user stop with a file incomplete, this returns before the stop request below;
            // the server is already stopped.
            if (serverStoppedByUser) {
                updateCancelButton(false);
                return;
            } else {
                // Download activity is keyed by the final file name, even while the data is
                // written to the ".part" file.
                boolean isoDownloading = HttpDownloader.isDownloading(finalIsoFile);
                boolean agentDownloading = HttpDownloader.isDownloading(finalAgentFile);

                // With nothing downloading, updateCancelButton(false) shows the resume button if
                // downloadResumable is set, and otherwise hides the button.
                if (!isoDownloading && !agentDownloading) {
                    setStatusText(textAgentFile, R.drawable.icon_caut, "Aguardando download dos arquivos para iniciar servidor. ⏳");
                    updateCancelButton(false);
                } else {
                    updateCancelButton(true);
                }
            }

            // Reached only when the user has not stopped the server. The stop request is marked as
            // not coming from the user.
            Intent stopIntent = new Intent(this, MiniServidorService.class);
            stopIntent.setAction("ACTION_STOP_SERVER");
            stopIntent.putExtra("USER_CLICKED_STOP", false);
            startService(stopIntent);
        }
    }

    public final void showServerStatus() {
        String osId = getIntent().getStringExtra("OS_ID");
        if (osId == null) return;

        File finalIsoFile = new File(getFilesDir(), osId + ".iso");
        File finalAgentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe");

        // Only existence is checked here, not the length or a ".part" file. A file still being
        // written can therefore show the hosting message until refreshServerState runs its
        // stricter test.
        if (finalIsoFile.exists() && finalAgentFile.exists()) {
            String ip = findLocalIpv4();
            if (!"127.0.0.1".equals(ip)) {
                setStatusText(textAgentFile, R.drawable.icon_pos, "Arquivos sendo hospedados na sua rede local!💾\nNo seu computador, acesse " + ip + ":17123 pelo seu navegador 📶");

                // A dialog shown on an activity that is finishing or destroyed has no valid
                // window, so those cases are skipped.
                if (!readyDialogShown && !isFinishing() && !isDestroyed()) {
                    readyDialogShown = true;

                    DialogBuilder builder = new DialogBuilder(this);
                    builder.title = "🚀 Tudo Pronto no Celular!";
                    builder.message = "O TI-Cylavex já hospedou os arquivos na sua rede.\n\nAgora, no computador a ser formatado, abra o navegador e acesse:\n\n👉 " + ip + ":17123";
                    // Not cancelable, so only the "Entendido" button closes the dialog.
                    builder.cancelable = false;
                    DismissListener dismissListener = new DismissListener();
                    builder.positiveText = "Entendido";
                    builder.positiveListener = dismissListener;
                    builder.show();
                }

            } else {
                setStatusText(textAgentFile, R.drawable.icon_neg, "Aguardando conexão com a rede local... 📶");
            }
        }
    }

    public final void setStatusText(TextView textView, int drawableResId, String text) {
        if (textView == null) return;
        textView.setText(text);

        // A zero resource id removes all compound icons and leaves only the text.
        if (drawableResId == 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return;
        }

        Drawable icon = getResources().getDrawable(drawableResId, getTheme());
        if (icon != null) {
            float density = getResources().getDisplayMetrics().density;
            // The icon is 20×29 dp with 8 dp padding. At density 2.0 that is 40×58 px with 16 px
            // padding; the cast truncates fractional pixels.
            int widthPx = (int) (20 * density);
            int heightPx = (int) (29 * density);

            icon.setBounds(0, 0, widthPx, heightPx);
            // setCompoundDrawables uses the bounds set just above, whereas the intrinsic variant
            // would use the drawable's own size.
            textView.setCompoundDrawables(icon, null, null, null);
            textView.setCompoundDrawablePadding((int) (8 * density));
        }
    }

    /**
     * Priority order: an active download wins, then a server the user stopped, then a resumable
     * download.
     * With none of these, the button is hidden.
     */
    public final void updateCancelButton(boolean isDownloading) {
        // Every branch styles and relabels the same button, and its click listener stays index 3.
        // The listener must therefore tell the cancel, restart and resume roles apart by the
        // current state.
        if (isDownloading) {
            cancelButton.setText("❌ Cancelar Download");
            styleButton(cancelButton, R.color.cor_vermelha, R.color.cor_vermelha_escuro, R.color.cor_marrom_escuro);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            if (serverStoppedByUser) {
                cancelButton.setText("🖧 Reiniciar Servidor");
                styleButton(cancelButton, R.color.cor_laranja_claro, R.color.cor_laranja_escuro, R.color.cor_marrom_escuro);
                cancelButton.setVisibility(View.VISIBLE);
            } else if (downloadResumable) {
                cancelButton.setText("⏯️ Retomar Download");
                styleButton(cancelButton, R.color.cor_verde, R.color.cor_verde_escuro, R.color.cor_verde_borda);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    public final void updateTetheringState(boolean active) {
        if (active) {
            setStatusText(textUsbStatus, R.drawable.icon_pos, "Tethering ativado!⚡ Velocidade otimizada. 🚀");
            tetheringButton.setText("Tethering USB ativado! 🏎");
            styleButton(tetheringButton, R.color.cor_verde, R.color.cor_verde_escuro, R.color.cor_verde_borda);

            // After 500 ms, UiActionRunnable with index 3 runs on the main thread, once the
            // tethering interface has had time to settle.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new UiActionRunnable(this, 3), 500);
        } else {
            setStatusText(textUsbStatus, R.drawable.icon_caut, "USB reconhecido! Ative o Tethering para maior velocidade. ⚡");
            tetheringButton.setText(getString(R.string.tethering));
            styleButton(tetheringButton, R.color.cor_azul, R.color.cor_azul_escuro_btn, R.color.cor_azul_borda);
            // Turning tethering off can change the local address, so the hosting status is
            // recomputed.
            showServerStatus();
        }
    }

    public static boolean isUsbTetheringActive() {
        try {
            ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Name matching here is case-sensitive, while findLocalIpv4 lowercases names
                // first. An interface counts as active when it is up and has any address, IPv6
                // included.
                if ((intf.getName().contains("rndis") || intf.getName().contains("usb")) && intf.isUp()) {
                    if (intf.getInetAddresses().hasMoreElements()) return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Prioriza interfaces de tethering USB e depois Wi-Fi; sem endereço, devolve 127.0.0.1
    public static String findLocalIpv4() {
        try {
            ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface iface : interfaces) {
                String name = iface.getName().toLowerCase();

                if ((name.contains("rndis") || name.contains("usb")) && iface.isUp()) {
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        // The first non-loopback IPv4 address on the interface is used. IPv6
                        // addresses are skipped, so an interface with only IPv6 falls through.
                        if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }

            for (NetworkInterface iface : interfaces) {
                String name = iface.getName().toLowerCase();
                // The second pass considers only up interfaces whose lowercased name contains
                // "wlan".
                if (name.contains("wlan") && iface.isUp()) {
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Pagina3", "Erro ao buscar IP", e);
        }
        return "127.0.0.1";
    }
}
