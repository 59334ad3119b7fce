package io.lorvorio.bridge.model;

parcelable VoipCallEvent;
