/*
 * Tracks a single long-press-then-drag gesture through IDLE, PRESSED, DRAGGING and CANCELLED. The
 * caller calls onDown, feeds moves to onMoveBeforeDrag while armed, polls canFireLongPress with
 * its own clock, then calls beginDrag to fix the grab offset. While dragging,
 * windowOriginForFinger gives the window origin for each move, and onUpOrCancel ends the gesture.
 */
package com.daltabex.app.overlay

/**
 * Long-press drag.
 *
 * Pure state machine for overlay windows; touch events and timers are wired
 * around it.
 */
class OverlayLongPressDragTracker(
  private val longPressMs: Long = OverlayConstants.LONG_PRESS_MOVE_MS,
  private val slopPx: Int = OverlayConstants.LONG_PRESS_SLOP_PX,
) {
  enum class Phase {
    IDLE,
    PRESSED,
    DRAGGING,
    CANCELLED,
  }

  var phase: Phase = Phase.IDLE
    private set

  var downRawX: Float = 0f
    private set

  var downRawY: Float = 0f
    private set

  var downAtMs: Long = 0L
    private set

  /** Finger minus window origin at drag start. */
  var grabOffsetX: Int = 0
    private set

  var grabOffsetY: Int = 0
    private set

  fun reset() {
    phase = Phase.IDLE
    downRawX = 0f
    downRawY = 0f
    downAtMs = 0L
    grabOffsetX = 0
    grabOffsetY = 0
  }

  fun onDown(rawX: Float, rawY: Float, nowMs: Long) {
    phase = Phase.PRESSED
    downRawX = rawX
    downRawY = rawY
    downAtMs = nowMs
    grabOffsetX = 0
    grabOffsetY = 0
  }

  /** Returns true when the gesture should cancel (moved before long-press). */
  fun onMoveBeforeDrag(rawX: Float, rawY: Float): Boolean {
    if (phase != Phase.PRESSED) return false
    val dx = rawX - downRawX
    val dy = rawY - downRawY
    // Distances are compared squared, so slop 10 cancels once the finger is more than 10 px from
    // the down point.
    val slopSq = slopPx * slopPx
    if (dx * dx + dy * dy > slopSq) {
      phase = Phase.CANCELLED
      return true
    }
    return false
  }

  fun canFireLongPress(nowMs: Long): Boolean {
    if (phase != Phase.PRESSED) return false
    return nowMs - downAtMs >= longPressMs
  }

  fun beginDrag(windowX: Int, windowY: Int, rawX: Float, rawY: Float): Boolean {
    if (phase != Phase.PRESSED) return false
    phase = Phase.DRAGGING
    // Raw coordinates are truncated to Int, and subtracting this offset later keeps the same
    // window point under the finger.
    grabOffsetX = rawX.toInt() - windowX
    grabOffsetY = rawY.toInt() - windowY
    return true
  }

  fun isDragging(): Boolean = phase == Phase.DRAGGING

  fun windowOriginForFinger(rawX: Float, rawY: Float): OverlayQuickControlsLayout.Point =
    OverlayQuickControlsLayout.Point(
      x = rawX.toInt() - grabOffsetX,
      y = rawY.toInt() - grabOffsetY,
    )

  /**
   * Down coordinates and grab offsets survive this call; only reset clears them.
   */
  fun onUpOrCancel() {
    phase = Phase.IDLE
  }

  fun isArmed(): Boolean = phase == Phase.PRESSED
}
