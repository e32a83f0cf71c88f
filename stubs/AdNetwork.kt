// Stand-in for the ad network's SDK, which can't be had here: it shows no ad, and only logs the
// interstitial request that AdHelper hands it.
package adnetwork

import android.app.Activity
import android.util.Log

object AdNetwork {
    fun showInterstitial(activity: Activity, adIndex: Int, adUnitId: String) {
        Log.i("AdNetwork", "interstitial $adIndex '$adUnitId' on ${activity.javaClass.simpleName}")
    }
}
