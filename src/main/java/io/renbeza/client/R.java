package io.renbeza.client;

public final class R {
    private R() {}

    public final static class string {
        public static int app_name = 2131623965;

        private string() {}
    }
}
