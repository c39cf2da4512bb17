/*
 * Turns a long press followed by a finger move anywhere over the overlay into a drag of the
 * overlay window. All routing happens in dispatchTouchEvent: a down over an allowed area records
 * the raw point, arms the tracker, tells the host and posts a delayed runnable. Moves may cancel
 * that timer, and a lift or cancel disarms it. When the runnable fires and both tracker and host
 * agree, the drag starts from the host's current window origin and children receive a synthetic
 * cancel. From then on every event is consumed and turned into window positions for the host until
 * the finger lifts (saved) or the gesture is cancelled (not saved). Hit tests let tagged views and
 * seek bars keep their own touches.
 */
package com.daltabex.app.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar

/**
 * Detects long-press-then-move anywhere over the overlay **except** over excluded views and seek bars.
 *
 * When active, reports the new window origin to [Host] as the finger moves.
 */
class OverlayMoveGestureRoot(
    context: Context,
    private val longPressMs: Long = OverlayConstants.LONG_PRESS_MOVE_MS,
    slopPx: Int = ViewConfiguration.get(context).scaledTouchSlop,
    private val host: Host,
) : FrameLayout(context) {

    /**
     * The host gates every gesture and supplies the window origin. That origin is read once, when
     * the long press fires, as the drag's starting point.
     */
    interface Host {
        fun canBeginMoveGesture(): Boolean

        /** ACTION_DOWN on an overlay area we may treat as move (before long-press timeout). */
        fun onMoveGestureArmedDown(rawX: Float, rawY: Float)

        fun onMoveGestureActivated()

        fun windowOriginX(): Int

        fun windowOriginY(): Int

        fun onMoveGestureDragTo(windowX: Int, windowY: Int)

        fun onMoveGestureEnded(saved: Boolean)
    }

    /**
     * Posting on the main looper runs the long-press check on the same thread that dispatches
     * touches.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tracker = OverlayLongPressDragTracker(
        longPressMs = longPressMs,
        slopPx = slopPx.coerceAtLeast(1),
    )

    /**
     * Down time of the latest armed press, reused by the synthetic cancel. A value of 0 means none
     * was recorded, and the current time is used instead.
     */
    private var downEventTime: Long = 0L
    /**
     * Screen-space finger position, refreshed on every armed down and move, so the drag starts
     * where the finger is when the timer fires rather than where it first went down.
     */
    private var longPressRawX = 0f
    private var longPressRawY = 0f
    /**
     * Stops a nested call from dispatching a second cancel while one is already going to the
     * children.
     */
    private var childCancelPending = false

    val isMoveDragging: Boolean
        get() = tracker.isDragging()

    /**
     * Runs longPressMs after an armed down. The tracker is asked again because the press may have
     * moved or ended since posting. If the host now refuses, the tracker is reset so the press
     * goes on to the children as a normal touch.
     */
    private val longPressRunnable = Runnable {
        val now = SystemClock.uptimeMillis()
        if (!tracker.canFireLongPress(now)) return@Runnable
        if (!host.canBeginMoveGesture()) {
            tracker.reset()
            return@Runnable
        }
        if (tracker.beginDrag(
                windowX = host.windowOriginX(),
                windowY = host.windowOriginY(),
                rawX = longPressRawX,
                rawY = longPressRawY,
            )
        ) {
            // The children get a cancel so a control pressed under the finger does not act when
            // the finger lifts after the drag.
            cancelActiveChildGesture()
            host.onMoveGestureActivated()
        }
    }

    /**
     * Removing the pending runnable here keeps it from firing after the view has left the window.
     */
    override fun onDetachedFromWindow() {
        resetGesture()
        super.onDetachedFromWindow()
    }

    /**
     * Clears timer and tracker without calling any host callback, so the host is not told that a
     * drag ended.
     */
    fun resetGesture() {
        mainHandler.removeCallbacks(longPressRunnable)
        tracker.reset()
        childCancelPending = false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked

        // During a drag no event reaches the children, and actions other than move, up and cancel
        // are swallowed.
        if (tracker.isDragging()) {
            when (action) {
                MotionEvent.ACTION_MOVE -> {
                    longPressRawX = ev.rawX
                    longPressRawY = ev.rawY
                    val pos = tracker.windowOriginForFinger(ev.rawX, ev.rawY)
                    host.onMoveGestureDragTo(pos.x, pos.y)
                    return true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    mainHandler.removeCallbacks(longPressRunnable)
                    tracker.onUpOrCancel()
                    // A lift passes saved as true, and a cancel passes false.
                    host.onMoveGestureEnded(action == MotionEvent.ACTION_UP)
                    return true
                }
                else -> return true
            }
        }

        // Excluded views and seek bars keep their own touches. On a fresh down, a lift or a cancel,
        // clear any leftover timer and tracker state so a prior press cannot fire over them.
        if (!host.canBeginMoveGesture() || isExcludedTarget(ev)) {
            // The host check runs on every event, so if the host refuses in the middle of a press,
            // later moves skip the tracker and go straight to the children.
            if (action == MotionEvent.ACTION_DOWN ||
                action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL
            ) {
                mainHandler.removeCallbacks(longPressRunnable)
                tracker.reset()
            }
            return super.dispatchTouchEvent(ev)
        }

        when (action) {
            // The old callback is removed before posting, so at most one timer is pending per
            // press.
            MotionEvent.ACTION_DOWN -> {
                longPressRawX = ev.rawX
                longPressRawY = ev.rawY
                downEventTime = ev.downTime
                tracker.onDown(ev.rawX, ev.rawY, SystemClock.uptimeMillis())
                host.onMoveGestureArmedDown(ev.rawX, ev.rawY)
                mainHandler.removeCallbacks(longPressRunnable)
                mainHandler.postDelayed(longPressRunnable, longPressMs)
                // The down still reaches the children, so taps behave normally until the long
                // press fires.
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                longPressRawX = ev.rawX
                longPressRawY = ev.rawY
                // When the tracker returns true the timer is dropped, so this press can no longer
                // start a drag; the move still reaches the children.
                if (tracker.onMoveBeforeDrag(ev.rawX, ev.rawY)) {
                    mainHandler.removeCallbacks(longPressRunnable)
                }
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_UP -> {
                mainHandler.removeCallbacks(longPressRunnable)
                tracker.onUpOrCancel()
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_CANCEL -> {
                mainHandler.removeCallbacks(longPressRunnable)
                tracker.onUpOrCancel()
                return super.dispatchTouchEvent(ev)
            }
            else -> return super.dispatchTouchEvent(ev)
        }
    }

    /**
     * Builds an ACTION_CANCEL at the last raw point with meta state 0. It is sent through super so
     * this class's own routing is bypassed.
     */
    private fun cancelActiveChildGesture() {
        if (childCancelPending) return
        childCancelPending = true
        val now = SystemClock.uptimeMillis()
        val cancel = MotionEvent.obtain(
            downEventTime.takeIf { it > 0L } ?: now,
            now,
            MotionEvent.ACTION_CANCEL,
            longPressRawX,
            longPressRawY,
            0,
        )
        try {
            super.dispatchTouchEvent(cancel)
        } finally {
            // The event is recycled and the flag cleared in finally, even if a child throws.
            cancel.recycle()
            childCancelPending = false
        }
    }

    /**
     * ev.x and ev.y are relative to this root, the same space as its children's left and top.
     */
    private fun isExcludedTarget(ev: MotionEvent): Boolean = findExcludeHit(this, ev.x, ev.y) != null

    companion object {
        /** Tag for views over which move-drag never starts. */
        const val EXCLUDE_TAG = "daltabex_exclude_long_press_move"

        /**
         * Replaces any tag the view already had.
         */
        fun markExcluded(view: View) {
            view.tag = EXCLUDE_TAG
        }

        /**
         * Walks children from last to first, the topmost drawn first, and skips any that are not
         * visible. The point is moved into a child's space by subtracting only its left and top.
         * The search returns the first tagged view or seek bar found under the point.
         */
        private fun findExcludeHit(root: ViewGroup, x: Float, y: Float): View? {
            for (i in root.childCount - 1 downTo 0) {
                val child = root.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                if (!pointInView(child, x, y)) continue
                if (child.tag == EXCLUDE_TAG || child is SeekBar) {
                    return child
                }
                if (child is ViewGroup) {
                    val local = findExcludeHit(child, x - child.left, y - child.top)
                    if (local != null) return local
                    if (containsSeekBar(child)) {
                        val bar = findSeekBarHit(child, x - child.left, y - child.top)
                        if (bar != null) return bar
                    }
                }
            }
            return null
        }

        /**
         * Depth-first search over every descendant, whatever its visibility or position.
         */
        private fun containsSeekBar(root: ViewGroup): Boolean {
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                if (child is SeekBar) return true
                if (child is ViewGroup && containsSeekBar(child)) return true
            }
            return false
        }

        /**
         * Same walk as findExcludeHit, but it matches only SeekBar.
         */
        private fun findSeekBarHit(root: ViewGroup, x: Float, y: Float): SeekBar? {
            for (i in root.childCount - 1 downTo 0) {
                val child = root.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                if (!pointInView(child, x, y)) continue
                if (child is SeekBar) return child
                if (child is ViewGroup) {
                    val local = findSeekBarHit(child, x - child.left, y - child.top)
                    if (local != null) return local
                }
            }
            return null
        }

        /**
         * Edges are half-open. With left=10 and right=50, x=10 hits and x=50 misses.
         */
        private fun pointInView(child: View, x: Float, y: Float): Boolean =
            x >= child.left && x < child.right && y >= child.top && y < child.bottom
    }
}
