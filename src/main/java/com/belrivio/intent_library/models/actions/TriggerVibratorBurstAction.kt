package com.belrivio.intent_library.models.actions

/** Action to run the device's vibrator in a burst. */
class TriggerVibratorBurstAction(repeat: Int, duration: Int, pulseDuration: Int, val intensity: Int) :
    TriggerBurstAction(repeat, duration, pulseDuration, mapOf("intensity" to intensity))
