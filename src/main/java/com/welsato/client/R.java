package com.welsato.client;

public final class R {
    private R() {}
}
