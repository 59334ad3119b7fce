/* Stand-in for com.flyfishxu.kadb.KadbOptions: the socket timeouts used by the stand-in Kadb. */
package com.flyfishxu.kadb

class KadbOptions(val connectTimeoutMs: Int = 5_000, val readTimeoutMs: Int = 10_000)
