/*
 * Reacts to boot-completed and own-package-replaced broadcasts and, only when the
 * auto_start_on_boot preference is set, asks the engine to try auto-starting.
 */
package io.lorvorio.helper.bootstrap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            return
        }

        val prefs = context.applicationContext
            .getSharedPreferences("lorvorio_helper_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("auto_start_on_boot", false)) {
            return
        }

        // goAsync lets work continue after onReceive returns; the PendingResult goes to
        // launchAsyncFromBroadcast with the block.
        val pendingResult = goAsync()
        val engine = EngineProcessManager.getInstance(context)
        engine.launchAsyncFromBroadcast(
            pendingResult = pendingResult,
            block = {
                engine.tryAutoStartOnBootIfPermitted()
            },
        )
    }
}
