package com.belrivio.intent_library.models.actions

/**
 * Action to stop related search for light tags.
 */
class StopSearchForLightTagsAction : IAction {

    /**
     * Not marked as a device action, unlike stopping reconnection.
     */
    override val isDeviceAction: Boolean
        get() = false
}
