package com.norsarel.orderman.communicationservices;

public final class R {
    private R() {
    }
}
