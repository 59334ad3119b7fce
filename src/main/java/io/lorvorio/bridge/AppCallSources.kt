package io.lorvorio.bridge

/** Packages of common VoIP apps whose ongoing calls post CallStyle notifications. */
object AppCallSources {
    val Packages: Set<String> = setOf(
        "com.whatsapp",
        "com.whatsapp.w4b",
        "org.telegram.messenger",
        "org.thoughtcrime.securesms",
        "com.facebook.orca",
        "com.skype.raider",
        "com.microsoft.teams",
        "com.viber.voip",
        "us.zoom.videomeetings",
        "com.discord",
        "com.google.android.apps.tachyon",
        "com.google.android.apps.meetings",
    )
}
