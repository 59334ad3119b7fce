/*
 * Sets up process-wide state once at startup. It routes BridgeLogger output to Android's Log,
 * registers the pairing notification channel and deletes the engine channel, then applies the
 * saved VoIP detection setting. The preferences file and key match the ones HelperPreferences
 * reads, so both see the same flag, which defaults to on.
 */
package io.lorvorio.helper;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.lorvorio.core.logging.BridgeLogger;
import io.lorvorio.helper.voip.VoipEventHub;

public final class HelperApplication extends Application {
    public final void onCreate() {
        super.onCreate();
        // Each one-letter level maps to the Log method of the same priority, and any other level,
        // such as "X", is logged at info.
        BridgeLogger.INSTANCE.setSink((level, tag, message, throwable) -> {
            switch (level) {
                case "D":
                    Log.d(tag, message, throwable);
                    break;
                case "E":
                    Log.e(tag, message, throwable);
                    break;
                case "I":
                    Log.i(tag, message, throwable);
                    break;
                case "V":
                    Log.v(tag, message, throwable);
                    break;
                case "W":
                    Log.w(tag, message, throwable);
                    break;
                default:
                    Log.i(tag, message, throwable);
            }
        });
        NotificationManager nm = this.getSystemService(NotificationManager.class);
        if (nm != null) {
            // Creating a channel whose ID already exists does not add a second one, so repeating
            // this on each start still leaves a single pairing channel.
            NotificationChannel pairing = new NotificationChannel("lorvorio_helper_pairing", this.getString(R.string.channel_pairing_name), NotificationManager.IMPORTANCE_HIGH);
            pairing.setDescription(this.getString(R.string.channel_pairing_desc));
            nm.createNotificationChannel(pairing);
            try {
                // A failure here is ignored so the rest of startup still runs.
                nm.deleteNotificationChannel("lorvorio_helper_engine");
            } catch (Throwable ignored) {}
        }

        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("lorvorio_helper_prefs", Context.MODE_PRIVATE);
        VoipEventHub.INSTANCE.setVoipServiceEnabled(this, prefs.getBoolean("voip_detection_enabled", true));
    }
}
