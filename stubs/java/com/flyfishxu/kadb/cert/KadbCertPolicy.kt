/* Stand-in for com.flyfishxu.kadb.cert.KadbCertPolicy: how the key pair is generated. */
package com.flyfishxu.kadb.cert

class KadbCertPolicy(val algorithm: String = "RSA", val keySize: Int = 2048)
