package com.daltabex.app.overlay

/** Generation counter for debounced auto-minimize — avoids stale timer closures. */
class OverlayAutoMinimizeGate {

    private var generation = 0

    /**
     * Each new timer gets a fresh token; only the latest one stays current.
     */
    fun nextToken(): Int = ++generation

    /**
     * Bumping the generation invalidates every token handed out so far.
     */
    fun cancel() {
        generation += 1
    }

    fun isCurrent(token: Int): Boolean = token == generation

    fun currentGeneration(): Int = generation
}
