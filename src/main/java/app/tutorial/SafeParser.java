/*
 * Parses a decimal int and falls back to the default for null, empty, non-numeric or out-of-range
 * text.
 */
package app.tutorial;

public abstract class SafeParser {

    public static int parseIntOrDefault(String value, int defaultValue) {
        int result;
        try {
            result = Integer.parseInt(value);
        }
        catch (Exception ex) {
            result = defaultValue;
        }
        return result;
    }

}
