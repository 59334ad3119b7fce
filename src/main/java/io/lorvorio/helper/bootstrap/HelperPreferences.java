/*
 * Reads saved helper settings from the same private preferences file that HelperApplication uses.
 */
package io.lorvorio.helper.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

public final class HelperPreferences {
    public final SharedPreferences prefs;

    public HelperPreferences(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("lorvorio_helper_prefs", Context.MODE_PRIVATE);
    }

    public final HelperActivationMode getLastActivationMode() {
        // An unset key yields NONE's name, which parses to NONE.
        String raw = this.prefs.getString("last_activation_mode", HelperActivationMode.NONE.name());
        HelperActivationMode parsed = null;
        if (raw != null) {
            try {
                parsed = HelperActivationMode.valueOf(raw);
            } catch (Throwable e) {
                parsed = null;
            }
        }

        return parsed == null ? HelperActivationMode.NONE : parsed;
    }

    // Read as the Kotlin property voipDetectionEnabled; detection is on while the key is unset.
    public final boolean getVoipDetectionEnabled() {
        return this.prefs.getBoolean("voip_detection_enabled", true);
    }
}
