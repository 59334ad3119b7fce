package io.lorvorio.bridge;

import android.os.ParcelFileDescriptor;
import io.lorvorio.bridge.model.RecordingPlan;

/** The shell engine (ShellService), published to the app through HelperBinderProvider. */
interface IShellService {
    int getShellUid();
    boolean grantPermission(String packageName, String permission, int userId);
    boolean hasPermission(String permission);
    /** callback is an IRecordingCallback binder, or null. */
    void startRecording(in ParcelFileDescriptor socket, in RecordingPlan plan, IBinder callback);
    void stopRecording();
    void pauseRecording();
    void resumeRecording();
    /** callback is an ILogCallback binder, or null to stop forwarding. */
    void setLogCallback(IBinder callback, boolean redactPhoneNumbers);
    void destroy();
}
