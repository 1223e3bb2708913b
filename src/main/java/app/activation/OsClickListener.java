/*
 * One click listener serves several Pagina1Activity controls, and the menuId given at construction
 * chooses the behaviour. Id 0 asks before clearing all downloads. Id 1 opens the About dialog,
 * whose two buttons get new instances with ids 2 and 3; those only show toasts. Ids 4 to 8 forward
 * the click to the activity's per-OS handlers, and any other id goes to the Steam Linux handler.
 */
package app.activation;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.cylavex.tifmt.Pagina1Activity;
import com.cylavex.tifmt.R;

public final class OsClickListener implements View.OnClickListener {
    public final int menuId;
    public final Pagina1Activity activity;

    public OsClickListener(Pagina1Activity pagina1Activity, int menuId) {
        this.menuId = menuId;
        this.activity = pagina1Activity;
    }

    @Override
    public void onClick(View v) {
        // The default branch catches every id outside 0 to 8, including negative ids, so an
        // unexpected id still opens the Steam Linux handler.
        switch (menuId) {
            case 0:
                DialogBuilder builder = new DialogBuilder(activity);
                builder.title = "Limpar todos os downloads?";
                builder.message = "Isso cancelará downloads ativos e apagará todas as ISOs/arquivos salvos.";
                // The clearing itself lives in CleanupClickListener with code 0 and runs only from
                // the positive button.
                CleanupClickListener clearDialog = new CleanupClickListener(activity, 0);
                builder.positiveText = "Sim, apagar tudo";
                builder.positiveListener = clearDialog;
                builder.negativeText = "Cancelar";
                builder.negativeListener = null;
                builder.show();
                break;
            case 1:
                Dialog aboutDialog = new Dialog(activity);
                // The feature must be requested before setContentView.
                aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                aboutDialog.setContentView(R.layout.dialog_sobre);
                if (aboutDialog.getWindow() != null) {
                    aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // The dialog_sobre layout must contain both button ids, because the results are
                // used without a null check.
                Button updateBtn = aboutDialog.findViewById(R.id.btnProcurarAtualizações);
                Button siteBtn = aboutDialog.findViewById(R.id.btnAcesseSite);
                activity.applyGradientStyle(updateBtn, R.color.cor_laranja_pastel, R.color.cor_marrom_escuro);
                activity.applyGradientStyle(siteBtn, R.color.cor_laranja_pastel, R.color.cor_marrom_escuro);
                // These nested listeners reuse this class, so ids 2 and 3 must keep their
                // toast-only behaviour in the switch.
                updateBtn.setOnClickListener(new OsClickListener(activity, 2));
                siteBtn.setOnClickListener(new OsClickListener(activity, 3));
                aboutDialog.setCancelable(true);
                aboutDialog.show();
                if (aboutDialog.getWindow() != null) {
                    // The size is applied after show() so the window's default size does not
                    // replace it. Width is 95% of the screen, truncated, e.g. 1080 px gives 1026
                    // px.
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    int dialogWidth = (int) (screenWidth * 0.95);
                    aboutDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                break;
            case 2:
                Toast.makeText(activity, "Você já está atualizado!", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(activity, "Em breve!", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                activity.onWindows7Clicked(v);
                break;
            case 5:
                activity.onWindows10Clicked(v);
                break;
            case 6:
                activity.onWindows11Clicked(v);
                break;
            case 7:
                activity.onUbuntuClicked(v);
                break;
            case 8:
                activity.onArchLinuxClicked(v);
                break;
            default:
                activity.onSteamLinuxClicked(v);
                break;
        }
    }
}
