package device.policy.manager;

public final class R {
    private R() {}

    public final static class xml {
        public static int policies = 2131820550;

        private xml() {}
    }
}
