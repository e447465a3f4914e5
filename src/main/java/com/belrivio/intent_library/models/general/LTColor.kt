package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable

/** The colours a light tag can light in. */
@Serializable
enum class LTColor {
    RED,
    GREEN,
    BLUE,
    YELLOW,
    WHITE
}
