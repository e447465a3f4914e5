package com.belrivio.intent_library.models.actions

/** Action to flash the device's LED in a colour in a burst. */
class TriggerLEDBurstAction(repeat: Int, duration: Int, pulseDuration: Int, val red: Int, val green: Int, val blue: Int) :
    TriggerBurstAction(repeat, duration, pulseDuration, mapOf("red" to red, "green" to green, "blue" to blue))
