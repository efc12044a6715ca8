/*
 * Holds process-wide device facts in static fields. init reads the Android ID and the display's
 * real pixel size, and it must run before getAndroidId or the screen fields are read, or they hold
 * null and zero. isSpecialLgModel checks Build.MODEL against a fixed list of LG names.
 */
package com.alraro.lollicam.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

public class DeviceInfo {

    private static String androidId;

    public static int screenHeight;

    public static int screenWidth;

    public static float screenAspectRatio;

    public static String modelF490 = "LG-F490";

    public static final String[] specialLgModels = { "LG-F600L", "LG-F600K", "LG-F600S", "LG-H900",
            "LG-H901", "LG-H960", "LG-H961AN", "LG-H961N", "LG-H961S", "LG-H962", "LG-H968", "VS990" };

    public static void init(Context context) {
        // ANDROID_ID is read once per init call and cached; later calls overwrite it.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        initScreenSize(context);
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static boolean isSpecialLgModel() {

        // "LG-F240" matches by prefix, so any model starting with it counts, while the other names
        // must match exactly; this method does not consult specialLgModels or modelF490.
        boolean isSpecialLgModel = Build.MODEL.startsWith("LG-F240")
                || Build.MODEL.equals("LG-F220K")
                || Build.MODEL.equals("L-04E")
                || Build.MODEL.equals("LG_E985T")
                || Build.MODEL.equals("LG-E980")
                || Build.MODEL.equals("LG-E988")
                || Build.MODEL.equals("LG-E975");

        return isSpecialLgModel;
    }

    private static void initScreenSize(Context context) {

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        // getRealSize gives the full display size without subtracting system decoration areas, in
        // the display's current orientation.
        display.getRealSize(size);

        screenWidth = size.x;
        screenHeight = size.y;
        // The ratio is width over height in the orientation at init time; for example, 1080 by
        // 1920 gives 0.5625, and the same screen read in landscape gives about 1.78.
        screenAspectRatio = (float)size.x / (float)size.y;
    }

}
