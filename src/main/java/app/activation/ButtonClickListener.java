/*
 * Handles a view click in one of three ways fixed by kind at construction. Kinds 0 and 1 serve the
 * positive and negative buttons of a layout-based dialog from DialogBuilder: each forwards to that
 * builder's listener and then dismisses the dialog. Any other kind opens Pagina3Activity for an OS
 * id. The owner and payload fields are untyped and are cast according to kind, so a mismatched
 * pair fails with ClassCastException only when clicked.
 */
package app.activation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.cylavex.tifmt.Pagina1Activity;
import com.cylavex.tifmt.Pagina3Activity;

public final class ButtonClickListener implements View.OnClickListener {

    /**
     * 0 selects the positive button, 1 the negative button, and any other value selects OS
     * navigation.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    public ButtonClickListener(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                DialogBuilder positiveHolder = (DialogBuilder) owner;
                AlertDialog dialog = (AlertDialog) payload;
                // The listener field is read at click time, so a listener assigned to the builder
                // after create() still runs.
                if (positiveHolder.positiveListener != null) {
                    positiveHolder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                // The dialog is dismissed whether or not a listener is set, so a button without a
                // listener still closes it.
                dialog.dismiss();
                break;

            case 1:
                DialogBuilder negativeHolder = (DialogBuilder) owner;
                AlertDialog dialog2 = (AlertDialog) payload;
                if (negativeHolder.negativeListener != null) {
                    negativeHolder.negativeListener.onClick(dialog2, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog2.dismiss();
                break;

            default:
                Pagina1Activity self = (Pagina1Activity) owner;
                String targetOsId = (String) payload;

                Intent intent = new Intent(self, Pagina3Activity.class);
                intent.putExtra("OS_ID", targetOsId);

                String nomeExibicao;
                // Known ids map to display names, and an unknown id passes through unchanged:
                // "debian" gives OS_NM "debian". A null id throws NullPointerException, because
                // switching on a String dereferences it.
                switch (targetOsId) {
                    case "windows10": nomeExibicao = "Windows 10"; break;
                    case "windows11": nomeExibicao = "Windows 11"; break;
                    case "windows7": nomeExibicao = "Windows 7"; break;
                    case "ubuntu": nomeExibicao = "Ubuntu"; break;
                    case "archlinux": nomeExibicao = "ArchLinux"; break;
                    case "steamos": nomeExibicao = "SteamOS"; break;
                    default: nomeExibicao = targetOsId; break;
                }

                intent.putExtra("OS_NM", nomeExibicao);
                self.startActivity(intent);
                break;
        }
    }
}
