package com.belrivio.intent_library.models.actions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A burst of pulses on one of the device's outputs, with the values that the output takes besides. */
abstract class TriggerBurstAction(
    val repeat: Int,
    val duration: Int,
    val pulseDuration: Int,
    private val outputValues: Map<String, Int>,
) : IAction {
    override val isDeviceAction = true

    override val dataJson: JsonObject
        get() = buildJsonObject {
            put("repeat", repeat)
            put("duration", duration)
            put("pulseDuration", pulseDuration)
            outputValues.forEach { (key, value) -> put(key, value) }
        }
}
