package at.evronix.helper;

/**
 * String utilities of the ECR library: receipt layout, masking and the reference rule.
 */
public final class StringHelper {

    /** At most 20 characters: letters, digits and -_+*#.()/%&!"$\=?:,;{[]}~<>| */
    private static final String REFERENCE_PATTERN = "[A-Za-z0-9\\-_+*#.()/%&!\"$\\\\=?:,;{\\[\\]}~<>|]{0,20}";

    private StringHelper() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * A reference may be empty; otherwise it holds at most 20 letters, digits or the listed
     * special characters.
     */
    public static boolean checkReference(String reference) {
        return reference == null || reference.matches(REFERENCE_PATTERN);
    }

    /**
     * Right-aligns s in a field of the given width; a longer s is returned as it is.
     */
    public static String padLeft(String s, int width) {
        String text = String.valueOf(s);
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.append(text).toString();
    }

    /**
     * Centers s in a field of the given width (an odd remainder goes to the right); a longer s is
     * returned as it is.
     */
    public static String centerString(String s, int width) {
        String text = String.valueOf(s);
        int left = Math.max(0, (width - text.length()) / 2);
        int right = Math.max(0, width - text.length() - left);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < left; i++) {
            sb.append(' ');
        }
        sb.append(text);
        for (int i = 0; i < right; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Replaces the characters from start (inclusive) to end (exclusive) by mask; the range is cut
     * to the string's length.
     */
    public static String maskString(String s, int start, int end, char mask) {
        if (s == null) {
            return null;
        }
        int from = Math.max(0, Math.min(start, s.length()));
        int to = Math.max(from, Math.min(end, s.length()));
        StringBuilder sb = new StringBuilder(s);
        for (int i = from; i < to; i++) {
            sb.setCharAt(i, mask);
        }
        return sb.toString();
    }
}
