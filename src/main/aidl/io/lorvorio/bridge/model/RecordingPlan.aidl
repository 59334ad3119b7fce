package io.lorvorio.bridge.model;

parcelable RecordingPlan;
