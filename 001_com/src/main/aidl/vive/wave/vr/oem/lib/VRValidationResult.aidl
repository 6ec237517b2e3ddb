package vive.wave.vr.oem.lib;

parcelable VRValidationResult;
