package io.lorvorio.helper.shell.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper

/**
 * A Context for the shell engine process, which app_process starts with no application. Where an
 * application already exists (as under Robolectric) that application is used instead.
 */
@SuppressLint("PrivateApi")
object FakeContext {
    const val PACKAGE_NAME = "com.android.shell"

    private val activityThread by lazy { Class.forName("android.app.ActivityThread") }

    // Decided on first use: null means an application was there, so it is read afresh each time.
    // The system context must first be made on a thread with a Looper (ShellWorkarounds.apply()).
    private val systemContext: Context? by lazy {
        if (currentApplication() != null) return@lazy null
        val thread = activityThread.getMethod("systemMain").invoke(null)
        val base = activityThread.getMethod("getSystemContext").invoke(thread) as Context
        object : ContextWrapper(base) {
            override fun getPackageName(): String = PACKAGE_NAME
            override fun getOpPackageName(): String = PACKAGE_NAME
        }
    }

    private fun currentApplication(): Context? =
        activityThread.getMethod("currentApplication").invoke(null) as Context?

    fun get(): Context = systemContext ?: currentApplication()!!
}
