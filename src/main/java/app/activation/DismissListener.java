package app.activation;

import android.content.DialogInterface;

import com.cylavex.tifmt.Pagina3Activity;

public final class DismissListener implements DialogInterface.OnClickListener {
   @Override
    public void onClick(DialogInterface dialog, int which) {
       String url = Pagina3Activity.agentDownloadUrl;
       // Closes the dialog; no other state is changed.
       dialog.dismiss();
    }
}
