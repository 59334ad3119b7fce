package io.lorvorio.bridge.model;

parcelable HelperStatus;
