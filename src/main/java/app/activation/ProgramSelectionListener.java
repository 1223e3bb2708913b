/*
 * Copies a program selection into the activity when a dialog button is clicked, then shows a toast
 * with the count.
 */
package app.activation;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cylavex.tifmt.Pagina2Activity;

import java.util.ArrayList;

public final class ProgramSelectionListener implements DialogInterface.OnClickListener {
    public final ArrayList selectedPrograms;

    public final Pagina2Activity activity;

    public ProgramSelectionListener(
            Pagina2Activity activity,
            ArrayList selectedPrograms) {
        this.activity = activity;
        this.selectedPrograms = selectedPrograms;
    }

    @Override
    public final void onClick(
            DialogInterface dialog,
            int which) {
        // The activity's list is emptied and refilled in place rather than replaced. Any other
        // holder of that list sees the new selection, and the button index which is ignored.
        ArrayList programs =
                activity.selectedPrograms;

        programs.clear();

        programs.addAll(selectedPrograms);

        // Reports the count after the copy; for example, three chosen items give "Selecionados: 3
        // programas".
        Toast.makeText(activity,
                "Selecionados: " + programs.size() + " programas",
                Toast.LENGTH_SHORT).show();
    }
}
