/*
 * Null-tolerant string checks: isEmpty treats null and whitespace-only strings as empty, and
 * isNumeric tells whether the text parses as a long.
 */
package com.syberex.scanner.util;

public class StringUtil {

    public static boolean isEmpty(String sourceString) {
        return sourceString == null || sourceString.trim().length() == 0;
    }

    public static boolean isNumeric(String sourceString) {
        boolean flag = false;

        try {
            // The Long constructor rejects null, blanks, decimals and out-of-range values. For
            // example, "12.5", " 7" and "9223372036854775808" all give false, while "-42" gives
            // true.
            new Long(sourceString);
            flag = true;
        } catch (Exception exception) {
            // Do nothing
        }

        return flag;
    }
}
