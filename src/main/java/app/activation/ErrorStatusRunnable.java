package app.activation;

import com.cylavex.tifmt.Pagina3Activity;
import com.cylavex.tifmt.R;

public final class ErrorStatusRunnable implements Runnable {
    public final UiErrorPoster poster;
    public final String message;

    public ErrorStatusRunnable(UiErrorPoster postError, String errorMessage) {
        this.poster = postError;
        this.message = errorMessage;
    }

    /**
     * Runs on the UI thread via UiErrorPoster. It shows the error in textSpeed and calls
     * updateCancelButton(false).
     */
    @Override
    public void run() {
        Pagina3Activity activity_ = poster.activity;
        activity_.setStatusText(activity_.textSpeed, R.drawable.icon_neg, "Erro ao obter ISO oficial: " + message);
        activity_.updateCancelButton(false);
    }
}
