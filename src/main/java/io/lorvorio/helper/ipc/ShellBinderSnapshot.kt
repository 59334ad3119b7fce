package io.lorvorio.helper.ipc

import io.lorvorio.helper.bootstrap.HelperActivationMode

/** What the registry knows of the attached shell engine; the defaults mean no engine. */
data class ShellBinderSnapshot(
    val running: Boolean = false,
    val pid: Int = -1,
    val uid: Int = -1,
    val activationMode: HelperActivationMode = HelperActivationMode.NONE,
    val hasCaptureAudioOutput: Boolean = false,
    val hasCaptureVoiceCommOutput: Boolean = false,
)
