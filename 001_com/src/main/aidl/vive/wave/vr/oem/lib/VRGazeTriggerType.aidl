package vive.wave.vr.oem.lib;

parcelable VRGazeTriggerType;
