/*
 * Stand-in for Google Mobile Ads' AdMob adapter, an ad service that is not rebuilt here: it only
 * names the network whose extras an ad request carries.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
