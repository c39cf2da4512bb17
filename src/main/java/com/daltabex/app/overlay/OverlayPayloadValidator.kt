/*
 * Turns JSON overlay payloads into session and config models, replacing missing, malformed or
 * out-of-range config values with defaults instead of failing. parseSession handles a full
 * payload. It checks the script, collects the usable sections (or builds one from the whole
 * script) and passes the config object to parseConfig. mergeConfig runs parseConfig on a partial
 * update and copies across only the keys the patch actually contains. The clamp and normalize
 * helpers keep numbers within bounds and strings within fixed allowed sets.
 */
package com.daltabex.app.overlay

import org.json.JSONObject

internal object OverlayPayloadValidator {
    /**
     * Exactly one side of the pair is non-null: the model on success, or a user-facing error
     * message on rejection.
     */
    fun parseSession(json: JSONObject): Pair<OverlaySessionModel?, String?> {
        val script = json.optJSONObject("script")
            ?: return null to "Missing script object."
        // A blank id stays empty here and is replaced later, by "local" for scriptId and
        // "section-1" for the fallback section.
        val id = script.optString("id", "").trim()
        val title = script.optString("title", "Script").trim().ifEmpty { "Script" }
        val content = script.optString("content", "")
        if (content.isBlank()) return null to "Script content is required."
        // The length limit is checked on the untrimmed content, so leading and trailing whitespace
        // counts toward it.
        if (content.length > OverlayConstants.MAX_SCRIPT_CHARS) {
            return null to "Script exceeds 100000 characters."
        }
        val sectionsArray = json.optJSONArray("sections")
        val sections = mutableListOf<OverlaySectionModel>()
        if (sectionsArray != null && sectionsArray.length() > 0) {
            // Too many entries rejects the whole payload, even if most of them would be skipped as
            // unusable.
            if (sectionsArray.length() > OverlayConstants.MAX_SECTIONS) {
                return null to "At most 50 sections are supported."
            }
            for (index in 0 until sectionsArray.length()) {
                // Entries that are not objects are skipped, but the index still advances, so
                // default names keep their array position; a third entry without a title becomes
                // "Section 3".
                val item = sectionsArray.optJSONObject(index) ?: continue
                parseSection(item, index)?.let { sections.add(it) }
            }
        }
        // Without usable sections the whole script becomes a single section.
        if (sections.isEmpty()) {
            // Only the section text is truncated; scriptContent below keeps the full script.
            sections.add(
                OverlaySectionModel(
                    id = id.ifEmpty { "section-1" },
                    title = title,
                    text = content.take(OverlayConstants.MAX_SECTION_TEXT_CHARS)
                )
            )
        }
        // A missing config object yields OverlayConfigModel defaults.
        val config = parseConfig(json.optJSONObject("config"))
        return OverlaySessionModel(
            scriptId = id.ifEmpty { "local" },
            scriptTitle = title,
            scriptContent = content,
            sections = sections,
            config = config
        ) to null
    }

    /**
     * Never fails: each field falls back to its default when absent, of the wrong type, out of
     * range or not in its allowed set.
     */
    fun parseConfig(json: JSONObject?): OverlayConfigModel {
        if (json == null) return OverlayConfigModel()
        val boundsJson = json.optJSONObject("bounds")
        // Bounds stay null unless an object is present; within it, each missing coordinate or size
        // gets its own default.
        val bounds = if (boundsJson != null) {
            OverlayBoundsModel(
                x = boundsJson.optInt("x", 0),
                y = boundsJson.optInt("y", 0),
                width = boundsJson.optInt("width", OverlayConstants.DEFAULT_WIDTH_DP),
                height = boundsJson.optInt("height", OverlayConstants.DEFAULT_HEIGHT_DP)
            )
        } else {
            null
        }
        var autoHideDelay = json.optInt("autoHideDelaySeconds", 3)
        // Any delay outside the allowed set, such as 0 or 99, resets to 3 instead of being
        // clamped.
        if (autoHideDelay !in OverlaySettingsDefaults.AUTO_HIDE_DELAY_SECONDS) autoHideDelay = 3
        // Numeric fields are clamped rather than rejected; for example, a lineHeight of 3.0
        // becomes 2.2 and 0.5 becomes 1.1.
        return OverlayConfigModel(
            fontSize = clamp(json.optDouble("fontSize", 42.0).toFloat(), OverlayConstants.MIN_FONT_SIZE, OverlayConstants.MAX_FONT_SIZE),
            backgroundOpacity = clamp(json.optDouble("backgroundOpacity", 0.28).toFloat(), OverlayConstants.MIN_OPACITY, OverlayConstants.MAX_OPACITY),
            scrollSpeed = OverlayGeometry.snapSpeed(json.optDouble("scrollSpeed", 1.0).toFloat()),
            backgroundMode = normalizeEnum(
                json.optString("backgroundMode", "soft"),
                setOf("transparent", "soft", "solid"),
                "soft"
            ),
            textContrast = normalizeEnum(
                json.optString("textContrast", "auto"),
                setOf("auto", "light", "dark"),
                "auto"
            ),
            readingBackground = normalizeEnum(
                json.optString("readingBackground", "subtle"),
                setOf("off", "subtle", "strong"),
                "subtle"
            ),
            outlineStrength = normalizeEnum(
                json.optString("outlineStrength", "medium"),
                setOf("soft", "medium", "strong"),
                "medium"
            ),
            textAlignment = normalizeEnum(
                json.optString("textAlignment", "center"),
                setOf("left", "center"),
                "center"
            ),
            lineHeight = clamp(json.optDouble("lineHeight", 1.5).toFloat(), 1.1f, 2.2f),
            controlsAutoHide = when {
                // The newer mode key takes precedence: when present, any value other than
                // "auto-hide" gives false, even if controlsAutoHide is true.
                json.has("controlsVisibilityMode") ->
                    json.optString("controlsVisibilityMode", "manual") == "auto-hide"
                else -> json.optBoolean("controlsAutoHide", false)
            },
            autoHideDelaySeconds = autoHideDelay,
            hideDuringPlayback = json.optBoolean("hideDuringPlayback", false),
            autoHideReveal = normalizeEnum(
                json.optString("autoHideReveal", "fade-slide"),
                setOf("fade", "slide", "fade-slide"),
                "fade-slide"
            ),
            edgeStripWidthPx = normalizeEdgeStrip(json.optInt("edgeStripWidthPx", 4)),
            collapsed = json.optBoolean("collapsed", false),
            locked = json.optBoolean("locked", false),
            playing = json.optBoolean("playing", false),
            rememberPosition = json.optBoolean("rememberPosition", true),
            showWatermark = json.optBoolean("showWatermark", true),
            bounds = bounds,
            overlayOrientation = OverlayOrientationMode.fromWire(
                json.optString("overlayOrientation", "auto")
            ).wire
        )
    }

    /**
     * A present key whose value is invalid takes parseConfig's default, not the base value; for
     * example, {"backgroundMode":"neon"} sets "soft". A "bounds" key that is not an object clears
     * the bounds to null.
     */
    fun mergeConfig(base: OverlayConfigModel, patch: JSONObject?): OverlayConfigModel {
        if (patch == null) return base
        val parsed = parseConfig(patch)
        return base.copy(
            fontSize = if (patch.has("fontSize")) parsed.fontSize else base.fontSize,
            backgroundOpacity = if (patch.has("backgroundOpacity")) parsed.backgroundOpacity else base.backgroundOpacity,
            scrollSpeed = if (patch.has("scrollSpeed")) parsed.scrollSpeed else base.scrollSpeed,
            backgroundMode = if (patch.has("backgroundMode")) parsed.backgroundMode else base.backgroundMode,
            textContrast = if (patch.has("textContrast")) parsed.textContrast else base.textContrast,
            readingBackground = if (patch.has("readingBackground")) parsed.readingBackground else base.readingBackground,
            outlineStrength = if (patch.has("outlineStrength")) parsed.outlineStrength else base.outlineStrength,
            textAlignment = if (patch.has("textAlignment")) parsed.textAlignment else base.textAlignment,
            lineHeight = if (patch.has("lineHeight")) parsed.lineHeight else base.lineHeight,
            controlsAutoHide = if (patch.has("controlsVisibilityMode") || patch.has("controlsAutoHide")) {
                // Either key triggers the update, and the parsed value already applies
                // parseConfig's precedence between them.
                parsed.controlsAutoHide
            } else {
                base.controlsAutoHide
            },
            autoHideDelaySeconds = if (patch.has("autoHideDelaySeconds")) parsed.autoHideDelaySeconds else base.autoHideDelaySeconds,
            hideDuringPlayback = if (patch.has("hideDuringPlayback")) parsed.hideDuringPlayback else base.hideDuringPlayback,
            autoHideReveal = if (patch.has("autoHideReveal")) parsed.autoHideReveal else base.autoHideReveal,
            edgeStripWidthPx = if (patch.has("edgeStripWidthPx")) parsed.edgeStripWidthPx else base.edgeStripWidthPx,
            collapsed = if (patch.has("collapsed")) parsed.collapsed else base.collapsed,
            locked = if (patch.has("locked")) parsed.locked else base.locked,
            playing = if (patch.has("playing")) parsed.playing else base.playing,
            rememberPosition = if (patch.has("rememberPosition")) parsed.rememberPosition else base.rememberPosition,
            showWatermark = if (patch.has("showWatermark")) parsed.showWatermark else base.showWatermark,
            bounds = if (patch.has("bounds")) parsed.bounds else base.bounds,
            overlayOrientation = if (patch.has("overlayOrientation")) {
                parsed.overlayOrientation
            } else {
                base.overlayOrientation
            }
        )
    }

    /**
     * For example, clamp(5f, 1f, 3f) returns 3f and clamp(-2f, 1f, 3f) returns 1f.
     */
    fun clamp(value: Float, minValue: Float, maxValue: Float): Float = maxOf(minValue, minOf(maxValue, value))

    fun clampInt(value: Int, minValue: Int, maxValue: Int): Int = maxOf(minValue, minOf(maxValue, value))

    /**
     * Matching ignores case and surrounding whitespace, so " Solid " becomes "solid".
     */
    private fun normalizeEnum(value: String, allowed: Set<String>, fallback: String): String {
        val normalized = value.trim().lowercase()
        return if (allowed.contains(normalized)) normalized else fallback
    }

    /**
     * A section is dropped when its text is blank after truncation; kept text is not trimmed.
     */
    private fun parseSection(item: JSONObject, index: Int): OverlaySectionModel? {
        val text = item.optString("text", "").take(OverlayConstants.MAX_SECTION_TEXT_CHARS)
        if (text.isBlank()) return null
        // The positional fallback also applies when the supplied title is blank after truncation.
        val title = item.optString("title", "Section ${index + 1}")
            .take(OverlayConstants.MAX_SECTION_TITLE_CHARS)
            .ifBlank { "Section ${index + 1}" }
        // The id is neither trimmed nor length-limited; only a blank id gets the positional
        // default.
        val id = item.optString("id", "section-${index + 1}")
            .ifBlank { "section-${index + 1}" }
        return OverlaySectionModel(id = id, title = title, text = text)
    }

    /**
     * Only the exact widths in the allowed set are kept; any other value, including nearby ones,
     * becomes 4.
     */
    private fun normalizeEdgeStrip(value: Int): Int {
        return when (value) {
            in OverlaySettingsDefaults.EDGE_STRIP_WIDTHS_PX -> value
            else -> 4
        }
    }

}
