package io.lorvorio.helper.bootstrap;

import io.lorvorio.helper.R;

/**
 * Carried by EngineLaunchException so callers can react to each failure cause. Each reason has one
 * user message, read from Kotlin as guidanceResId.
 */
public enum EngineFailureReason {
    LOCAL_NETWORK_PERMISSION_REQUIRED(R.string.helper_error_local_network_permission_required),
    INVALID_PAIRING_CODE(R.string.helper_error_invalid_pairing_code),
    PAIRING_POPUP_NOT_FOUND(R.string.helper_error_pairing_popup_not_found),
    PAIRING_FAILED(R.string.helper_error_pairing_failed),
    WIRELESS_DEBUG_NOT_FOUND(R.string.helper_error_wireless_debug_not_found),
    ENGINE_CONNECT_TIMEOUT(R.string.helper_error_engine_connect_timeout),
    ROOT_FAILED(R.string.helper_error_root_failed),
    ENGINE_NOT_READY(R.string.helper_error_engine_not_ready),
    GENERIC(R.string.helper_error_generic);

    private final int guidanceResId;

    EngineFailureReason(int guidanceResId) {
        this.guidanceResId = guidanceResId;
    }

    public int getGuidanceResId() {
        return guidanceResId;
    }
}
