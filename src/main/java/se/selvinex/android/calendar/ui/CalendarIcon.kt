/*
 * Draws the widget's calendar icon as a bitmap 72 density-independent units square, scaled by
 * screen density. A band filled with settings.iconColor is painted first, the blank_icon drawable
 * is drawn over it from the top-left corner, and then up to three text labels are drawn from the
 * current local date and time, each using its own user-supplied DateTimeFormatter pattern.
 */
package se.selvinex.android.calendar.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import se.selvinex.android.calendar.R
import se.selvinex.android.calendar.data.models.Settings

class CalendarIcon {
    companion object {
        fun renderIcon(context: Context, settings: Settings): Bitmap {
            val scaleFactor = context.resources.displayMetrics.density
            // E.g. density 2.0 gives a 144-pixel square, and the band drawn next spans pixels
            // 14,18 to 130,58.
            val imageSize = (72 * scaleFactor).toInt()
            val overlay = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(overlay)

            val paint = Paint()
            paint.color = settings.iconColor
            canvas.drawRect(7 * scaleFactor, 9 * scaleFactor, 65 * scaleFactor, 29 * scaleFactor, paint)
            paint.colorFilter = null
            // The drawable is drawn at its decoded pixel size, not stretched to imageSize.
            canvas.drawBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.blank_icon), 0f, 0f, paint)
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.isAntiAlias = true
            // With center alignment each label's X coordinate is its horizontal center and Y is
            // its text baseline.
            paint.textAlign = Paint.Align.CENTER

            // An empty pattern turns the label off; an invalid pattern, or a field the formatter
            // cannot supply, throws and is caught, so only that label is skipped and the others
            // are still drawn.
            if (settings.iconLabelFormat1 != "")
                try {
                    paint.color = settings.iconLabelColor1
                    paint.textSize = settings.iconLabelSize1 * scaleFactor
                    val text = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern(settings.iconLabelFormat1))
                        .uppercase()
                    canvas.drawText(text, settings.iconLabelX1 * scaleFactor, settings.iconLabelY1 * scaleFactor, paint)
                } catch (e: java.lang.Exception) {
                    // bad pattern for formatter
                }
            if (settings.iconLabelFormat2 != "")
                try {
                    paint.color = settings.iconLabelColor2
                    paint.textSize = settings.iconLabelSize2 * scaleFactor
                    val text = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern(settings.iconLabelFormat2)).uppercase()
                    canvas.drawText(text, settings.iconLabelX2 * scaleFactor, settings.iconLabelY2 * scaleFactor, paint)
                } catch (e: java.lang.Exception) {
                    // bad pattern for formatter
                }
            if (settings.iconLabelFormat3 != "")
                try {
                    paint.color = settings.iconLabelColor3
                    paint.textSize = settings.iconLabelSize3 * scaleFactor
                    val text = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern(settings.iconLabelFormat3)).uppercase()
                    canvas.drawText(text, settings.iconLabelX3 * scaleFactor, settings.iconLabelY3 * scaleFactor, paint)
                } catch (e: java.lang.Exception) {
                    // bad pattern for formatter
                }

            return overlay
        }
    }
}
