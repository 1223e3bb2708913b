/*
 * Button listener that only dismisses its dialog, whichever button was pressed.
 */
package app.activation;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
   @Override
    public void onClick(DialogInterface dialog, int which) {
       dialog.dismiss();
    }
}
