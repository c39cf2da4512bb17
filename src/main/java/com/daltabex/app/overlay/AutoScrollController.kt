package com.daltabex.app.overlay

import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.widget.ScrollView

/**
 * Frame-synced vertical auto-scroller for the overlay.
 *
 * Choreographer-driven: Δy = density × 48 × speed × (dtMs / 1000), so the scroll rate is independent
 * of the display refresh rate. Frame gaps are capped at 64 ms. Sub-pixel amounts are carried over to
 * the next frame so slow speeds still move.
 *
 * Lifecycle: [play] / [pause] / [toggle] / [release]; [onPlayingChanged] reports play state changes
 * and [onReachedEnd] fires once the content end is reached.
 */
class AutoScrollController(
    private val density: Float,
    private val onPlayingChanged: (Boolean) -> Unit,
    private val onReachedEnd: () -> Unit,
) {

    private var scrollView: ScrollView? = null
    private var speed = OverlayConstants.DEFAULT_SPEED
    private var playing = false
    private var lastFrameMs = 0L

    /** Fractional pixels not yet applied to the scroll position. */
    private var carryPx = 0f

    /**
     * One shared callback instance, so removeFrameCallback in pause() can find and drop the posted
     * one.
     */
    private val frameCallback = Choreographer.FrameCallback { frameTimeNanos ->
        onFrame(frameTimeNanos)
    }

    /** Bind the ScrollView whose content will be driven. Replaces any previous binding (stops first). */
    fun attach(view: ScrollView) {
        // Pausing first removes any frame callback still driving the previous view.
        pause()
        scrollView = view
    }

    /** Set the reading speed multiplier, clamped to the 0.25–3.0 range. */
    fun setSpeed(value: Float) {
        speed = OverlayPayloadValidator.clamp(value, OverlayConstants.MIN_SPEED, OverlayConstants.MAX_SPEED)
    }

    val isPlaying: Boolean get() = playing

    /** Start scrolling. No-op when already playing; reports not playing when there is nothing to scroll. */
    fun play() {
        val sv = scrollView ?: return
        // Checked before the playing guard; with no child, or already at the bottom, play()
        // reports not playing.
        val canScroll = (sv.childMaxScrollY() > 0) && (sv.scrollY < sv.childMaxScrollY())
        if (!canScroll) {
            playing = false
            onPlayingChanged(false)
            return
        }
        if (playing) return
        playing = true
        lastFrameMs = 0L // first frame measures real elapsed time on its own
        carryPx = 0f
        onPlayingChanged(true)
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /** Stop scrolling and remove the pending frame callback. */
    fun pause() {
        if (!playing) return
        playing = false
        lastFrameMs = 0L
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        onPlayingChanged(false)
    }

    /** Toggle play/pause. */
    fun toggle() {
        if (playing) pause() else play()
    }

    /** Stop and drop the bound ScrollView. */
    fun release() {
        pause()
        scrollView = null
    }

    private fun onFrame(frameTimeNanos: Long) {
        if (!playing) return
        val sv = scrollView ?: return
        // The absolute frame time in ms; lastFrameMs of 0 means the clock is not yet armed.
        val frameMs = frameTimeNanos / 1_000_000L
        val prev = lastFrameMs
        if (prev == 0L) {
            // First frame after play(): just arm the clock, scroll on the next frame.
            lastFrameMs = frameMs
            Choreographer.getInstance().postFrameCallback(frameCallback)
            return
        }
        val dt = (frameMs - prev).coerceIn(0L, 64L) // cap a paused/stalled frame so we never lurch
        lastFrameMs = frameMs

        val maxY = sv.childMaxScrollY()
        // Content that shrank, or a user scroll to the bottom, ends playback here before any step
        // is taken.
        if (maxY <= 0 || sv.scrollY >= maxY) {
            pause()
            onReachedEnd()
            return
        }

        // Example: density 2.0, speed 1.0, dt 16 gives 2 × 48 × 1 × 0.016 = 1.536 px, so step 1
        // and carry 0.536.
        val deltaPx = density * OverlayConstants.BASE_SCROLL_PX_PER_SEC * speed * (dt / 1000f) + carryPx
        val step = deltaPx.toInt()
        carryPx = deltaPx - step
        if (step > 0) {
            // Clamped so the position never passes the content end.
            val nextY = (sv.scrollY + step).coerceAtMost(maxY)
            sv.scrollTo(0, nextY)
            if (nextY >= maxY) {
                pause()
                onReachedEnd()
                return
            }
        }

        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Max scroll is the first child's height minus the viewport height, never negative; no child
     * gives 0.
     */
    private fun ScrollView.childMaxScrollY(): Int {
        val child: View? = if (childCount > 0) getChildAt(0) else null
        return ((child?.height ?: 0) - height).coerceAtLeast(0)
    }

    /** Current elapsed realtime in ms. */
    fun nowElapsed(): Long = SystemClock.elapsedRealtime()

    /** The speed → px formula for a frame of [dtMs] milliseconds. */
    fun computeDeltaPixels(speedFactor: Float, dtMs: Long, densityFactor: Float = 1f): Float =
        densityFactor * OverlayConstants.BASE_SCROLL_PX_PER_SEC * speedFactor * (dtMs / 1000f)
}
