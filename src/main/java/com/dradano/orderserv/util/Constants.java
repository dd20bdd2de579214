package com.dradano.orderserv.util;

public final class Constants {

    /**
     * Switch that loadScreen and the Branch callback test beside the real connectivity check.
     */
    public static final boolean NETWORK_AVAILABLE = true;

    private Constants() {
    }
}
