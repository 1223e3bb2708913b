/*
 * Shows the button only while the wallpaper-upload radio option is checked and hides it for any
 * other choice.
 */
package app.activation;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.cylavex.tifmt.Pagina2Activity;
import com.cylavex.tifmt.R;

public final class RadioVisibilityListener implements RadioGroup.OnCheckedChangeListener {
    public final Button button;

    public RadioVisibilityListener(Pagina2Activity activity, Button button) {
        this.button = button;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        int visibility;
        // When the group is cleared, checkedId is -1, which also falls to GONE.
        if (checkedId == R.id.radioUploadWallpaper) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        button.setVisibility(visibility);
    }
}
