package com.cylavex.tifmt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activation.DownloadTask;
import app.activation.HttpDownloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays Android's part for the tests: hands each started service intent to the one
 * MiniServidorService, runs the main looper, and finds what the screens show.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MiniServidorService> service;
    private int startId;

    /** Hands each recorded start to the service, creating it when none runs, as Android does. */
    void runServices() {
        Intent intent;
        // Drains every recorded start, including starts the service itself makes during a
        // startCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // One service instance is created on the first start and reused for later intents.
            if (service == null) {
                service = Robolectric.buildService(MiniServidorService.class, intent).create();
            }
            // Each start gets the next startId, as on a device.
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed and dropped, so the next start creates a
            // fresh one. A test can check for null here.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Runs services and the main looper until the condition holds, failing after 20 s. */
    void until(String what, BooleanSupplier condition) {
        // Deadline of 20 s, polled every 20 ms, running services and main-thread work each round.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runServices();
            // Runs posted main-thread work, such as broadcasts and UI updates.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for: " + what);
    }

    /** Waits until no thread runs code of the given class. */
    void untilNoThreadRuns(Class<?> code) {
        // Matches on the exact class name, so frames of its nested or anonymous classes, named
        // with "$", do not count.
        until("no thread in " + code.getSimpleName(), () -> Thread.getAllStackTraces().values().stream()
                .flatMap(java.util.Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(code.getName())));
    }

    /** Stops the service as Android would when the app goes away, and any download left. */
    void close() {
        // Cancels each registered download so no download thread outlives the test.
        for (String path : HttpDownloader.activeDownloads.keySet()) {
            HttpDownloader.cancel(path);
        }
        runServices();
        if (service != null) service.destroy();
        service = null;
    }

    boolean serving() {
        return service != null && service.get().httpServer != null && service.get().httpServer.isRunning();
    }

    File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    File write(String name, String content) throws IOException {
        File file = file(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** Registers a running download for the file, as the service does. */
    static DownloadTask downloading(File target) {
        // Never run: url and osId are null. It only registers the file under its absolute path,
        // marked active.
        DownloadTask task = new DownloadTask(target, null, null, target.getAbsolutePath());
        task.active = true;
        HttpDownloader.activeDownloads.put(target.getAbsolutePath(), task);
        return task;
    }

    /** The showing dialog that holds the text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and closed again are skipped.
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) return dialog;
        }
        return null;
    }

    /** Taps the view showing the text in the showing dialog that holds it. */
    static void tap(String dialogText, String label) {
        Dialog dialog = dialogWith(dialogText);
        assertNotNull("dialog with " + dialogText, dialog);
        View button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull("button " + label, button);
        button.performClick();
        // Idles the main looper, so work posted by the click runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(View view, String text) {
        // Matches on a substring, and only for views currently shown.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
