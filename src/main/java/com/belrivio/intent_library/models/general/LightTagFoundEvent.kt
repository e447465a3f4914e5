package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable

/** A light tag that a search found. */
@Serializable
class LightTagFoundEvent(val macAddress: String, val serialNumber: String? = null)
