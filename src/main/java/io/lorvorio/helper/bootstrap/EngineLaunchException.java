/*
 * Unchecked exception that carries an EngineFailureReason beside the message, so handlers can
 * branch on the cause rather than on the text.
 */
package io.lorvorio.helper.bootstrap;

public final class EngineLaunchException extends IllegalStateException {
    public final EngineFailureReason reason;

    public EngineLaunchException(EngineFailureReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public EngineLaunchException(EngineFailureReason reason, String message) {
        super(message, null);
        this.reason = reason;
    }
}
