package io.github.belbelio.bluetoothclassic;

public final class R {
    private R() {}
}
