package com.belrivio.intent_library.models.actions

import kotlinx.serialization.Serializable

/**
 * Stays null when the response omits the code.
 */
@Serializable
class GetConnectionCodeResponse {
    /** The code that a device can connect with. */
    var connectionCode: String? = null
        private set
}
