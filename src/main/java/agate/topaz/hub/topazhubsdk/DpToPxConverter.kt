/*
 * Converts dp to whole pixels using the system display density, so 10 dp at density 2.75 gives 28.
 */
package agate.topaz.hub.topazhubsdk

import android.content.res.Resources

import kotlin.math.roundToInt

class DpToPxConverter {
    fun DpToPx(dp: Int?): Int {
        return (dp!!.toFloat() * Resources.getSystem().displayMetrics.density).roundToInt()
    }
}
