/*
 * Checks whether text is an email address with one pattern compiled once and shared; null is
 * simply not an email.
 */
package com.solrotra.sdk.library.utils;

import java.util.regex.Pattern;

/**
 * Input checks by regular expression.
 */
public final class RegexUtils {

    /** local part @ domain with at least one dot, e.g. name.last@mail.example.com */
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

    private RegexUtils() {
    }

    public static boolean isEmail(CharSequence input) {
        // matches needs the whole input to fit, so trailing text such as a space fails.
        return input != null && EMAIL.matcher(input).matches();
    }
}
