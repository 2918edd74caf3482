/*
 * Supplies a widget collection holding a single item, which getViewAt fills with every visible row
 * at once, using a layout picked by the row count. getViewAt loads the widget's settings and
 * fetches events through Calendar. It walks the events from the configured offset and fills a
 * numbered set of view ids per row with a color bar, date, time, location and title, either as
 * separate columns or joined into one line. Each shown event also feeds Calendar.setNextUpdate and
 * gets click fill-in intents carrying its id. determineTextColor, renderText and countActiveItems
 * serve that loop, and getLoadingView styles the placeholder from the same settings.
 */
package se.selvinex.android.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import se.selvinex.android.calendar.data.models.CalendarEvent
import se.selvinex.android.calendar.data.models.Settings
import se.selvinex.android.calendar.data.repository.SettingsRepository
import se.selvinex.android.calendar.data.utils.Calendar

class WidgetFactory(private val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Read from the service intent, falling back to INVALID_APPWIDGET_ID; it keys
     * SettingsRepository and is appended to the click URIs.
     */
    private val appWidgetId: Int = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID
    )

    /**
     * Ignores position, since getCount reports a single item; settings and events are reloaded on
     * every call.
     */
    override fun getViewAt(position: Int): RemoteViews {
        Log.d(javaClass.simpleName, "getViewAt for app id $appWidgetId")

        val settings = SettingsRepository(context).get(appWidgetId)

        // An invalid pattern from settings makes ofPattern throw, so the ISO formatters are used
        // instead of failing the row.
        val dateformatter = try {
            DateTimeFormatter.ofPattern(settings.dateFormat)
        } catch (e: Exception) {
            DateTimeFormatter.ISO_DATE
        }

        val timeformatter = try {
            DateTimeFormatter.ofPattern(settings.timeFormat)
        } catch (e: Exception) {
            DateTimeFormatter.ISO_TIME
        }

        val events = Calendar.getEvents(context, settings)

        // In detailed view each row shows one field of the same event, so the row count is the
        // number of enabled fields; otherwise it is one row per event.
        val items = if (settings.detailedView) {
            countActiveItems(settings)
        } else {
            settings.showItems
        }

        // The layout name is the row count padded to two digits, e.g. 5 rows gives widget_item05.
        val views = RemoteViews(
            context.packageName,
            context.resources.getIdentifier(
                "widget_item${items.toString().padStart(2, '0')}",
                "layout",
                context.packageName
            )
        )

        // counter indexes events and skips hidden ones, while shown counts filled rows, so the two
        // diverge whenever an event is skipped.
        var counter = settings.offset
        var shown = 0
        // The begin of the event in the row above, for DisplayDateOnce.
        var previousBegin = 0L
        // Two-digit suffix of the current row's view ids, e.g. color01 and pos101, recomputed
        // after each shown row.
        var n = "01"

        // Fill-in for the root item carries only the widget id in its data URI, with no event id
        // extra.
        val fillInIntent = Intent()
        fillInIntent.action = Util.ACTION_WIDGET_CALENDAR
        fillInIntent.data = Uri.withAppendedPath(
            Uri.parse("${Util.URI_SCHEME}://widget/id/"),
            "$appWidgetId"
        )

        views.setOnClickFillInIntent(R.id.widget_item, fillInIntent)

        // Stops when events run out or all rows of the chosen layout are filled.
        while (counter < events.size && shown < items) {
            // Skipped events advance counter but not shown, so they take no row and never become
            // previousBegin.
            if ((settings.hideAllDay && events[counter].isAllDay) || (settings.hideMultiDay && events[counter].isMultiDay)) {
                counter++
                continue
            }

            // Five empty slots; each field is inserted at its order index, shifting later slots
            // right, and the single-line path joins them all.
            val itemLines: MutableList<String> = mutableListOf("", "", "", "", "")

            // Height of the title at the configured size and style, used as the height of the
            // color bar and spacer bitmaps so they line up with the text.
            val textHeight = Util.getTextHeight(
                context,
                events[counter].title,
                settings.fontSize.toFloat(),
                settings.textStyle
            )

            val rvId = context.resources.getIdentifier("color$n", "id", context.packageName)
            val rvId1 = context.resources.getIdentifier("pos1$n", "id", context.packageName)
            val rvId2 = context.resources.getIdentifier("pos2$n", "id", context.packageName)
            val rvId3 = context.resources.getIdentifier("pos3$n", "id", context.packageName)
            val rvId4 = context.resources.getIdentifier("pos4$n", "id", context.packageName)

            val spaceId1 = context.resources.getIdentifier("spacer1$n", "id", context.packageName)
            val spaceId2 = context.resources.getIdentifier("spacer2$n", "id", context.packageName)
            val spaceId3 = context.resources.getIdentifier("spacer3$n", "id", context.packageName)

            if (settings.showColor) {
                // The width covers both paddings and the bar, e.g. 2 + 4 + 2 gives an 8 px bitmap
                // with the bar drawn from x 2 to 6. createBitmap throws on width 0, hence the
                // guard.
                val colorSize = settings.paddingBeforeColor + settings.colorWidth + settings.paddingAfterColor

                if (colorSize > 0) {
                    val bitmap: Bitmap =
                        Bitmap.createBitmap(colorSize, textHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    val paint = Paint().apply {
                        // Rebuilding through Color.rgb drops the calendar color's alpha, so the
                        // bar is drawn opaque.
                        color = Color.rgb(
                            Color.red(events[counter].color),
                            Color.green(events[counter].color),
                            Color.blue(events[counter].color)
                        )
                    }

                    // The bottom edge lies past the bitmap height and is clipped, so the bar fills
                    // the full height.
                    canvas.drawRect(
                        settings.paddingBeforeColor.toFloat(),
                        0F,
                        (settings.paddingBeforeColor + settings.colorWidth).toFloat(),
                        (textHeight + 100).toFloat(),
                        paint
                    )

                    views.setImageViewBitmap(rvId, bitmap)
                }
            } else {
                views.setViewVisibility(rvId, View.GONE)
            }

            if (settings.dateOrder > 0) {
                // Precedence runs in four steps. First, the date is blank when displayDateOnce
                // matches the previous row's day, in list view after the first row only. Next,
                // active events under showMultiToday show Today or the current date. Then come the
                // Today/Tomorrow labels, and last the formatted start date.
                val text =
                    if (!settings.detailedView && settings.displayDateOnce && shown > 0 && Calendar.isSameDay(
                            previousBegin,
                            events[counter].begin
                        )
                    ) {
                        ""
                    } else if (settings.showMultiToday && events[counter].isActive) {
                        if (settings.showTodayTomorrow) {
                            context.resources.getString(R.string.today)
                        } else {
                            try {
                                LocalDateTime.now().format(dateformatter)
                            } catch (e: Exception) {
                                ""
                            }
                        }
                    } else if (settings.showTodayTomorrow && (events[counter].isToday || events[counter].isTomorrow)) {
                        if (events[counter].isToday) {
                            context.resources.getString(R.string.today)
                        } else {
                            context.resources.getString(R.string.tomorrow)
                        }
                    } else {
                        try {
                            LocalDateTime.ofInstant(
                                Instant.ofEpochMilli(events[counter].begin),
                                ZoneId.systemDefault()
                            ).format(dateformatter)
                        } catch (e: Exception) {
                            ""
                        }
                    }

                // In detailed view, a field is added at slot 1 only when its order equals the
                // current row number, so each row shows the field numbered for it.
                if (settings.detailedView) {
                    if (settings.dateOrder == shown + 1) {
                        itemLines.add(1, text)
                    }
                } else if (settings.columnLayout) {
                    // Column layout writes the field straight into view pos<order><row>, e.g.
                    // dateOrder 2 on row 1 targets pos201.
                    val rvIdDate = context.resources.getIdentifier(
                        "pos${settings.dateOrder}$n",
                        "id",
                        context.packageName
                    )
                    renderText(
                        views, rvIdDate, text,
                        determineTextColor(events[counter], settings),
                        settings.textStyle, settings.fontSize
                    )
                } else {
                    // This inserts rather than replaces, so later inserts at lower indexes shift
                    // the date right.
                    itemLines.add(settings.dateOrder, text)
                }
            }

            if (settings.timeOrder > 0) {
                // All-day events get no start time in list view, and an empty start also
                // suppresses the end time below.
                val text =
                    if (events[counter].isAllDay && !settings.detailedView) {
                        ""
                    } else {
                        try {
                            LocalDateTime.ofInstant(
                                Instant.ofEpochMilli(events[counter].begin),
                                ZoneId.systemDefault()
                            ).format(timeformatter)
                        } catch (e: Exception) {
                            ""
                        }
                    }

                // The end time is appended after a hyphen only when a start time was produced.
                val etext =
                    if (settings.showEndTime && text != "") {
                        try {
                            "-" + LocalDateTime.ofInstant(
                                Instant.ofEpochMilli(events[counter].end),
                                ZoneId.systemDefault()
                            ).format(timeformatter)
                        } catch (e: Exception) {
                            ""
                        }
                    } else {
                        ""
                    }

                if (settings.detailedView) {
                    if (settings.timeOrder == shown + 1) {
                        itemLines.add(1, "$text$etext")
                    }
                } else if (settings.columnLayout) {
                    val rvIdTime = context.resources.getIdentifier(
                        "pos${settings.timeOrder}$n",
                        "id",
                        context.packageName
                    )
                    renderText(
                        views, rvIdTime, "$text$etext",
                        determineTextColor(events[counter], settings),
                        settings.textStyle, settings.fontSize
                    )
                } else {
                    itemLines.add(settings.timeOrder, "$text$etext")
                }
            }

            // Location and title use the same three-way placement as date and time: the detailed
            // row, a column view, or a slot in the joined line.
            if (settings.locationOrder > 0) {
                if (settings.detailedView) {
                    if (settings.locationOrder == shown + 1) {
                        itemLines.add(1, events[counter].location)
                    }
                } else if (settings.columnLayout) {
                    val rvId = context.resources.getIdentifier(
                        "pos${settings.locationOrder}$n",
                        "id",
                        context.packageName
                    )
                    renderText(
                        views, rvId, events[counter].location,
                        determineTextColor(events[counter], settings),
                        settings.textStyle, settings.fontSize
                    )
                } else {
                    itemLines.add(settings.locationOrder, events[counter].location)
                }
            }

            if (settings.eventOrder > 0) {
                if (settings.detailedView) {
                    if (settings.eventOrder == shown + 1) {
                        itemLines.add(1, events[counter].title)
                    }
                } else if (settings.columnLayout) {
                    val rvId = context.resources.getIdentifier(
                        "pos${settings.eventOrder}$n",
                        "id",
                        context.packageName
                    )

                    renderText(
                        views, rvId, events[counter].title,
                        determineTextColor(events[counter], settings),
                        settings.textStyle, settings.fontSize
                    )
                } else {
                    itemLines.add(settings.eventOrder, events[counter].title)
                }
            }

            if (settings.columnLayout && !settings.detailedView) {
                // The count is one more than the active fields. With columns 3, the loop hides
                // pos4 and pos3, then breaks, leaving pos1 and pos2; with all four fields active,
                // columns is 5 and nothing is hidden.
                val columns = countActiveItems(settings) + 1

                if (columns <= 4) {
                    for (i in 4 downTo 2) {
                        when (i) {
                            2 -> views.setViewVisibility(rvId2, View.GONE)
                            3 -> views.setViewVisibility(rvId3, View.GONE)
                            4 -> views.setViewVisibility(rvId4, View.GONE)
                        }
                        if (i == columns) {
                            break
                        }
                    }
                }

                // A transparent bitmap of the padding width and text height goes into all three
                // spacer views to space the columns.
                if (settings.paddingBetweenItems > 0) {
                    val bitmap: Bitmap =
                        Bitmap.createBitmap(settings.paddingBetweenItems, textHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    val paint = Paint().apply {
                        color = Color.TRANSPARENT
                    }

                    canvas.drawRect(
                        0F,
                        0F,
                        settings.paddingBetweenItems.toFloat(),
                        textHeight.toFloat(),
                        paint
                    )

                    views.setImageViewBitmap(spaceId1, bitmap)
                    views.setImageViewBitmap(spaceId2, bitmap)
                    views.setImageViewBitmap(spaceId3, bitmap)
                }
            } else {
                // In right-to-left layouts the slot order is reversed before joining.
                if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    itemLines.reverse()
                }

                // Empty slots still add separator spaces; trim removes them only at the two ends.
                val text = itemLines.joinToString(" ").trim()

                // Single-line mode uses only pos1, so the other columns and all spacers are
                // hidden.
                views.setViewVisibility(rvId2, View.GONE)
                views.setViewVisibility(rvId3, View.GONE)
                views.setViewVisibility(rvId4, View.GONE)
                views.setViewVisibility(spaceId1, View.GONE)
                views.setViewVisibility(spaceId2, View.GONE)
                views.setViewVisibility(spaceId3, View.GONE)

                renderText(
                    views, rvId1, text,
                    determineTextColor(events[counter], settings),
                    settings.textStyle, settings.fontSize
                )
            }

            // Passes the event's end when removeOnEnd is set, else its begin, once for every shown
            // row.
            Calendar.setNextUpdate(
                context,
                if (settings.removeOnEnd) {
                    events[counter].end
                } else {
                    events[counter].begin
                }
            )

            // shown must advance before n is recomputed, so that n names the next row's views.
            shown++
            n = (shown + 1).toString().padStart(2, '0')
            previousBegin = events[counter].begin

            val clickIntent = Intent()
            clickIntent.action = Util.ACTION_WIDGET_CALENDAR
            // Post-increment: the extra gets the current event's id, then counter moves on to the
            // next event.
            clickIntent.putExtra(Util.EXTRA_CALENDAR_ID, events[counter++].id)
            clickIntent.data = Uri.withAppendedPath(
                Uri.parse("${Util.URI_SCHEME}://widget/id/"),
                "$appWidgetId"
            )

            // The same intent goes on the color bar, every column and every spacer, so a tap
            // anywhere on the row carries this event's id.
            views.setOnClickFillInIntent(rvId, clickIntent)
            views.setOnClickFillInIntent(rvId1, clickIntent)
            views.setOnClickFillInIntent(spaceId1, clickIntent)
            views.setOnClickFillInIntent(rvId2, clickIntent)
            views.setOnClickFillInIntent(spaceId2, clickIntent)
            views.setOnClickFillInIntent(rvId3, clickIntent)
            views.setOnClickFillInIntent(spaceId3, clickIntent)
            views.setOnClickFillInIntent(rvId4, clickIntent)

            // Undoes the advance above, so detailed view keeps the same event on every row, one
            // field per row.
            if (settings.detailedView) {
                counter--
            }
        }

        return views
    }

    override fun onCreate() {
    }

    override fun onDataSetChanged() {
    }

    override fun onDestroy() {
    }

    /**
     * Only the first match applies, in this order: active highlight, then today (or any active
     * event under showMultiToday), tomorrow, all-day, calendar color, and finally the plain text
     * color.
     */
    private fun determineTextColor(event: CalendarEvent, settings: Settings): Int {
        return if (settings.highlightActive && event.isActive) {
            settings.highlightActiveColor
        } else if ((settings.highlightToday && event.isToday) || (settings.showMultiToday && event.isActive)) {
            settings.highlightTodayColor
        } else if (settings.highlightTomorrow && event.isTomorrow) {
            settings.highlightTomorrowColor
        } else if (settings.highlightAllDay && event.isAllDay) {
            settings.highlightAllDayColor
        } else if (settings.textToCalendarColor) {
            event.color
        } else {
            settings.textColor
        }
    }

    /**
     * Applies the style as one span over the whole text, then sets the color, the size in sp and a
     * background color on the given view id.
     */
    private fun renderText(
        rv: RemoteViews,
        id: Int,
        text: String,
        color: Int,
        textStyle: Int,
        fontSize: Int
    ) {
        val s = SpannableString(text)
        s.setSpan(StyleSpan(textStyle), 0, text.length, 0)
        rv.apply {
            setTextViewText(id, s)
            setTextColor(id, color)
            setTextViewTextSize(
                id,
                TypedValue.COMPLEX_UNIT_SP,
                fontSize.toFloat()
            )
            setInt(id, "setBackgroundColor", 0xff0000)
        }
    }

    /**
     * Placeholder shown while the row is being built; it takes the widget's text color and size.
     */
    override fun getLoadingView(): RemoteViews {
        val settings = SettingsRepository(context).get(appWidgetId)

        val views = RemoteViews(context.packageName, R.layout.widget_loading)
        views.setTextColor(R.id.loading, settings.textColor)
        views.setTextViewTextSize(
            R.id.loading,
            TypedValue.COMPLEX_UNIT_SP,
            settings.fontSize.toFloat()
        )

        // RemoteViews.setColorStateList exists only from API 31 (S), so older devices keep the
        // progress bar's default tint.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            views.setColorStateList(
                R.id.progress,
                "setProgressTintList",
                android.content.res.ColorStateList.valueOf(settings.textColor)
            )
            views.setColorStateList(
                R.id.progress,
                "setBackgroundTintList",
                android.content.res.ColorStateList.valueOf(settings.textColor)
            )
            views.setColorStateList(
                R.id.progress,
                "setIndeterminateTintList",
                android.content.res.ColorStateList.valueOf(settings.textColor)
            )
        }

        return views
    }

    /**
     * A single item, because getViewAt renders every event row into it.
     */
    override fun getCount(): Int {
        return 1
    }

    override fun getViewTypeCount(): Int {
        return 3
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Ids are stable because getItemId returns the position and only position 0 exists.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Counts fields whose order is above 0, giving 0 to 4; e.g. date and title enabled gives 2.
     */
    private fun countActiveItems(settings: Settings): Int {
        var items = if (settings.dateOrder > 0) {
            1
        } else {
            0
        }

        if (settings.timeOrder > 0) {
            items++
        }
        if (settings.locationOrder > 0) {
            items++
        }
        if (settings.eventOrder > 0) {
            items++
        }

        return items
    }
}
