/*
 * Handles a dialog button, and owner changes type with kind. Kind 0 takes SharedPreferences,
 * records that the icon notice was shown and dismisses the dialog. Any other kind runs a
 * UiActionRunnable directly on the calling thread.
 */
package app.activation;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object owner;

    public ConfirmClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                SharedPreferences prefs = (SharedPreferences) owner;
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("aviso_icones_exibido", true);
                // apply updates the in-memory value at once and writes it to disk asynchronously.
                ed.apply();
                dialog.dismiss();
                break;

            default:
                UiActionRunnable run = (UiActionRunnable) owner;
                run.run();
                break;
        }
    }
}
