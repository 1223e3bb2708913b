package app.activation;

import com.cylavex.tifmt.Pagina3Activity;
import com.cylavex.tifmt.R;

public final class ErrorStatusRunnable implements Runnable {
    public final UiErrorPoster poster;
    public final String message;

    public ErrorStatusRunnable(UiErrorPoster poster, String errorMessage) {
        this.poster = poster;
        this.message = errorMessage;
    }

    /**
     * Runs on the UI thread via UiErrorPoster. It shows the error in textSpeed and calls
     * updateCancelButton(false).
     */
    @Override
    public void run() {
        Pagina3Activity activity = poster.activity;
        activity.setStatusText(activity.textSpeed, R.drawable.icon_neg, "Erro ao obter ISO oficial: " + message);
        activity.updateCancelButton(false);
    }
}
