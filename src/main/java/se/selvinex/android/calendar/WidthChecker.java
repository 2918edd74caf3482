/*
 * Picks widget dimensions from the display metrics: a width bucket of 80, 100 or 200 based on the
 * shorter screen side, and the raw screen height in pixels. Each method returns its default (100
 * or 320) on API level 3 and below, or if reading the metrics throws.
 */
package se.selvinex.android.calendar;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class WidthChecker {

    public static int getScreenWidth(Context c) {

        // Default for a shorter side of 241 to 320: 320x480 gives 100, 240x320 gives 80, 480x800
        // gives 200.
        int sWidth = 100;
        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.CUPCAKE) {
                WindowManager windowManager = (WindowManager) c
                        .getSystemService(Context.WINDOW_SERVICE);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displaymetrics);

                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;

                // Using the shorter side keeps the result the same in portrait and landscape.
                width = Math.min(width, height);
                // Small size for 240x320 screens
                if (width <= 240) {
                    sWidth = 80;
                } else if (width > 320) {
                    sWidth = 200;
                }
            }
        } catch (Exception e) {
        }

        return sWidth;

    }

    public static int getScreenHeight(Context c) {

        int sHeight = 320;
        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.CUPCAKE) {
                WindowManager windowManager = (WindowManager) c
                        .getSystemService(Context.WINDOW_SERVICE);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displaymetrics);

                sHeight = displaymetrics.heightPixels;
            }
        } catch (Exception e) {
        }

        return sHeight;

    }

}
