/*
 * Shared click handler whose action number decides what happens to the target it holds: action 0
 * dismisses a dialog, and any other value toggles a checkbox.
 */
package app.activation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class ClickActionListener implements View.OnClickListener {
    public final int actionType;

    /**
     * Typed as KeyEvent.Callback because Dialog and View both implement it. The constructor does
     * not check that the target matches the action, so a mismatch fails with ClassCastException on
     * click.
     */
    public final KeyEvent.Callback target;

    public ClickActionListener(
            KeyEvent.Callback target,
            int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    /*
     * Dismisses a dialog (action 0) or toggles a checkbox (any other action).
     */
    @Override
    public final void onClick(
            View view) {
        switch (actionType) {

            case 0:

                Dialog dialog = (AlertDialog) target;

                dialog.dismiss();

                break;

            default: {
                CompoundButton checkbox = (CheckBox) target;
                checkbox.setChecked(!checkbox.isChecked());
                break;
            }
        }
    }
}
