package io.lorvorio.bridge;

import android.os.ParcelFileDescriptor;
import io.lorvorio.bridge.IHelperCallListener;
import io.lorvorio.bridge.ILogCallback;
import io.lorvorio.bridge.IRecordingCallback;
import io.lorvorio.bridge.model.HelperStatus;
import io.lorvorio.bridge.model.RecordingPlan;

/** The dialer's bridge (HelperBridgeService). */
interface IHelperBridge {
    HelperStatus getStatus();
    void startRecording(in ParcelFileDescriptor outputFile, in RecordingPlan plan, IRecordingCallback callback);
    void pauseRecording();
    void resumeRecording();
    void stopRecording();
    void registerVoipListener(IHelperCallListener listener);
    void unregisterVoipListener(IHelperCallListener listener);
    void setLogCallback(ILogCallback callback, boolean enableRedaction);
    int getProtocolVersion();
    boolean ensureEngineReady(int timeoutMs);
}
