// Stand-in for com.blankj.utilcode.util.RegexUtils (AndroidUtilCode): the member this app calls.
package com.blankj.utilcode.util;

public final class RegexUtils {

    private RegexUtils() {
    }

    /** Letters and digits only, with at least one of each; callers check the length. */
    public static boolean iSPassWord2(String input) {
        return input != null && input.matches("(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]+");
    }
}
