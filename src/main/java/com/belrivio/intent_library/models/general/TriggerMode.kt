package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable

/** What triggers a scan: the device's button or a motion. */
@Serializable
enum class TriggerMode {
    BUTTON_TRIGGER,
    MOTION_TRIGGER
}
