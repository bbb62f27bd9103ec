/*
 * Touch listener that either lets touches pass on by returning false, or consumes every event and
 * turns a press and release that stay close together into a click on the view.
 */
package agate.topaz.hub.topazhubsdk

import android.app.Activity
import android.view.MotionEvent
import android.view.View

class DisableTransparentOverlay : View.OnTouchListener {
    var isClickThrough: Boolean = false
    /**
     * These start at 0, so a release with no recorded press is measured from the view's origin.
     */
    private var startX: Float? = 0f
    private var startY: Float? = 0f

    companion object {
        /**
         * Pixel limit per axis: a press at (10,10) released at (150,300) moves 290 on Y, which is
         * over 200, so no click fires.
         */
        private const val CLICK_ACTION_THRESHOLD = 200
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (isClickThrough) {
            // Pass the touch through using screen coordinates
            if (v!!.context is Activity) {
                event!!.setLocation(event.rawX, event.rawY)
            }
            return false
        }
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val endX = event.x
                val endY = event.y
                if (isAClick(startX, endX, startY, endY)) {
                    v!!.performClick()
                }
            }
        }
        // Kept, so the release arrives here and the view's own handling does not click again.
        return true
    }


    private fun isAClick(startX: Float?, endX: Float, startY: Float?, endY: Float): Boolean {
        val differenceX = Math.abs(startX!! - endX)
        val differenceY = Math.abs(startY!! - endY)
        return !(differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD)
    }

}
