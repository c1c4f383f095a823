/*
 * Keeps two static values that screens share across the process, the top-up prefix and the chosen
 * country, and looks up the user's country from telephony with a locale fallback. The country
 * stays null until SetDetectedContry is called.
 */
package com.pellalix.payphonecardeasy;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Keeps the chosen country and the prefix of the top-up code, and detects the user's country.
 */
public class DetectManager {
    // Prefix of the top-up code, for example "*100*". The PIN and "#" follow it.
    public static String CodeSendCall;

    private static String DetectedContry;

    public static void SetDetectedContry(String country) {
        DetectedContry = country;
    }

    public static String GetDetectedContry() {
        return DetectedContry;
    }

    /**
     * Returns the lower-case two-letter country of the SIM, else of the network, else of the
     * default locale.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getSimCountryIso();
        // A null or non-two-letter SIM value, as with no SIM, falls through to the network code,
        // then to the locale, whose country may be empty.
        if (country == null || country.length() != 2) {
            country = tm.getNetworkCountryIso();
        }
        if (country == null || country.length() != 2) {
            country = Locale.getDefault().getCountry();
        }
        return country.toLowerCase(Locale.US);
    }
}
