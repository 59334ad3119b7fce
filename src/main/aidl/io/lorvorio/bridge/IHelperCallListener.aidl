package io.lorvorio.bridge;

import io.lorvorio.bridge.model.VoipCallEvent;

oneway interface IHelperCallListener {
    void onVoipCallStateChanged(in VoipCallEvent event);
}
