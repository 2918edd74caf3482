/*
 * Helpers that connect preference screens to the Settings model. getPreferenceList flattens a
 * preference tree into its leaf entries, toSnakeCase turns a PascalCase key into snake_case, and
 * setValue and getValue map a key name to one Settings field. setValue writes into the Settings
 * object it is given and returns that same object, converting numeric text through stringToInt;
 * getValue reads the field back. Both match keys exactly, case included. A key that neither knows
 * leaves the settings unchanged, or reads back as an empty string.
 */
package se.selvinex.android.calendar.ui.utils

import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen

import java.util.ArrayList

import se.selvinex.android.calendar.data.models.Settings

/**
 * A stateless singleton, so any fragment can call these helpers without an instance.
 */
object Preference
{
    // Walks the tree depth first and appends each leaf to the list passed in. Categories and
    // screens are descended into but never added themselves. For example, a screen holding a
    // category with A and B, followed by C, yields [A, B, C].
    fun getPreferenceList(p: androidx.preference.Preference, list: ArrayList<androidx.preference.Preference>): ArrayList<androidx.preference.Preference> 
    {
        if(p !is PreferenceCategory && p !is PreferenceScreen)
        {
            list.add(p)
        }
        else
        {
            // As a side effect of the walk, groups also lose their reserved icon space.
            p.isIconSpaceReserved = false
            // The cast cannot fail here, because both PreferenceCategory and PreferenceScreen are
            // PreferenceGroup subclasses.
            val pGroup = p as PreferenceGroup
            // An empty group has a count of 0, so it adds nothing to the list.
            var pCount = pGroup.preferenceCount
            var i = 0;

            while(i < pCount)
            {
                // The recursive call fills the shared list, so its return value is not needed
                // here.
                getPreferenceList(pGroup.getPreference(i), list)
                i++
            }
        }

        // The same list object comes back, so a caller can pass a fresh ArrayList and use the
        // result directly.
        return list
    }
    
    // Change a string such as "CamelCase" into "camel_case".
    fun toSnakeCase(str: String): String
    {
        var result = StringBuilder()

        // The range 0..<length covers every index, and an empty string gives an empty result.
        for(i in 0..<str.length)
        {
            val c = str[i]
            
            // Digits count as word starts too, so each digit gets its own underscore:
            // "IconLabelColor1" gives "icon_label_color_1" and "X12" gives "x_1_2".
            if(c.isUpperCase() || c.isDigit())
            {
                // There is no underscore at index 0, so "ShowMenu" becomes "show_menu", not
                // "_show_menu". Consecutive capitals are split one by one, so "ABC" gives "a_b_c".
                if(i == 0) result.append(c.lowercaseChar())
                else       result.append("_" + c.lowercaseChar())
            }
            else
            {
                // Lowercase letters and other characters, such as '_' or '-', pass through
                // unchanged.
                result.append(c)
            }
        }
        
        return result.toString()
    }

    // Parses text to Int, with 0 as the fallback. "" gives 0, as does any text that toInt rejects,
    // such as "abc", " 5" or a number beyond the Int range. "-3" gives -3.
    private fun stringToInt(value: String): Int
    {
        return if(value == "") 0 else try { value.toInt() } catch (e: Exception) { 0 }
    }

    // Writes value into the Settings field named by key and returns the same object, mutated. The
    // type value must have depends on the key. Colors, the order keys and IconColor must already
    // be Int, formats and the ignored-calendar list must be String, and flags must be Boolean. The
    // remaining numeric fields arrive as text and pass through stringToInt. A value of any other
    // type makes its cast throw ClassCastException.
    fun setValue(settings: Settings, key: String, value: Any): Settings
    {
        // Keys are matched exactly, case included; an unknown key falls to the empty else branch,
        // and the settings come back unchanged.
        when(key)
        {
            "EventOrder" -> settings.eventOrder = value as Int
            "ShowItems" -> settings.showItems = stringToInt(value as String).let {
                // ShowItems outside 1..99 falls back to 3: "12" stays 12, while "0", "150" and
                // "abc" (parsed as 0) all become 3.
                if(it < 1 || it > 99) 3 else it
            }
            "TimeFormat" -> settings.timeFormat = value as String
            "DateFormat" -> settings.dateFormat = value as String
            "DateOrder" -> settings.dateOrder = value as Int
            "TimeOrder" -> settings.timeOrder = value as Int
            "LocationOrder" -> settings.locationOrder = value as Int
            "Offset" -> settings.offset = stringToInt(value as String)
            "Span" -> settings.span = stringToInt(value as String)
            
            "TextColor" -> settings.textColor = value as Int
            "HighlightTodayColor" -> settings.highlightTodayColor = value as Int
            "HighlightTomorrowColor" -> settings.highlightTomorrowColor = value as Int
            "HighlightActiveColor" -> settings.highlightActiveColor = value as Int
            "HighlightAllDayColor" -> settings.highlightAllDayColor = value as Int
            "BackgroundColor" -> settings.backgroundColor = value as Int
            
            "IconLabelColor1" -> settings.iconLabelColor1 = value as Int
            "IconLabelColor2" -> settings.iconLabelColor2 = value as Int
            "IconLabelColor3" -> settings.iconLabelColor3 = value as Int
            
            "PaddingTop" -> settings.paddingTop = stringToInt(value as String)
            "PaddingBottom" -> settings.paddingBottom = stringToInt(value as String)
            "PaddingLeft" -> settings.paddingLeft = stringToInt(value as String)
            "PaddingRight" -> settings.paddingRight = stringToInt(value as String)
            "IconPadding" -> settings.iconPadding = stringToInt(value as String)
            "ColorWidth" -> settings.colorWidth = stringToInt(value as String)
            
            "PaddingBeforeColor" -> settings.paddingBeforeColor = stringToInt(value as String)
            "PaddingAfterColor" -> settings.paddingAfterColor = stringToInt(value as String)
            "PaddingBetweenItems" -> settings.paddingBetweenItems = stringToInt(value as String)
            
            "TextStyle" -> settings.textStyle = stringToInt(value as String)
            "FontSize" -> settings.fontSize = stringToInt(value as String)
            "IconPosition" -> settings.iconPosition = stringToInt(value as String)
            "IconLabelSize1" -> settings.iconLabelSize1 = stringToInt(value as String)
            "IconLabelSize2" -> settings.iconLabelSize2 = stringToInt(value as String)
            "IconLabelSize3" -> settings.iconLabelSize3 = stringToInt(value as String)
            "IconLabelX1" -> settings.iconLabelX1 = stringToInt(value as String)
            "IconLabelX2" -> settings.iconLabelX2 = stringToInt(value as String)
            "IconLabelX3" -> settings.iconLabelX3 = stringToInt(value as String)
            "IconLabelY1" -> settings.iconLabelY1 = stringToInt(value as String)
            "IconLabelY2" -> settings.iconLabelY2 = stringToInt(value as String)
            "IconLabelY3" -> settings.iconLabelY3 = stringToInt(value as String)
            "IconLabelFormat1" -> settings.iconLabelFormat1 = value as String
            "IconLabelFormat2" -> settings.iconLabelFormat2 = value as String
            "IconLabelFormat3" -> settings.iconLabelFormat3 = value as String
            "IconColor" -> settings.iconColor = value as Int
            
            "ShowMultiToday" -> settings.showMultiToday = value as Boolean
            "ShowEndTime" -> settings.showEndTime = value as Boolean
            "HideAllDay" -> settings.hideAllDay = value as Boolean
            "HideMultiDay" -> settings.hideMultiDay = value as Boolean
            "ShowMenu" -> settings.showMenu = value as Boolean
            "DetailedView" -> settings.detailedView = value as Boolean
            "AdjustTimeZone" -> settings.adjustTimeZone = value as Boolean
            "HighlightAllDay" -> settings.highlightAllDay = value as Boolean
            "HighlightToday" -> settings.highlightToday = value as Boolean
            "HighlightTomorrow" -> settings.highlightTomorrow = value as Boolean
            "HighlightActive" -> settings.highlightActive = value as Boolean
            "RemoveOnEnd" -> settings.removeOnEnd = value as Boolean
            "GoEvent" -> settings.goEvent = value as Boolean
            "DisplayDateOnce" -> settings.displayDateOnce = value as Boolean
            "NoPriorityAllDay" -> settings.noPriorityAllDay = value as Boolean
            "ShowTodayTomorrow" -> settings.showTodayTomorrow = value as Boolean
            "ShowColor" -> settings.showColor = value as Boolean
            "TextToCalendarColor" -> settings.textToCalendarColor = value as Boolean
            "ColumnLayout" -> settings.columnLayout = value as Boolean
            
            "IgnoreTheseCalendars" -> settings.ignoreTheseCalendars = value as String
            
            else -> {}
        }
        
        // Returning the argument lets callers write settings = setValue(settings, ...), as the
        // calendar checkbox listener does.
        return settings
    }
    
    // Reads the field named by key, using the same key names as setValue. Fields that setValue
    // parses from text come back as Int, not String. So after writing "5" to "Offset", this
    // returns the Int 5, and a caller must turn that result back into text before passing it to
    // setValue again.
    fun getValue(settings: Settings, key: String): Any
    {
        // Any key not listed returns an empty string instead of throwing, so an unknown or
        // misspelled key reads the same as an empty text field.
        when(key)
        {
            "EventOrder" -> return settings.eventOrder
            "ShowItems" -> return settings.showItems
            "TimeFormat" -> return settings.timeFormat
            "DateFormat" -> return settings.dateFormat
            "DateOrder" -> return settings.dateOrder
            "TimeOrder" -> return settings.timeOrder
            "LocationOrder" -> return settings.locationOrder
            "Offset" -> return settings.offset
            "Span" -> return settings.span
            
            "TextColor" -> return settings.textColor
            "HighlightTodayColor" -> return settings.highlightTodayColor
            "HighlightTomorrowColor" -> return settings.highlightTomorrowColor
            "HighlightActiveColor" -> return settings.highlightActiveColor
            "HighlightAllDayColor" -> return settings.highlightAllDayColor
            "BackgroundColor" -> return settings.backgroundColor
            
            "IconLabelColor1" -> return settings.iconLabelColor1
            "IconLabelColor2" -> return settings.iconLabelColor2
            "IconLabelColor3" -> return settings.iconLabelColor3
            
            "PaddingTop" -> return settings.paddingTop
            "PaddingBottom" -> return settings.paddingBottom
            "PaddingLeft" -> return settings.paddingLeft
            "PaddingRight" -> return settings.paddingRight
            "IconPadding" -> return settings.iconPadding
            "ColorWidth" -> return settings.colorWidth
            
            "PaddingBeforeColor" -> return settings.paddingBeforeColor
            "PaddingAfterColor" -> return settings.paddingAfterColor
            "PaddingBetweenItems" -> return settings.paddingBetweenItems
            
            "TextStyle" -> return settings.textStyle
            "FontSize" -> return settings.fontSize
            "IconPosition" -> return settings.iconPosition
            "IconLabelSize1" -> return settings.iconLabelSize1
            "IconLabelSize2" -> return settings.iconLabelSize2
            "IconLabelSize3" -> return settings.iconLabelSize3
            "IconLabelX1" -> return settings.iconLabelX1
            "IconLabelX2" -> return settings.iconLabelX2
            "IconLabelX3" -> return settings.iconLabelX3
            "IconLabelY1" -> return settings.iconLabelY1
            "IconLabelY2" -> return settings.iconLabelY2
            "IconLabelY3" -> return settings.iconLabelY3
            "IconLabelFormat1" -> return settings.iconLabelFormat1
            "IconLabelFormat2" -> return settings.iconLabelFormat2
            "IconLabelFormat3" -> return settings.iconLabelFormat3
            "IconColor" -> return settings.iconColor
            
            "ShowMultiToday" -> return settings.showMultiToday
            "ShowEndTime" -> return settings.showEndTime
            "HideAllDay" -> return settings.hideAllDay
            "HideMultiDay" -> return settings.hideMultiDay
            "ShowMenu" -> return settings.showMenu
            "DetailedView" -> return settings.detailedView
            "AdjustTimeZone" -> return settings.adjustTimeZone
            "HighlightAllDay" -> return settings.highlightAllDay
            "HighlightToday" -> return settings.highlightToday
            "HighlightTomorrow" -> return settings.highlightTomorrow
            "HighlightActive" -> return settings.highlightActive
            "RemoveOnEnd" -> return settings.removeOnEnd
            "GoEvent" -> return settings.goEvent
            "DisplayDateOnce" -> return settings.displayDateOnce
            "NoPriorityAllDay" -> return settings.noPriorityAllDay
            "ShowTodayTomorrow" -> return settings.showTodayTomorrow
            "ShowColor" -> return settings.showColor
            "TextToCalendarColor" -> return settings.textToCalendarColor
            "ColumnLayout" -> return settings.columnLayout
            
            "IgnoreTheseCalendars" -> return settings.ignoreTheseCalendars

            else -> return ""
        }
    }
}
