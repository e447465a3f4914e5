package com.belrivio.intent_library.models.actions

/** Action to cancel the search for BELRIVIO devices. */
class CancelSearchAction : IAction {
    override val isDeviceAction = false
}
