/*
 * Lets the user drag a floating button around its parent and turns taps on it into overlay
 * actions. On each DOWN the listener records the start point and the grab offset, then grows ftb
 * into view; on each MOVE it drags the view and dims fabLayoutContainer while fab overlaps ftb. On
 * UP, a tap (or a drag that ends within 6 px of its start) first slides the button 150 px out from
 * its edge, and the next tap restores the overlay. A longer drag closes the overlay if it is
 * dropped on ftb, then docks the button half off the nearest edge. lastAction, the offsets,
 * fabSpot and showedFab carry state from one event to the next, so each gesture must begin with
 * DOWN.
 */
package agate.topaz.hub.topazhubsdk

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

/**
 * Every constructor argument is nullable, but each is later dereferenced with !!, so all of them
 * must be non-null before the first touch arrives.
 */
class FloatingActionButtonListener(topaz: TopazHubMainView?, activityMain: Activity?, fabLayoutContainerMain: FrameLayout?, layoutActivityMain: FrameLayout?, overlayViewMain: View?, fabMain: ImageButton?, ftbMain: ImageButton?, menuButtonsMain: ArrayList<ImageView>?):View.OnTouchListener {

    private val TAG_OVERLAY = "TOPAZ_OVERLAY"
    /**
     * dX and dY are the offset from the view's corner to the raw pointer at DOWN, so the grab
     * point stays under the finger: view.x 100 with rawX 130 gives dX -30, and a pointer at 200
     * then puts x at 170.
     */
    private var dX:Float = 0f
    private var dY:Float = 0f
    /**
     * Holds only DOWN or MOVE; UP reads it to tell a tap from a drag.
     */
    private var lastAction: Int = 0
    /**
     * lastX and lastY hold the position at DOWN; UP treats a drag that ends within 6 px of it as a
     * tap.
     */
    private var lastX:Float? = null;
    private var lastY:Float? = null;
    /**
     * Names the edge set by the last drag's snap, which picks the direction of the 150 px slide on
     * a tap.
     */
    private var fabSpot:String? = "LEFT";
    var activity:Activity? = null;
    private var layoutActivity: FrameLayout? = null
    private var fabLayoutContainer: FrameLayout? = null
    private var overlayView: View? = null
    private var fab: ImageButton? = null
    private var ftb: ImageButton? = null
    /**
     * True after a tap has slid the button outward; the next tap restores the overlay and resets
     * it to false.
     */
    private var showedFab:Boolean? = false


    private var unitySendMessageListener = UnitySendMessageListener();

    private var topazFragment: TopazHubMainView? = null
    private var menuButtons: ArrayList<ImageView>? = null



    init {
        this.topazFragment = topaz
        this.activity = activityMain
        this.layoutActivity = layoutActivityMain
        this.fabLayoutContainer = fabLayoutContainerMain
        this.overlayView = overlayViewMain
        this.fab = fabMain
        this.ftb = ftbMain
        this.menuButtons = menuButtonsMain
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        // actionMasked strips the pointer index bits, so the plain action constants match.
        when (motionEvent!!.actionMasked) {

            MotionEvent.ACTION_DOWN -> {

                lastX = view!!.x
                lastY = view.y

                view.alpha = 1f

                dX = view.x - motionEvent.rawX
                dY = view.y - motionEvent.rawY

                lastAction = MotionEvent.ACTION_DOWN

                // Starting ftb at scale 0 makes it grow to full size over 300 ms on every press.
                ftb!!.scaleX = 0.0f
                ftb!!.scaleY = 0.0f
                ftb!!.visibility = View.VISIBLE
                ftb!!.animate().scaleY(1.0f).setDuration(300).start()
                ftb!!.animate().scaleX(1.0f).setDuration(300).start()
            }


            MotionEvent.ACTION_MOVE -> {

                // While x or y is below -150, moves are ignored and lastAction stays as it was.
                if (view!!.x < -150 || view.y < -150) {
                    // DO NOT CONTINUE
                } else {
                    view.alpha = 1f

                    view.y = motionEvent.rawY + dY;
                    view.x = motionEvent.rawX + dX;



                    lastAction = MotionEvent.ACTION_MOVE


                    // Dimming the container while fab overlaps ftb shows that releasing here will
                    // close the overlay.
                    if(isOverLapping()) {
                        fabLayoutContainer!!.setBackgroundColor(Color.BLACK)
                        fabLayoutContainer!!.alpha = 0.5f
                    } else {
                        fabLayoutContainer!!.setBackgroundColor(Color.TRANSPARENT)
                        fabLayoutContainer!!.alpha = 1f
                    }
                }

            }


            MotionEvent.ACTION_UP -> {






                // DOWN followed by UP with no MOVE counts as a tap.
                if (lastAction == MotionEvent.ACTION_DOWN) {

                    if (showedFab!!) {

                        topazFragment!!.isMinimize = false

                        layoutActivity!!.removeView(fabLayoutContainer)
                        overlayView!!.visibility = View.VISIBLE
                        ftb!!.visibility = View.GONE

                        showedFab = false

                        unitySendMessageListener.OnOverlayIsMaximized()

                        Log.d(TAG_OVERLAY,"Overlay is maximized")

                    } else {

                        // The slide moves away from the docked edge: with "RIGHT" and x 1000, the
                        // button animates to 850.
                        when (fabSpot) {
                            "TOP" -> {
                                view!!.animate().y(view.y + 150).setDuration(200).start()
                            }

                            "LEFT" -> {
                                view!!.animate().x(view.x + 150).setDuration(200).start()
                            }

                            "RIGHT" -> {
                                view!!.animate().x(view.x - 150).setDuration(200).start()
                            }

                            "BOTTOM" -> {
                                view!!.animate().y(view.y - 150).setDuration(200).start()
                            }
                        }

                        showedFab = true
                    }


                } else if (lastAction == MotionEvent.ACTION_MOVE) {



                    // Both axes must stay within 6 px: with lastX 100, x 104 passes and 107 fails;
                    // the early returns skip the snap below.
                    if(view!!.x >= (lastX!!-6) && view.x <= (lastX!!+6) && view.y >= (lastY!!-6) && view.y <= (lastY!!+6)) {
                        if(showedFab!!) {

                            topazFragment!!.isMinimize = false

                            layoutActivity!!.removeView(fabLayoutContainer)
                            overlayView!!.visibility = View.VISIBLE
                            ftb!!.visibility = View.GONE

                            showedFab = false

                            unitySendMessageListener.OnOverlayIsMaximized()

                            Log.d(TAG_OVERLAY,"Overlay is maximized")
                            return true

                        } else {

                            when (fabSpot) {
                                "TOP" -> {
                                    view.animate().y(view.y + 150).setDuration(200).start()
                                }

                                "LEFT" -> {
                                    view.animate().x(view.x + 150).setDuration(200).start()
                                }

                                "RIGHT" -> {
                                    view.animate().x(view.x - 150).setDuration(200).start()
                                }

                                "BOTTOM" -> {
                                    view.animate().y(view.y - 150).setDuration(200).start()
                                }
                            }

                            showedFab = true
                            return true
                        }
                    } else {
                        showedFab = false

                        ftb!!.visibility = View.GONE

                        // The snap below still runs on the view after the container and overlay
                        // are removed.
                        if(isOverLapping()) {

                            topazFragment!!.CloseOverlay()

                            fab!!.visibility = View.GONE

                            layoutActivity!!.removeView(fabLayoutContainer)
                            layoutActivity!!.removeView(overlayView)

                            menuButtons!!.clear()
                        }
                    }




                    // The horizontal half picks the side. The top eighth snaps TOP, anything lower
                    // than two view heights above the bottom snaps BOTTOM, and otherwise the side
                    // edge is used, always leaving half the view past the edge. Example: parent
                    // 1080x1920 with a 100x100 view at (700, 900) snaps RIGHT to x 1030, y 900.
                    val position = PointF()

                    // The cast assumes the parent is a View; its size sets the snap bounds.
                    val parent = view.parent as View

                    if (view.x < parent.width / 2) {
                        if (view.y < parent.height / 8) {
                            position.y = (0 - view.height / 2).toFloat()
                            position.x = view.x

                            fabSpot = "TOP"

                        } else if (view.y > parent.height - 2 * view.height) {
                            position.y = parent.height.toFloat() - (view.height / 2)
                            position.x = view.x

                            fabSpot = "BOTTOM"
                        } else {
                            position.x = (0 - view.width / 2).toFloat()
                            position.y = view.y

                            fabSpot = "LEFT"
                        }
                    } else {
                        if (view.y < parent.height / 8) {
                            position.y = (0 - view.height / 2).toFloat()
                            position.x = view.x

                            fabSpot = "TOP"
                        } else if (view.y > parent.height - 2 * view.height) {
                            position.y = parent.height.toFloat() - (view.height / 2)
                            position.x = view.x

                            fabSpot = "BOTTOM"
                        } else {
                            position.x = parent.width.toFloat() - (view.width / 2)
                            position.y = view.y

                            fabSpot = "RIGHT"
                        }
                    }

                    view.animate().x(position.x).setDuration(100).start()
                    view.animate().y(position.y).setDuration(100).start()
                    // The docked button stays at half alpha until the next DOWN sets it back to 1.
                    view.animate().alpha(0.5f).setDuration(100).start()


                } else {
                    // Do nothing
                }

            }
            else -> return false
        }
        // Returning true keeps the gesture's later events coming; other actions return false
        // above.
        return true
    }

    /**
     * Compares screen rects built from getLocationOnScreen and measured sizes; Rect.intersect
     * returns whether they overlap and shrinks rect1 to the overlap, which is then discarded.
     */
    private fun isOverLapping() : Boolean {
        val locationView1 = IntArray(2)
        val locationView2 = IntArray(2)
        fab!!.getLocationOnScreen(locationView1)
        ftb!!.getLocationOnScreen(locationView2)

        // Rect contains l, t, r, b
        val rect1 = Rect(
            locationView1[0], locationView1[1],
            locationView1[0] + fab!!.measuredWidth, locationView1[1] + fab!!.measuredHeight
        )

        val rect2 = Rect(
            locationView2[0], locationView2[1],
            locationView2[0] + ftb!!.measuredWidth, locationView2[1] + ftb!!.measuredHeight
        )

        return rect1.intersect(rect2)
    }


}
