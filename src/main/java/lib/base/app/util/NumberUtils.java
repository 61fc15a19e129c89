package lib.base.app.util;

public class NumberUtils {

    /**
     * True for a string that is not null and not "".
     */
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * True for a non-empty string of digits, with an optional leading minus sign.
     */
    public static boolean isNumeric(String str) {
        return isNotEmpty(str) && str.matches("-?\\d+");
    }
}
