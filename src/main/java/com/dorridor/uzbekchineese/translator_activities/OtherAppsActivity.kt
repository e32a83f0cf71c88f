/*
 * Shows a screen of other apps, loaded on an IO coroutine from cached preferences or from the
 * sidebar JSON URL. The network is contacted only when a network is active and the stored
 * "last_update_date" (a yyyyMMdd string) is empty or differs from today. A successful download
 * stores the "ads" array, the "ads_visibility" flag and today's date. If the download fails, the
 * stored list is used, and if that is missing or malformed, an empty list is used. The result is
 * passed to AdapterAd in a three-column grid on the main thread.
 */
package com.dorridor.uzbekchineese.translator_activities

import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorridor.uzbekchineese.R
import com.dorridor.uzbekchineese.translator_model.AdMenu
import com.dorridor.uzbekchineese.translator_utils.AdHelper
import com.dorridor.uzbekchineese.translator_utils.DataPreferenceUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OtherAppsActivity : AppCompatActivity() {
    private val adHelper = AdHelper()
    lateinit var otherAppsRecycler: RecyclerView
    lateinit var adAdapter: AdapterAd
    private lateinit var dataPreferenceUtils: DataPreferenceUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_apps)
        val goBack = findViewById<ImageView>(R.id.goback)
        adHelper.showIntersitialAd(this, 0, "")
        goBack.setOnClickListener { finish() }
        // Must be set before fetchOtherAppData, because the coroutine reads and writes preferences
        // through it.
        dataPreferenceUtils = DataPreferenceUtils(this)
        otherAppsRecycler = findViewById(R.id.other_apps_recycler)

        Log.d("DevTag", AdHelper.SIDEBAR_JSON_URL)
        fetchOtherAppData()
    }




    private fun fetchOtherAppData() {
        lifecycleScope.launch(Dispatchers.IO) {
            // The server is queried at most once a day; otherwise the cached list is used
            var data: List<AdMenu>
            val lastUpdateDate = dataPreferenceUtils.getStringValue("last_update_date") ?: ""

            val currentDate = getCurrentDate()
            // && binds tighter than ||, so the cache is used when offline, or when a date is
            // stored and equals today; with an empty stored date and an active network, the
            // download branch runs.
            if (!isNetworkAvailable() || lastUpdateDate.isNotEmpty() && currentDate == lastUpdateDate) {
                val jsonString = dataPreferenceUtils.getStringValue("ad")
                if (jsonString != null) {
                    try {
                        data = getAdListFromJSON(jsonString)
                    } catch (e: JSONException) {
                        // Malformed cached JSON yields an empty list rather than failing the
                        // coroutine.
                        data = getOtherApps()
                        e.printStackTrace()
                    }
                } else {
                    data = getOtherApps()
                }
            } else {
                // Declared outside the try so the finally block can close it whichever way the try
                // ends.
                var bufferedReader: BufferedReader? = null
                try {
                    val url = URL(AdHelper.SIDEBAR_JSON_URL)
                    val connection = url.openConnection()
                    bufferedReader = BufferedReader(InputStreamReader(connection.getInputStream()))
                    // Lines are joined without separators, which is harmless for JSON because
                    // newlines are only whitespace there.
                    val buffer = StringBuffer()
                    var line = bufferedReader.readLine()
                    while (line != null) {
                        buffer.append(line)
                        line = bufferedReader.readLine()
                    }
                    val jsonFull = buffer.toString()
                    Log.d("DevTag", jsonFull)
                    val dataObject = JSONObject(jsonFull)
                    // If "ads" is absent, this assignment throws; the catch below then shows the
                    // stored list and leaves the cache and date untouched.
                    val jsonArray: JSONArray = dataObject.optJSONArray("ads")

                    // optBoolean gives false when the key is missing, so a response without the
                    // flag stores false.
                    val visibility = dataObject.optBoolean("ads_visibility")
                    dataPreferenceUtils.save("ads_visibility", visibility)
                    dataPreferenceUtils.save("ad", jsonArray.toString())

                    // The date is saved only after the array has been saved, so a later launch on
                    // the same day reads a complete cache.
                    dataPreferenceUtils.save("last_update_date", getCurrentDate())
                    data = getAdListFromJSON(jsonArray.toString())
                } catch (e: Exception) {
                    Log.e("App", "yourDataTask", e)
                    data = try {
                        // Missing cached data becomes "[]", which parses to an empty list; only
                        // malformed data reaches getOtherApps.
                        getAdListFromJSON(dataPreferenceUtils.getStringValue("ad") ?: "[]")
                    } catch (e: JSONException) {
                        getOtherApps()
                    }
                } finally {
                    try {
                        bufferedReader?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            // Show the loaded apps on the main thread
            withContext(Dispatchers.Main) {
                // The views are touched only here on Dispatchers.Main; lifecycleScope cancels the
                // whole job if the activity is destroyed first.
                otherAppsRecycler.layoutManager = GridLayoutManager(this@OtherAppsActivity, 3)
                adAdapter = AdapterAd(this@OtherAppsActivity, data)
                otherAppsRecycler.adapter = adAdapter
            }
        }
    }

    @Throws(JSONException::class)
    private fun getAdListFromJSON(response: String): ArrayList<AdMenu> {
        // Throws JSONException unless the text is a JSON array. The optString calls give "" for
        // missing keys, so an entry without "image_url" shows its local icon in AdapterAd.
        val adArray = JSONArray(response)
        val adList = ArrayList<AdMenu>()
        for (i in 0..<adArray.length()) {
            val adObject = adArray.getJSONObject(i)
            val adTitle = adObject.optString("app_name")
            val adImageURL = adObject.optString("image_url")
            val adLink = adObject.optString("app_link")
            adList.add(AdMenu(adTitle, adLink, adImageURL))
        }
        return adList
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A non-null active network only means some connection exists, not that the server is
        // reachable; an unreachable server leads to the catch branch and the stored list.
        return connectivityManager.activeNetworkInfo != null
    }

    private fun getCurrentDate(): String {
        // Formats in the device's default time zone, so the daily refresh happens after local
        // midnight.
        val dateFormat: DateFormat = SimpleDateFormat("yyyyMMdd")
        return dateFormat.format(Date())
    }

    /**
     * Final fallback: a fresh empty list, so the grid shows no items instead of failing.
     */
    private fun getOtherApps(): ArrayList<AdMenu> {
        return ArrayList<AdMenu>()
    }
}
