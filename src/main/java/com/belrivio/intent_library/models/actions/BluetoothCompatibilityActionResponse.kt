/*
 * Serializable reply holding two nullable flags that callers can read but only deserialization
 * fills in.
 */
package com.belrivio.intent_library.models.actions

import kotlinx.serialization.Serializable

@Serializable
class BluetoothCompatibilityActionResponse {
    var bluetoothCompatibilityModeActive: Boolean? = null
        private set

    /**
     * Stays null when the decoded JSON omits this key.
     */
    var canChange: Boolean? = null
        private set
}
