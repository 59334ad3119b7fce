package io.lorvorio.helper.bootstrap;

/**
 * Carried by EngineLaunchException so callers can react to each failure cause.
 */
public enum EngineFailureReason {
    LOCAL_NETWORK_PERMISSION_REQUIRED,
    INVALID_PAIRING_CODE,
    PAIRING_POPUP_NOT_FOUND,
    PAIRING_FAILED,
    WIRELESS_DEBUG_NOT_FOUND,
    ENGINE_CONNECT_TIMEOUT,
    ROOT_FAILED,
    GENERIC;
}
