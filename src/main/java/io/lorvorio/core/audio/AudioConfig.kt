package io.lorvorio.core.audio

object AudioConfig {
    /** Encoded blocks between progress logs; 250 blocks of 20 ms mono PCM are 5 s. */
    const val LOG_INTERVAL_BLOCKS = 250L
}
