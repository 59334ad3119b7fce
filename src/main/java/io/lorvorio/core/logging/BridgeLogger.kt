/*
 * Routes each debug, error, info, verbose or warning call either to an installed Sink, with a
 * one-letter level code, or to the matching android.util.Log method when no sink is set.
 */
package io.lorvorio.core.logging

import android.util.Log

object BridgeLogger {
    interface Sink {
        fun log(level: String, tag: String, msg: String, throwable: Throwable? = null)
    }

    /**
     * Volatile, so a sink assigned on one thread is seen by logging calls on other threads; null
     * means output goes to android.util.Log.
     */
    @Volatile
    var sink: Sink? = null

    fun d(tag: String, msg: String, throwable: Throwable? = null) {
        // The field is read once into a local, so another thread clearing the sink between the
        // null check and the call cannot cause a null dereference.
        val s = sink
        if (s != null) {
            s.log("D", tag, msg, throwable)
        } else {
            Log.d(tag, msg, throwable)
        }
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        val s = sink
        if (s != null) {
            s.log("E", tag, msg, throwable)
        } else {
            Log.e(tag, msg, throwable)
        }
    }

    fun i(tag: String, msg: String, throwable: Throwable? = null) {
        val s = sink
        if (s != null) {
            s.log("I", tag, msg, throwable)
        } else {
            Log.i(tag, msg, throwable)
        }
    }

    fun v(tag: String, msg: String, throwable: Throwable? = null) {
        val s = sink
        if (s != null) {
            s.log("V", tag, msg, throwable)
        } else {
            Log.v(tag, msg, throwable)
        }
    }

    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        val s = sink
        if (s != null) {
            s.log("W", tag, msg, throwable)
        } else {
            Log.w(tag, msg, throwable)
        }
    }
}
