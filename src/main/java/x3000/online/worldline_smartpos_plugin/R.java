package x3000.online.worldline_smartpos_plugin;

public final class R {
    private R() {}
}
