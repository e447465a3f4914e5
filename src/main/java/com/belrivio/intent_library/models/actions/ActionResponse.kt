package com.belrivio.intent_library.models.actions

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * All fields start null and have private setters, so values are set only by deserialization; a key
 * missing from the response leaves its field null.
 */
@Serializable
class ActionResponse {
    /** The name of the responding action. */
    var name: String? = null
        private set

    /** True if the action was successful, false if not. */
    var success: Boolean? = null
        private set

    /** Action specific data. It can be null. */
    var data: JsonObject? = null
        private set

    /** A human readable success or failure message. */
    var message: String? = null
        private set

    /** A serialized string of a Throwable in case an error occurred. */
    var throwable: String? = null
        private set
}
