/*
 * Converts dp to pixels rounded to the nearest value: 3dp at density 1.5 gives 4.5 + 0.5, which is
 * 5.
 */
package com.garmevex.lutube.utils

import android.content.Context

object DensityUtil {
    fun dip2px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
