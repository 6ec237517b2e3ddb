package vive.wave.vr.oem.lib;

public final class R {
    private R() {
    }
}
