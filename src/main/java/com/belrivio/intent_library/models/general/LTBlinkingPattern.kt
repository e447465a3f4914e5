package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable

/** Whether a light tag lights steadily or blinks. */
@Serializable
enum class LTBlinkingPattern {
    STATIC,
    BLINKING
}
