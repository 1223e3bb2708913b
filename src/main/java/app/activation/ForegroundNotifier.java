package app.activation;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.cylavex.tifmt.MiniServidorService;

public abstract class ForegroundNotifier {

    public static void startForegroundNotification(MiniServidorService service, Notification notification) {
        // The three-argument form also passes a foreground service type. Reusing the ID replaces
        // the notification already shown.
        service.startForeground(MiniServidorService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
