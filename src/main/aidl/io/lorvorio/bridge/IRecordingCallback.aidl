package io.lorvorio.bridge;

import io.lorvorio.bridge.model.RecordingFailure;

oneway interface IRecordingCallback {
    void onRecordingFailure(in RecordingFailure failure);
}
