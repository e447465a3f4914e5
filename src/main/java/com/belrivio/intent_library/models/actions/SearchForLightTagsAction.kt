package com.belrivio.intent_library.models.actions

/** Action to search for light tags in range. */
class SearchForLightTagsAction : IAction {
    override val isDeviceAction = false
}
