package io.lorvorio.helper.shell

import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Process
import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.helper.ipc.HelperBinderProvider
import io.lorvorio.helper.shell.utils.FakeContext
import io.lorvorio.helper.shell.utils.ShellWorkarounds

/**
 * The engine program: `app_process ... io.lorvorio.helper.shell.ShellServiceMain <launch secret>`,
 * run as the shell (or root) user. It publishes a ShellService to the app and serves it until the
 * app's process dies.
 */
object ShellServiceMain {
    private const val TAG = "LorvoRioShellMain"

    @JvmStatic
    fun main(args: Array<String>) {
        val launchSecret = requireNotNull(args.firstOrNull()) { "Missing launch secret" }
        ShellWorkarounds.apply()
        val service = ShellService()
        // The provider refuses the publish (SecurityException) unless the secret is valid.
        val reply = FakeContext.get().contentResolver.call(
            Uri.parse("content://${HelperBinderProvider.AUTHORITY}"),
            "publish_shell_binder",
            null,
            Bundle().apply {
                putString(HelperBinderProvider.LAUNCH_SECRET_EXTRA, launchSecret)
                putBinder("shell_binder", service)
                putInt("engine_pid", Process.myPid())
            },
        )
        val appToken = checkNotNull(reply?.getBinder("shell_binder")) { "No token from HelperBinderProvider" }
        // The token lives in the app's process, so its death means the app is gone: end the engine.
        appToken.linkToDeath(IBinder.DeathRecipient {
            BridgeLogger.w(TAG, "Helper app process died; shell engine exiting")
            service.destroy()
        }, 0)
        BridgeLogger.i(TAG, "ShellService published (pid=${Process.myPid()} uid=${Process.myUid()})")
        if (Looper.myLooper() == null) Looper.prepare()
        Looper.loop()
    }
}
