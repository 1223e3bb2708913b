/*
 * Collects dialog settings in public mutable fields and turns them into an AlertDialog on create()
 * or show(). When a custom view is set, the platform's own title and buttons are used. Otherwise
 * it inflates a themed layout, fills or hides the title and message, and wires styled buttons
 * through ButtonClickListener, which reads the listener fields back from this builder. All fields
 * must be set before create(). The wrapped AlertDialog.Builder is reused, so a second create()
 * applies its settings onto the same builder.
 */
package app.activation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylavex.tifmt.R;

public final class DialogBuilder {

    public final Context context;
    public final AlertDialog.Builder builder;
    public String title, message, positiveText, negativeText;
    public View customView;
    public boolean cancelable = true;
    public DialogInterface.OnClickListener positiveListener, negativeListener;

    /**
     * These three fields hold color resource ids, not color values, and styleButton resolves them
     * through the context. Only the positive button's colors can be configured; the negative
     * button's colors are fixed in create().
     */
    public int positiveColor = R.color.cor_verde;
    public int positiveColorDark = R.color.cor_verde_escuro;
    public int borderColor = R.color.cor_verde_borda;

    public DialogBuilder(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public final AlertDialog create() {
        AlertDialog dialog;
        // In this branch, message and the color fields are ignored, and the platform buttons call
        // the listeners and close the dialog themselves.
        if (customView != null) {
            builder.setView(customView);
            if (title != null) builder.setTitle(title);
            if (positiveText != null) builder.setPositiveButton(positiveText, positiveListener);
            if (negativeText != null) builder.setNegativeButton(negativeText, negativeListener);
            builder.setCancelable(cancelable);
            dialog = builder.create();
        } else {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_cylavex, null);
            TextView tvTitle = dialogView.findViewById(R.id.dialogTitle);
            TextView tvMessage = dialogView.findViewById(R.id.dialogMessage);
            Button btnPositive = dialogView.findViewById(R.id.dialogBtnPositive);
            Button btnNegative = dialogView.findViewById(R.id.dialogBtnNegative);

            // A null or empty title or message hides its TextView instead of leaving a blank area.
            if (title != null && title.length() > 0) tvTitle.setText(title); else tvTitle.setVisibility(View.GONE);
            if (message != null && message.length() > 0) tvMessage.setText(message); else tvMessage.setVisibility(View.GONE);

            builder.setView(dialogView);
            builder.setCancelable(cancelable);
            // The dialog is created before the buttons are wired, because each ButtonClickListener
            // needs the dialog instance in order to dismiss it.
            dialog = builder.create();

            // Only a non-null positiveText makes this button visible and wired. Otherwise it keeps
            // whatever visibility the layout gives it.
            if (positiveText != null) {
                btnPositive.setVisibility(View.VISIBLE);
                btnPositive.setText(positiveText);
                styleButton(btnPositive, positiveColor, positiveColorDark, borderColor);
                btnPositive.setOnClickListener(new ButtonClickListener(this, dialog, 0));
            }
            if (negativeText != null) {
                btnNegative.setVisibility(View.VISIBLE);
                btnNegative.setText(negativeText);
                styleButton(btnNegative, R.color.cor_vermelha, R.color.cor_vermelha_escuro, R.color.cor_marrom_escuro);
                btnNegative.setOnClickListener(new ButtonClickListener(this, dialog, 1));
            }
        }
        // This runs in both branches and gives the window a transparent background, so the
        // dialog's look comes from its content view.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    public final void styleButton(Button btn, int colorFundo, int colorFundoEscuro, int colorBorda) {
        // The tint list is cleared first so that a theme background tint does not recolor the
        // gradient set below.
        btn.setBackgroundTintList(null);

        // Each argument is resolved here as a resource id, so passing a raw color value throws
        // Resources.NotFoundException.
        int cFundo = context.getResources().getColor(colorFundo);
        int cEscuro = context.getResources().getColor(colorFundoEscuro);
        int cBorda = context.getResources().getColor(colorBorda);

        // Cria o gradiente vertical
        GradientDrawable baseDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{cFundo, cEscuro});

        baseDrawable.setShape(GradientDrawable.RECTANGLE);
        baseDrawable.setCornerRadius(14f);
        baseDrawable.setStroke(2, cBorda);

        // Texto do botão em branco
        btn.setTextColor(context.getResources().getColor(R.color.cor_branca));

        // Aplica o efeito Ripple nativo do Android
        ColorStateList rippleColor = ColorStateList.valueOf(
                context.getResources().getColor(R.color.cor_branca) & 0x00FFFFFF | 0x33000000); // 20% de branco no clique

        // With a null mask, the ripple is clipped to the gradient content layer, including its
        // rounded corners.
        btn.setBackground(new RippleDrawable(rippleColor, baseDrawable, null));
    }

    /**
     * Each call builds and shows a new dialog from the current fields.
     */
    public final AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
