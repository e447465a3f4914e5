package com.belrivio.intent_library.models.actions

/** Action to sound the device's beeper in a burst. */
class TriggerBeeperBurstAction(repeat: Int, duration: Int, pulseDuration: Int, val intensity: Int) :
    TriggerBurstAction(repeat, duration, pulseDuration, mapOf("intensity" to intensity))
