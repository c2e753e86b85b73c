/*
 * Holds one snapshot of what the Renbeza app reported, with nested value types for the app's
 * identity and its readiness. The constructor stores every argument as given, without checks or
 * copies, and each getter returns that same reference, so a later change to a passed collection
 * changes the snapshot. The only derived answer is contains, read from the supportedActions map.
 * The outer class and both nested types write themselves field by field through writeTo and get
 * their text form from OutputKt.toJson.
 */
package io.renbeza.client;

import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.Terminal;
import io.renbeza.client.meta.json.AbstractOutput;
import io.renbeza.client.transaction.Tipping;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the Renbeza app can do for this client: who it is, how ready it is, the actions it supports
 * (with how far), its locales, texts, tipping variants and schemes, and its terminal (null while it
 * has none).
 */
public final class Capabilities implements Output {

    private final Descriptor descriptor;
    private final ClientCompatibility compatibility;
    private final Readiness readiness;
    private final String partnerId;
    private final Collection<String> privileges;
    /**
     * Keyed by action class, with the value saying how far the app supports that action. In
     * contains, an absent key and NONE both count as unsupported, while PARTIAL counts as
     * supported.
     */
    private final Map<Class<? extends Action<?>>, ClientCompatibility> supportedActions;
    private final List<Locale> supportedLocales;
    private final Collection<String> supportedLocalisedTextIds;
    private final Collection<Tipping.Variant> supportedTippingVariants;
    private final List<Scheme> supportedSchemes;
    private final Scheme defaultScheme;
    private final Terminal terminal;

    /**
     * Arguments are positional and some share a type, such as the Collection<String> of privileges
     * and of text ids, so swapped arguments compile without complaint.
     */
    public Capabilities(Descriptor descriptor, ClientCompatibility compatibility, Readiness readiness, String partnerId,
                        Collection<String> privileges, Map<Class<? extends Action<?>>, ClientCompatibility> supportedActions,
                        List<Locale> supportedLocales, Collection<String> supportedLocalisedTextIds,
                        Collection<Tipping.Variant> supportedTippingVariants, List<Scheme> supportedSchemes,
                        Scheme defaultScheme, Terminal terminal) {
        this.descriptor = descriptor;
        this.compatibility = compatibility;
        this.readiness = readiness;
        this.partnerId = partnerId;
        this.privileges = privileges;
        this.supportedActions = supportedActions;
        this.supportedLocales = supportedLocales;
        this.supportedLocalisedTextIds = supportedLocalisedTextIds;
        this.supportedTippingVariants = supportedTippingVariants;
        this.supportedSchemes = supportedSchemes;
        this.defaultScheme = defaultScheme;
        this.terminal = terminal;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public ClientCompatibility getCompatibility() {
        return compatibility;
    }

    public Readiness getReadiness() {
        return readiness;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public Collection<String> getPrivileges() {
        return privileges;
    }

    /**
     * Returns the map itself, so contains sees any change a caller makes through it.
     */
    public Map<Class<? extends Action<?>>, ClientCompatibility> getSupportedActions() {
        return supportedActions;
    }

    public List<Locale> getSupportedLocales() {
        return supportedLocales;
    }

    public Collection<String> getSupportedLocalisedTextIds() {
        return supportedLocalisedTextIds;
    }

    public Collection<Tipping.Variant> getSupportedTippingVariants() {
        return supportedTippingVariants;
    }

    public List<Scheme> getSupportedSchemes() {
        return supportedSchemes;
    }

    public Scheme getDefaultScheme() {
        return defaultScheme;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    /** Whether the app supports the action at all. */
    public boolean contains(Class<? extends Action<?>> action) {
        // get yields null for an action the app never listed, and that is treated like NONE.
        ClientCompatibility compatibility = supportedActions.get(action);
        // An action mapped to PARTIAL or FULL gives true; one mapped to NONE, or not in the map,
        // gives false.
        return compatibility != null && compatibility != ClientCompatibility.NONE;
    }

    @Override
    public void writeTo(AbstractOutput<?> output, boolean alternate) {
        output.field("descriptor", descriptor);
        output.field("compatibility", compatibility);
        output.field("readiness", readiness);
        output.field("partnerId", partnerId);
        output.field("privileges", privileges);
        output.field("supportedActions", supportedActions);
        output.field("supportedLocales", supportedLocales);
        output.field("supportedLocalisedTextIds", supportedLocalisedTextIds);
        output.field("supportedTippingVariants", supportedTippingVariants);
        output.field("supportedSchemes", supportedSchemes);
        output.field("defaultScheme", defaultScheme);
        output.field("terminal", terminal);
    }

    @Override
    public String toString() {
        return OutputKt.toJson(this);
    }

    /** An app with the SDK it was built with: the app's id and version, the SDK's version name and code. */
    public static final class Descriptor implements Output {

        private final String appId;
        private final String app;
        private final String sdk;
        private final int sdkVersion;

        public Descriptor(String appId, String app, String sdk, int sdkVersion) {
            this.appId = appId;
            this.app = app;
            this.sdk = sdk;
            this.sdkVersion = sdkVersion;
        }

        public String getAppId() {
            return appId;
        }

        public String getApp() {
            return app;
        }

        public String getSdk() {
            return sdk;
        }

        public int getSdkVersion() {
            return sdkVersion;
        }

        @Override
        public void writeTo(AbstractOutput<?> output, boolean alternate) {
            output.field("appId", appId);
            output.field("app", app);
            output.field("sdk", sdk);
            output.field("sdkVersion", sdkVersion);
        }

        @Override
        public String toString() {
            return OutputKt.toJson(this);
        }
    }

    /** Whether the app is ready for payments, and what keeps it from being so. */
    public static final class Readiness implements Output {

        /**
         * ready is stored as given and not computed from the other four flags, so it can disagree
         * with them.
         */
        private final boolean ready;
        private final boolean authenticated;
        private final boolean configured;
        private final boolean quarantined;
        private final boolean locked;

        /**
         * The five booleans come in the order ready, authenticated, configured, quarantined,
         * locked. A swapped pair compiles silently and is then written under the wrong key.
         */
        public Readiness(boolean ready, boolean authenticated, boolean configured, boolean quarantined, boolean locked) {
            this.ready = ready;
            this.authenticated = authenticated;
            this.configured = configured;
            this.quarantined = quarantined;
            this.locked = locked;
        }

        public boolean getReady() {
            return ready;
        }

        public boolean getAuthenticated() {
            return authenticated;
        }

        public boolean getConfigured() {
            return configured;
        }

        public boolean getQuarantined() {
            return quarantined;
        }

        public boolean getLocked() {
            return locked;
        }

        @Override
        public void writeTo(AbstractOutput<?> output, boolean alternate) {
            output.field("ready", ready);
            output.field("authenticated", authenticated);
            output.field("configured", configured);
            output.field("quarantined", quarantined);
            output.field("locked", locked);
        }

        @Override
        public String toString() {
            return OutputKt.toJson(this);
        }
    }
}
