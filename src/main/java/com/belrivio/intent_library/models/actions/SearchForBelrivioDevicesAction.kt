package com.belrivio.intent_library.models.actions

/** Action to search for BELRIVIO devices in range. */
class SearchForBelrivioDevicesAction : IAction {
    override val isDeviceAction = false
}
