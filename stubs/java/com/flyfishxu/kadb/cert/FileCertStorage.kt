/* Stand-in for com.flyfishxu.kadb.cert.FileCertStorage: the file that holds the key pair. */
package com.flyfishxu.kadb.cert

import okio.Path

class FileCertStorage(val path: Path)
