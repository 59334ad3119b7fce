/*
 * Handles a pairing code typed into a notification reply. It reads the RemoteInput text and
 * answers anything other than six digits with a notification. Otherwise it posts an in-progress
 * notification and submits the code to the engine in the background.
 */
package io.lorvorio.helper.bootstrap

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.lorvorio.helper.R

class PairingNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "io.lorvorio.helper.ACTION_SUBMIT_PAIRING_CODE") {
            return
        }
        val results = RemoteInput.getResultsFromIntent(intent) ?: return
        // Whitespace is trimmed and a missing value becomes empty, so " 123456 " passes while
        // "12345" or "12a456" fail.
        val code = results.getCharSequence("key_pairing_code")?.toString()?.trim().orEmpty()
        val engine = EngineProcessManager.getInstance(context)
        if (code.length != 6 || code.any { !it.isDigit() }) {
            engine.postPairingNotification(
                context.getString(R.string.pairing_invalid_title),
                context.getString(R.string.pairing_invalid_body),
                true,
                false,
            )
            return
        }

        engine.postPairingNotification(
            context.getString(R.string.pairing_in_progress_title),
            context.getString(R.string.pairing_in_progress_body),
            false,
            false,
        )

        // goAsync keeps the broadcast active while submitPairingCode runs through the engine's
        // broadcast launcher.
        engine.launchAsyncFromBroadcast(
            pendingResult = goAsync(),
            block = {
                engine.submitPairingCode(code, context)
            },
        )
    }
}
