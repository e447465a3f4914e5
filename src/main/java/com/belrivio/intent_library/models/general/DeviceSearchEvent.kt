package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable

/** A BELRIVIO device that a search saw or lost. */
@Serializable
class DeviceSearchEvent(val address: String, val serialNumber: String? = null)
