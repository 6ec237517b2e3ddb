package com.htc.core.common.protos;

public final class R {
    private R() {

    }
}
