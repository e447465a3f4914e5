package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable

/** Whether the device's aimer is on. */
@Serializable
enum class AimMode {
    ON,
    OFF
}
