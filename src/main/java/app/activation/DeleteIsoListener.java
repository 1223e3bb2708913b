/*
 * Click handler for an ISO's delete button that opens a confirmation dialog naming the file. Only
 * the positive button acts, through DialogActionListener with task code 0. The negative button
 * gets no listener.
 */
package app.activation;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylavex.tifmt.Pagina1Activity;

import java.io.File;

/**
 * Asks for confirmation before deleting an ISO. The file and the delete task are handed to
 * DialogActionListener for the positive button.
 */
public final class DeleteIsoListener implements View.OnClickListener {
    public final Pagina1Activity activity;
    public final File file;
    public final TextView progressView;
    public final String name;
    public final ImageButton button;

    public DeleteIsoListener(Pagina1Activity activity, File isoFile, TextView progressText, String isoName, ImageButton deleteButton) {
        this.activity = activity;
        this.file = isoFile;
        this.progressView = progressText;
        this.name = isoName;
        this.button = deleteButton;
    }

    @Override
    public void onClick(View v) {
        // The delete task is built now with the ISO name, progress text and button, but it is only
        // handed to the dialog listener. Nothing is deleted until the user confirms.
        StatusUpdateRunnable deleteTask = new StatusUpdateRunnable(activity, name, progressView, button);
        DialogBuilder builder = new DialogBuilder(activity);
        builder.title = "Apagar ISO?";
        builder.message = "Deseja remover " + file.getName() + " do armazenamento interno?";
        DialogActionListener deleteDialog = new DialogActionListener(activity, file, deleteTask, 0);
        builder.positiveText = "Sim, apagar";
        builder.positiveListener = deleteDialog;
        builder.negativeText = "Não";
        builder.negativeListener = null;
        builder.show();
    }
}
