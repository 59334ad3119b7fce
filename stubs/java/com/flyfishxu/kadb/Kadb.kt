/*
 * Stand-in for com.flyfishxu.kadb.Kadb (not served by any registry here): only what the helper
 * calls. It speaks a tiny line protocol of its own over TCP, answered by io.lorvorio.stubs.StandInPhone:
 *   "PAIR <code> <publicKey>"     -> "OK" | "REFUSED <why>"
 *   "SHELL <publicKey> <command>" -> "EXIT <n>" and the output lines | "REFUSED <why>"
 * The server closes the socket after each reply.
 */
package com.flyfishxu.kadb

import com.flyfishxu.kadb.cert.KadbCert
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class Kadb(host: String, port: Int, options: KadbOptions) : Closeable {
    // Connect errors surface as exceptions; a slow peer as SocketTimeoutException.
    private val socket = Socket().apply {
        soTimeout = options.readTimeoutMs
        connect(InetSocketAddress(host, port), options.connectTimeoutMs)
    }

    class ShellResponse(val exitCode: Int, val allOutput: String)

    fun shell(cmd: String): ShellResponse {
        val lines = request("SHELL ${publicKey()} $cmd")
        val exit = lines.firstOrNull()?.removePrefix("EXIT ")?.toIntOrNull()
            ?: throw IOException(lines.firstOrNull() ?: "No reply from peer")
        return ShellResponse(exit, lines.drop(1).joinToString("\n"))
    }

    private fun request(line: String): List<String> {
        socket.getOutputStream().write("$line\n".toByteArray())
        socket.getOutputStream().flush()
        return socket.getInputStream().bufferedReader().readLines()
    }

    override fun close() = socket.close()

    companion object {
        /** Sends [code] and this app's public key; fails when the peer refuses. */
        fun pair(host: String, port: Int, code: String) {
            Kadb(host, port, KadbOptions()).use { adb ->
                val reply = adb.request("PAIR $code ${publicKey()}").firstOrNull()
                if (reply != "OK") throw IOException(reply ?: "No reply from peer")
            }
        }

        private fun publicKey(): String =
            synchronized(KadbCert.lock) { KadbCert.ensureReadyStateLocked() }.snapshot.publicKeyText
    }
}
