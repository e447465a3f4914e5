package com.belrivio.intent_library.models.actions

/** Action to trigger the SOS sequence on the device. */
class TriggerSOSAction : IAction {
    override val isDeviceAction = true
}
