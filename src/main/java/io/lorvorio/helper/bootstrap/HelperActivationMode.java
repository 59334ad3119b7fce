/*
 * Ways the helper can be activated; NONE is the fallback HelperPreferences returns.
 */
package io.lorvorio.helper.bootstrap;

public enum HelperActivationMode {
    NONE,
    WIRELESS_ADB,
    ROOT,
    USB_ADB;
}
