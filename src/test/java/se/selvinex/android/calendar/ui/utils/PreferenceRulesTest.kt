/*
 * Tests the Preference helper's pure rules: how setValue parses and bounds text for ShowItems and
 * Offset, and how toSnakeCase turns keys into resource names.
 */
package se.selvinex.android.calendar.ui.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.selvinex.android.calendar.data.models.Settings

@RunWith(RobolectricTestRunner::class)
class PreferenceRulesTest {
    @Test
    fun showItemsOutsideOneTo99AndBadNumbersFallBack() {
        val settings = Settings(1)
        // ShowItems accepts 1 to 99. 0, 100 and the non-number 7a all fall back to 3.
        assertEquals(
            listOf(3, 1, 99, 3, 3),
            listOf("0", "1", "99", "100", "7a").map { Preference.setValue(settings, "ShowItems", it).showItems }
        )
        // Offset gives 0 for empty text and for 99999999999, which exceeds Int's 2147483647. 12 is
        // kept.
        assertEquals(
            listOf(0, 0, 12),
            listOf("", "99999999999", "12").map { Preference.setValue(settings, "Offset", it).offset }
        )
    }

    @Test
    fun toSnakeCaseGivesTheStringNamesTheScreensLookUp() {
        // A capital or a digit starts a new lowercase part joined by an underscore, so IconLabelX1
        // becomes icon_label_x_1. An all-lowercase key stays as it is.
        assertEquals(
            listOf("icon_label_x_1", "next_update", "highlight_all_day_color", "export"),
            listOf("IconLabelX1", "NextUpdate", "HighlightAllDayColor", "export").map { Preference.toSnakeCase(it) }
        )
    }
}
