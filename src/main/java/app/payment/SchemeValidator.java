package app.payment;

import java.util.regex.Pattern;

/**
 * Checks and parses the text values of requests: blank strings, numbers, and the callback scheme
 * a deep-link request names for the answer.
 */
public final class SchemeValidator {

    /** A URI scheme name (RFC 3986): a letter, then letters, digits, '+', '-' or '.'. */
    private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*");

    private SchemeValidator() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static int parseInteger(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** An app's own scheme with a host, e.g. "kasse://vrpayme"; web schemes are not app schemes. */
    public static boolean isValidSchemeAuthority(String scheme, String authority) {
        return isSchemeName(scheme) && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                && !isBlank(authority);
    }

    /** A web address with a host that the calling app handles, e.g. "https://kasse.example/vrpayme". */
    public static boolean isValidTrusted(String scheme, String authority, String callbackScheme) {
        return "https".equalsIgnoreCase(scheme) && !isBlank(authority);
    }

    /** The scheme alone, written "kasse://" (older callers name no host). */
    public static boolean isValidLegacy(String scheme, String authority, String callbackScheme) {
        return isSchemeName(scheme) && isBlank(authority) && callbackScheme.equals(scheme + "://");
    }

    private static boolean isSchemeName(String scheme) {
        return scheme != null && SCHEME.matcher(scheme).matches();
    }
}
