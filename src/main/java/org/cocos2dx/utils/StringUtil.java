package org.cocos2dx.utils;

public final class StringUtil {

    /**
     * Determine if the string is empty or null.
     *
     * @param str The string need to determine.
     * @return Whether the string is empty or null, {@code true}: empty or null, {@code false}: not.
     */
    public static boolean isEmpty(String str) {
        // A string of only spaces is not empty.
        return str == null || str.equals("");
    }

    /**
     * Compare whether the two strings are equal. Two strings are equal when both are null, and not equal when only one is null.
     *
     * @param str1 1st string.
     * @param str2 2nd string.
     * @return Whether the two strings are equal, {@code true}: equal, {@code false}: not.
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }
        if (str1 != null && str2 == null) {
            return false;
        }
        if (str1 == null && str2 != null) {
            return false;
        }
        return str1.equals(str2);
    }

    /**
     * Check whether the string is a number
     *
     * @param number The string to be checked.
     * @return Whether the specified string is a number. {@code true}: is, {@code false}: not.
     */
    public static boolean isNumber(String number) {
        if (number == null) {
            return false;
        }
        // No sign or exponent is accepted, so "-1" and "1e3" are not numbers.
        return number.matches("\\d+(\\.\\d+)?");
    }

    /**
     * Compare Version.
     * 1.26.108597 newvers
     * 1.25.108378 oldvers
     *
     * @param oldvers Old version string
     * @param newvers New version string
     * @return return true if there is a new version, otherwise the current version is the latest
     */
    public static boolean compare(String oldvers, String newvers) {

        if (isEmpty(oldvers) || isEmpty(newvers)) {
            return false;
        }

        if (oldvers.trim().equals(newvers.trim())) {
            return false;
        }

        String[] s1 = oldvers.split("\\.");
        String[] s2 = newvers.split("\\.");

        int length1 = s1.length;
        int length2 = s2.length;

        int length = length1 > length2 ? length2 : length1;

        for (int i = 0; i < length; ++i) {
            String substr1 = s1[i];
            String substr2 = s2[i];
            substr1 = substr1.trim();
            substr2 = substr2.trim();

            // A segment such as "2-beta", or an empty one from "1..2", makes the whole comparison
            // report no new version.
            if (!isNumber(substr1) || !isNumber(substr2)) {
                return false;
            }

            // Segments hold only digits here, because splitting on dots removed the fraction that
            // isNumber allows. A segment beyond int range throws NumberFormatException.
            int int1 = Integer.parseInt(substr1);
            int int2 = Integer.parseInt(substr2);

            if (int2 > int1) {
                return true;
            } else if (int2 < int1) {
                return false;
            }
        }
        // When the shared segments all match, the version with more segments counts as newer, so
        // "1.2" to "1.2.0" gives true while "1.2.0" to "1.2" gives false.
        return length1 < length2;
    }
}
