package io.lorvorio.bridge.model;

parcelable RecordingFailure;
