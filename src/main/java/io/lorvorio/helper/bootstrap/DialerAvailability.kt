package io.lorvorio.helper.bootstrap

/**
 * Result of looking for a usable dialer app.
 */
sealed interface DialerAvailability {
    /** The lookup has not finished yet. */
    data object Checking : DialerAvailability

    /** A compatible dialer was found in the given package. */
    data class Compatible(val packageName: String) : DialerAvailability

    /** A dialer was found but it is not compatible. */
    data object Incompatible : DialerAvailability

    /** No dialer was found. */
    data object Missing : DialerAvailability
}
