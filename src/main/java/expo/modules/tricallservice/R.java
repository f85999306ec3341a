package expo.modules.tricallservice;

public final class R {
    private R() {}
}
