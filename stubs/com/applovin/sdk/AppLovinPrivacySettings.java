/*
 * Stand-in for the AppLovin SDK's privacy settings, an ad service that is not rebuilt here: it
 * only keeps the consent flag the app sets.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

}
