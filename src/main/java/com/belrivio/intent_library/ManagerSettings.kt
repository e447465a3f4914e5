package com.belrivio.intent_library

import kotlinx.serialization.Serializable

/**
 * Serializable manager options held as nullable flags, so each one starts as null rather than
 * false.
 */
@Serializable
class ManagerSettings {
    var allowMultiDevice: Boolean? = null
    var interpretButtonAsMotionTrigger: Boolean? = null
}
