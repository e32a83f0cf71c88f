/*
 * Robolectric tests for the OtherAppsActivity screen. Each test either points the feed address at
 * a local HTTP server or cuts the network, then opens the activity. It polls the main looper until
 * the recycler gets an adapter and lays the grid out to read the tiles. The tests check the daily
 * fetch and that no fetch is made when the stored list is dated today or the device is offline.
 * They also check that a bad feed keeps the stored list, that the back arrow works, and that a
 * tile asks for confirmation before opening its link. The tests share the data_preferences file,
 * the requests counter and the sidebar.json.url property, and stopServer resets the server and the
 * property after each test.
 */
package com.dorridor.uzbekchineese.translator_activities

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.dorridor.uzbekchineese.R
import com.dorridor.uzbekchineese.translator_model.AdMenu
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OtherAppsActivityTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * This is the same file name DataPreferenceUtils uses, so tests can seed and inspect what the
     * screen stores; mode 0 is MODE_PRIVATE.
     */
    private val preferences = application.getSharedPreferences("data_preferences", 0)
    /**
     * This uses the same yyyyMMdd form the tests expect the screen to store as last_update_date,
     * for example 20240101.
     */
    private val today = SimpleDateFormat("yyyyMMdd").format(Date())
    private lateinit var server: HttpServer
    /**
     * It is volatile because the server handler increments it on the server's thread while the
     * test reads it on its own thread.
     */
    @Volatile
    private var requests = 0

    /** Points AdHelper.SIDEBAR_JSON_URL at a server on this machine that answers with body. */
    private fun serve(body: String) {
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/sidebar.json") { exchange ->
            requests++
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The property is set after start so that the bound port goes into the URL that
        // AdHelper.SIDEBAR_JSON_URL reads on its next access.
        System.setProperty("sidebar.json.url", "http://127.0.0.1:${server.address.port}/sidebar.json")
    }

    @After
    fun stopServer() {
        // Tests that only go offline never call serve, so the isInitialized check skips stop for
        // them; clearing the property brings back the localhost default.
        if (::server.isInitialized) server.stop(0)
        System.clearProperty("sidebar.json.url")
    }

    private fun goOffline() {
        // With no active network, the tests expect the screen to skip the fetch and fall back to
        // what is stored.
        shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    /** Opens the screen and waits until its list is loaded. */
    private fun open(): OtherAppsActivity {
        val activity = Robolectric.buildActivity(OtherAppsActivity::class.java).setup().get()
        // The list may arrive from another thread, so each try idles the main looper to run posted
        // work and then sleeps 25 ms. After 200 tries, about 5 seconds, the helper fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.otherAppsRecycler.adapter != null) return activity
            Thread.sleep(25)
        }
        throw AssertionError("the list never loaded")
    }

    /** The tiles as the grid lays them out. */
    private fun tiles(activity: OtherAppsActivity): List<View> {
        val recycler = activity.otherAppsRecycler
        // The recycler is measured and laid out at 1080 by 1080 pixels so that it creates child
        // views for its tiles, which are then read in adapter order.
        recycler.measure(EXACTLY, EXACTLY)
        recycler.layout(0, 0, 1080, 1080)
        return (0..<recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** Opens the screen offline and shows app as its only tile. */
    private fun tileOf(app: AdMenu): View {
        goOffline()
        val activity = open()
        // This replaces the adapter the screen built with one holding just app, so the tile under
        // test is the only child and single() succeeds.
        activity.otherAppsRecycler.adapter = AdapterAd(activity, listOf(app))
        return tiles(activity).single()
    }

    private fun titles(activity: OtherAppsActivity) =
        tiles(activity).map { it.findViewById<TextView>(R.id.app_title).text.toString() }

    @Test
    fun opensScreenAsksForAdAndFetchesTheDailyList() {
        serve(FEED)
        val activity = open()

        assertNotNull(activity.findViewById<ImageView>(R.id.goback))
        // The stub AdNetwork logs this exact text, so the screen must ask once, on open, for
        // interstitial 0 with an empty unit id.
        assertEquals("interstitial 0 '' on OtherAppsActivity", ShadowLog.getLogsForTag("AdNetwork").single().msg)
        assertEquals(1, requests)
        assertEquals(3, (activity.otherAppsRecycler.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Translator", "Dictionary"), titles(activity))
        // Only the ads array is stored under the key ad, not the whole feed, and the visibility
        // flag and today's date are saved with it.
        assertEquals(JSONObject(FEED).getJSONArray("ads").toString(), preferences.getString("ad", null))
        assertTrue(preferences.getBoolean("ads_visibility", false))
        assertEquals(today, preferences.getString("last_update_date", null))
    }

    @Test
    fun backArrowFinishesTheScreen() {
        goOffline()
        val activity = open()

        activity.findViewById<ImageView>(R.id.goback).performClick()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsTheStoredListWhenFetchedTodayOrOffline() {
        serve(FEED)
        // commit writes synchronously, so the seeded values are in place before open() reads them.
        preferences.edit().putString("ad", STORED).putString("last_update_date", today).commit()
        assertEquals(listOf("Stored"), titles(open()))
        assertEquals(0, requests)

        // An old date would call for a fetch, but while offline the stored list is still shown.
        preferences.edit().putString("last_update_date", "20000101").commit()
        goOffline()
        assertEquals(listOf("Stored"), titles(open()))

        // Stored text that is not valid JSON yields an empty grid, and across all three opens the
        // server got no request.
        preferences.edit().putString("ad", "not json").commit()
        assertEquals(emptyList<String>(), titles(open()))
        assertEquals(0, requests)
    }

    @Test
    fun failedFetchShowsAndKeepsTheStoredList() {
        // A feed with no ads array counts as a failed fetch: the request is made, yet neither ad
        // nor last_update_date is overwritten.
        serve("""{"ads_visibility": true}""")
        preferences.edit().putString("ad", STORED).putString("last_update_date", "20000101").commit()

        assertEquals(listOf("Stored"), titles(open()))
        assertEquals(1, requests)
        assertEquals(STORED, preferences.getString("ad", null))
        assertEquals("20000101", preferences.getString("last_update_date", null))
    }

    @Test
    fun tileShowsItsNameAndItsBundledIconWithoutImageUrl() {
        // This AdMenu constructor takes a bundled drawable id, and the tile's image is created
        // from that resource rather than loaded from a URL.
        val tile = tileOf(AdMenu(android.R.drawable.star_on, "Dictionary", "market://details?id=b"))

        assertEquals("Dictionary", tile.findViewById<TextView>(R.id.app_title).text.toString())
        val image = tile.findViewById<ImageView>(R.id.app_image)
        assertEquals(android.R.drawable.star_on, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun tappingATileAsksBeforeOpeningItsLink() {
        val image = tileOf(AdMenu("Dictionary", "market://details?id=b", "")).findViewById<ImageView>(R.id.app_image)

        image.performClick()
        val refused = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you want to get this app in Google play?", shadowOf(refused).message)
        // The negative button dismisses the dialog and starts no activity.
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(refused.isShowing)
        assertNull(shadowOf(application).nextStartedActivity)

        image.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("market://details?id=b"), started.data)
        // NEW_TASK is checked by masking because other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        // From here Robolectric throws ActivityNotFoundException for an intent that no activity
        // resolves. So this part passes only if the screen, given an empty link, starts nothing or
        // absorbs that error.
        shadowOf(application).checkActivities(true)
        tileOf(AdMenu("Dictionary", "", "")).findViewById<ImageView>(R.id.app_image).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(application).nextStartedActivity)
    }

    companion object {
        /**
         * This spec is used for both width and height: exactly 1080 pixels, matching the layout
         * box in tiles().
         */
        val EXACTLY = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        const val STORED = """[{"app_name":"Stored","image_url":"","app_link":"market://details?id=c"}]"""
        /**
         * The first icon URL points at port 1, where nothing is served, so its image cannot load,
         * while the titles still show.
         */
        const val FEED = """{"ads_visibility": true, "ads": [
            {"app_name": "Translator", "image_url": "http://127.0.0.1:1/icon.png", "app_link": "market://details?id=a"},
            {"app_name": "Dictionary", "image_url": "", "app_link": "market://details?id=b"}]}"""
    }
}
