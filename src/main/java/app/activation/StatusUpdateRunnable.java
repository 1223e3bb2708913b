/*
 * Packs an OS id with its status view and button, so a later Pagina1Activity.bindOsButton call can
 * be deferred through anything that accepts a Runnable. run adds no logic of its own.
 */
package app.activation;

import android.widget.ImageButton;
import android.widget.TextView;

import com.cylavex.tifmt.Pagina1Activity;

public final class StatusUpdateRunnable implements Runnable {

    public final Pagina1Activity act;
    public final String targetOsId;
    public final TextView statusView;
    public final ImageButton targetButton;

    public StatusUpdateRunnable(Pagina1Activity act, String targetOsId, TextView statusView, ImageButton targetButton) {
        this.act = act;
        this.targetOsId = targetOsId;
        this.statusView = statusView;
        this.targetButton = targetButton;
    }

    @Override
    public final void run() {
        act.bindOsButton(targetOsId, statusView, targetButton);
    }
}
