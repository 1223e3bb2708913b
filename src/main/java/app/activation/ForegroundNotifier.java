package app.activation;

import android.app.Notification;

import com.cylavex.tifmt.MiniServidorService;

public abstract class ForegroundNotifier {

    public static void startForegroundNotification(MiniServidorService service, Notification notification) {
        // The three-argument form also passes a foreground service type. Reusing ID 8001 replaces
        // the notification already shown.
        service.startForeground(8001, notification, 1);
    }
}
