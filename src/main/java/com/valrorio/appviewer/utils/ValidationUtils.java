/*
 * Wraps Android's URLUtil URL check and the Patterns email pattern.
 */
package com.valrorio.appviewer.utils;

import android.util.Patterns;
import android.webkit.URLUtil;

import com.valrorio.meridian.internal.util.Strings;

/**
 * Miscellaneous utilities for validation purposes.
 */
public class ValidationUtils {

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * Null or empty input is rejected; otherwise the whole string must match.
     */
    public static boolean isValidEmail(String email) {
        if (!Strings.isNullOrEmpty(email))
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        else
            return false;
    }
}
