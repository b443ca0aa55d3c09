/*
 * Converts dp to pixels by the display density, adding 0.5 so the cast rounds: 10 dp at density
 * 2.75 gives 27.5 + 0.5, which is 28 px.
 */
package com.webank.mbank.ocr.tools;

import android.content.Context;

public class DensityUtils {

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
