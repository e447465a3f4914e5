package com.belrivio.intent_library.models.general

/**
 * A rotation of the device's screen in degrees, plain or mirrored.
 */
enum class ScreenOrientation(val orientation: Int, val mirror: Boolean) {
    ROTATION_0(0, false),
    ROTATION_90(90, false),
    ROTATION_180(180, false),
    ROTATION_270(270, false),
    ROTATION_0_MIRRORED(0, true),
    ROTATION_90_MIRRORED(90, true),
    ROTATION_180_MIRRORED(180, true),
    ROTATION_270_MIRRORED(270, true)
}
