/*
 * Checks that DataPreferenceUtils writes persist across instances, since every call builds a fresh
 * DataPreferenceUtils on the Robolectric application. The boolean is read straight from the
 * data_preferences file because the class has no boolean getter. A key that was never saved must
 * return null.
 */
package com.dorridor.uzbekchineese.translator_utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataPreferenceUtilsTest {
    @Test
    fun savedValuesAreReadByANewInstanceAndAMissingKeyIsNull() {
        val application = RuntimeEnvironment.getApplication()
        DataPreferenceUtils(application).save("ad", "[]")
        DataPreferenceUtils(application).save("ads_visibility", true)

        assertEquals("[]", DataPreferenceUtils(application).getStringValue("ad"))
        assertTrue(application.getSharedPreferences("data_preferences", 0).getBoolean("ads_visibility", false))
        assertNull(DataPreferenceUtils(application).getStringValue("last_update_date"))
    }
}
