/*
 * Dialog click handler that opens the next screen for a chosen OS. target 0 starts Pagina2Activity
 * and every other value starts Pagina3Activity.
 */
package app.activation;

import android.content.DialogInterface;
import android.content.Intent;

import com.cylavex.tifmt.Pagina1Activity;
import com.cylavex.tifmt.Pagina2Activity;
import com.cylavex.tifmt.Pagina3Activity;

public final class OsSelectListener implements DialogInterface.OnClickListener {
    public final int target; // 0: abre Pagina2Activity, demais valores: Pagina3Activity
    public final Pagina1Activity activity;
    public final String osId;
    public final String osName;

    public OsSelectListener(Pagina1Activity activity, String osId, String osName, int target) {
        this.target = target;
        this.activity = activity;
        this.osId = osId;
        this.osName = osName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (target) {
            case 0: {
                // Both screens get the ID under "OS_ID" and the name under "OS_NM". The clicked
                // index "which" is ignored, so every button sharing one listener acts the same.
                Intent intent2 = new Intent(activity, Pagina2Activity.class);
                intent2.putExtra("OS_ID", osId);
                intent2.putExtra("OS_NM", osName);
                activity.startActivity(intent2);
                break;
            }
            default: {
                Intent intent3 = new Intent(activity, Pagina3Activity.class);
                intent3.putExtra("OS_ID", osId);
                intent3.putExtra("OS_NM", osName);
                activity.startActivity(intent3);
                break;
            }
        }
    }
}
