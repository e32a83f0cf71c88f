/*
 * Passes interstitial ad requests straight to AdNetwork. The companion gives the sidebar feed
 * address, read from a system property on every access and falling back to a fixed localhost URL
 * when it is unset.
 */
package com.dorridor.uzbekchineese.translator_utils

import android.app.Activity
import adnetwork.AdNetwork

/**
 * The address of the other apps feed, and the interstitial ads that the ad network shows.
 */
class AdHelper {

    /**
     * Adds no logic of its own: the activity, index and unit id reach AdNetwork.showInterstitial
     * unchanged.
     */
    fun showIntersitialAd(activity: Activity, adIndex: Int, adUnitId: String) {
        AdNetwork.showInterstitial(activity, adIndex, adUnitId)
    }

    companion object {
        /**
         * Read from the system property sidebar.json.url each time, so that it can point at a
         * server on this machine.
         */
        val SIDEBAR_JSON_URL: String
            get() = System.getProperty("sidebar.json.url", "http://localhost:8080/sidebar.json")
    }
}
