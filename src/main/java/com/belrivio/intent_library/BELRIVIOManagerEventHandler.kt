/*
 * Callback interface for device search and light-tag events, with empty default bodies so that
 * implementers override only the events they need.
 */
package com.belrivio.intent_library

import com.belrivio.intent_library.models.general.DeviceSearchEvent
import com.belrivio.intent_library.models.general.LightTagFoundEvent

interface BELRIVIOManagerEventHandler {
    fun deviceFound(event: DeviceSearchEvent) {}
    fun deviceRemoved(event: DeviceSearchEvent) {}

    fun lightTagFound(event: LightTagFoundEvent) {}
}
