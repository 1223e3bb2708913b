/*
 * Groups an activity, its SharedPreferences and two millisecond timestamps, an expiry and a check
 * time, in final fields so they travel as one value.
 */
package app.activation;

import android.content.SharedPreferences;

import com.cylavex.tifmt.Pagina1Activity;

public final class PrefsSnapshot {
    public final SharedPreferences prefs;
    public final long expiryMillis;
    public final long checkedMillis;
    public final Pagina1Activity activity;

    public PrefsSnapshot(Pagina1Activity activity, SharedPreferences prefs, long expiryMillis, long checkedMillis) {
        this.activity = activity;
        this.prefs = prefs;
        this.expiryMillis = expiryMillis;
        this.checkedMillis = checkedMillis;
    }
}
