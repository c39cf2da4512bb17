/*
 * Sends typed JSObject events to one registered emitter and lets a thread block until the overlay
 * reports whether it attached. The caller runs beginAttachmentWait, starts the attach, then
 * awaitAttachment. The wait is released by completeAttachment, or by a fatal emitError while no
 * result is stored.
 */
package com.daltabex.app.overlay

import com.getcapacitor.JSObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object OverlayEventHub {
    data class AttachmentResult(
        val success: Boolean,
        val code: String? = null,
        val message: String? = null,
        val attached: Boolean = false,
        val runtimeState: String = "stopped",
        val widthPx: Int = 0,
        val heightPx: Int = 0,
    )

    /**
     * Volatile so a callback set on one thread is seen by emit on another. While it is null,
     * emitted events are dropped.
     */
    @Volatile
    private var emitter: ((JSObject) -> Unit)? = null

    private val lock = Object()
    private val pendingResult = AtomicReference<AttachmentResult?>(null)
    private var latch: CountDownLatch? = null

    fun setEmitter(callback: ((JSObject) -> Unit)?) {
        emitter = callback
    }

    /**
     * "type" is put before build runs, so a builder that also puts "type" overwrites it.
     */
    fun emit(type: String, build: JSObject.() -> Unit = {}) {
        val payload = JSObject()
        payload.put("type", type)
        payload.build()
        emitter?.invoke(payload)
    }

    fun emitError(message: String, fatal: Boolean) {
        emit("error") {
            put("message", message)
            put("severity", if (fatal) "fatal" else "recoverable")
            if (fatal) put("runtimeState", "stopped")
        }
        // A fatal error fails a pending wait with code native-error, but only when a latch exists
        // and no result is stored yet.
        if (fatal && pendingResult.get() == null) {
            latch?.let {
                completeAttachment(AttachmentResult(success = false, code = "native-error", message = message))
            }
        }
    }

    fun beginAttachmentWait() {
        synchronized(lock) {
            pendingResult.set(null)
            latch = CountDownLatch(1)
        }
    }

    fun completeAttachment(result: AttachmentResult) {
        synchronized(lock) {
            pendingResult.set(result)
            latch?.countDown()
        }
    }

    /**
     * Returns the timeout result when nothing is stored within timeoutMs. It also returns it
     * immediately when no latch exists and no result is stored.
     */
    fun awaitAttachment(timeoutMs: Long): AttachmentResult {
        val current = synchronized(lock) { latch }
        current?.await(timeoutMs, TimeUnit.MILLISECONDS)
        return pendingResult.get()
            ?: AttachmentResult(
                success = false,
                code = "timeout",
                message = "Overlay did not confirm it was attached in time.",
            )
    }

    fun resetAttachmentWaitForTests() {
        synchronized(lock) {
            pendingResult.set(null)
            // Counting down releases any thread still in awaitAttachment, which then finds no
            // result and receives the timeout result.
            latch?.countDown()
            latch = null
        }
    }
}
