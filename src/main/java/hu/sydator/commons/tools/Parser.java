package hu.sydator.commons.tools;

/**
 * "Try-parse" helpers: the text is parsed as a decimal number, and null or unparsable text gives
 * the fallback value instead of an exception. Surrounding whitespace is ignored.
 */
public final class Parser {

    private Parser() {
    }

    public static int tryParseInt(String text, int fallback) {
        Integer value = tryParseInteger(text, null);
        return value != null ? value : fallback;
    }

    /**
     * @param fallback returned as is for null or unparsable text, may be null
     */
    public static Integer tryParseInteger(String text, Integer fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static long tryParseLong(String text, long fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static float tryParseFloat(String text, float fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static double tryParseDouble(String text, double fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
