package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable

/**
 * How light tags light up: colour, intensity in percent and pattern.
 */
@Serializable
class LightTagIlluminationConfig(val color: LTColor, val intensity: Int, val pattern: LTBlinkingPattern) {
    companion object {
        /** Green at full intensity, lit steadily. */
        val default = LightTagIlluminationConfig(LTColor.GREEN, 100, LTBlinkingPattern.STATIC)
    }
}
