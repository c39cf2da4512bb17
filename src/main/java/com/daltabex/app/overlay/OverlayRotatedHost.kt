package com.daltabex.app.overlay

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

/**
 * Container that draws its single child rotated by [contentRotationDeg] around the host's visual
 * center, leaving the host itself axis-aligned in view coordinates.
 *
 * Sizing: the host fills the size it is given. The child is measured to its pre-rotation extents
 * (swapped on quarter turns, per [OverlayOrientationPolicy.isQuarterTurn]), centered, and rotated
 * about its center, so after rotation it spans the full host.
 *
 * [contentRotationDeg] is snapped by [OverlayOrientationPolicy.snapContentRotation] before use.
 *
 * Touch: [dispatchTouchEvent] maps touch events into the child's local frame using a
 * [hostToChild] matrix rebuilt during [onLayout], so the child handles gestures in its own
 * axis-aligned frame.
 */
class OverlayRotatedHost(context: Context) : ViewGroup(context) {

    /** Content rotation in degrees, snapped by [OverlayOrientationPolicy.snapContentRotation]. */
    var contentRotationDeg: Int = 0
        set(value) {
            // Values are compared after snapping, so a new value that snaps to the current angle
            // causes no relayout.
            val snapped = OverlayOrientationPolicy.snapContentRotation(value)
            if (field == snapped) return
            field = snapped
            requestLayout()
            invalidate()
        }

    private val hostToChild = Matrix()

    fun contentChild(): View? = if (childCount > 0) getChildAt(0) else null

    /** Outer width for [logicalW]×[logicalH] content (swapped on 90°/270°). */
    fun outerWidthFor(logicalW: Int, logicalH: Int): Int =
        if (OverlayOrientationPolicy.isQuarterTurn(contentRotationDeg)) logicalH else logicalW

    /** Outer height paired with [outerWidthFor] (swapped on 90°/270°). */
    fun outerHeightFor(logicalW: Int, logicalH: Int): Int =
        if (OverlayOrientationPolicy.isQuarterTurn(contentRotationDeg)) logicalW else logicalH

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val child = contentChild() ?: run {
            setMeasuredDimension(
                resolveSize(0, widthMeasureSpec),
                resolveSize(0, heightMeasureSpec),
            )
            return
        }
        val selfW = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
        val selfH = MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(1)
        // On 90°/270° the child swaps axes (host height → child width).
        val swap = OverlayOrientationPolicy.isQuarterTurn(contentRotationDeg)
        // Example: a 400×800 host at 90° measures the child as 800 wide by 400 tall.
        val childHSpec = MeasureSpec.makeMeasureSpec(if (swap) selfW else selfH, MeasureSpec.EXACTLY)
        val childWSpec = MeasureSpec.makeMeasureSpec(if (swap) selfH else selfW, MeasureSpec.EXACTLY)
        child.measure(childWSpec, childHSpec)
        setMeasuredDimension(selfW, selfH)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child = contentChild() ?: return
        val cw = child.measuredWidth
        val ch = child.measuredHeight
        // On a quarter turn the child can be larger than the host on one axis, giving a negative
        // left or top. Rotating about the center brings it back within the host.
        val left = ((measuredWidth - cw) / 2f).roundToInt()
        val top = ((measuredHeight - ch) / 2f).roundToInt()
        child.layout(left, top, left + cw, top + ch)
        child.pivotX = cw / 2f
        child.pivotY = ch / 2f
        // Reset any leftover translations so the rotated child stays centered on the host.
        child.rotation = contentRotationDeg.toFloat()
        child.translationX = 0f
        child.translationY = 0f
        // The matrix depends on the child's left, top and pivot, so it is rebuilt only after those
        // are set here.
        rebuildHostToChild(child)
    }

    /**
     * Inverse of the on-screen transform applied to the child (rotate about pivot, then layout
     * offset):   `childPx = (hostPx - (left+pivotX, top+pivotY)).rotate(-θ) + pivot`.
     * Computed as: translate(-cx,-cy) → rotate(-θ) → translate(px,py).
     */
    private fun rebuildHostToChild(child: View) {
        hostToChild.reset()
        val cx = child.left + child.pivotX
        val cy = child.top + child.pivotY
        hostToChild.postTranslate(-cx, -cy)
        hostToChild.postRotate(-contentRotationDeg.toFloat())
        hostToChild.postTranslate(child.pivotX, child.pivotY)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val child = contentChild() ?: return super.dispatchTouchEvent(ev)
        // With no rotation the child is axis-aligned, so normal ViewGroup dispatch already maps
        // the coordinates correctly.
        if (contentRotationDeg == 0) return super.dispatchTouchEvent(ev)
        // A copy is transformed so the caller's event keeps host coordinates. Recycling in finally
        // frees the copy even if the child throws.
        val local = MotionEvent.obtain(ev)
        return try {
            local.transform(hostToChild)
            // The transform already includes the layout offset, so the event goes straight to the
            // child in its local frame and skips the usual offsetting.
            child.dispatchTouchEvent(local)
        } finally {
            local.recycle()
        }
    }
}
