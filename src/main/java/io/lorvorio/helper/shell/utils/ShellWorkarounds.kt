package io.lorvorio.helper.shell.utils

import android.os.Looper

/** Prepares what an app_process (shell user) process lacks; does nothing where it exists. */
object ShellWorkarounds {
    fun apply() {
        synchronized(this) {
            if (Looper.getMainLooper() == null) {
                Looper.prepareMainLooper()
            }
            // Creates the system context once, so later FakeContext.get() calls reuse it.
            FakeContext.get()
        }
    }
}
