/*
 * Lets code on any thread report an ISO error: postError wraps the message in an
 * ErrorStatusRunnable and runs it on the activity's UI thread.
 */
package app.activation;

import com.cylavex.tifmt.Pagina3Activity;

public final class UiErrorPoster {
    public final Pagina3Activity activity;
    public final String osId;

    public UiErrorPoster(Pagina3Activity activity, String osId) {
        this.activity = activity;
        this.osId = osId;
    }

    public void postError(String errorMessage) {
        ErrorStatusRunnable runnable = new ErrorStatusRunnable(this, errorMessage);
        activity.runOnUiThread(runnable);
    }
}
