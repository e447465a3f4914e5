/*
 * Holds a device's reported state as a serializable, open data holder. Every property but address
 * and serialNumber defaults to null, so a missing value stays distinct from false or zero.
 */
package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
open class DeviceState {
	val address: String = ""
	open val serialNumber: String = ""
	var isConnected: Boolean? = null
	var connectionCode: String? = null
	var batteryLevel: Int? = null
	var status: String? = null
	var allowHid: Boolean? = null
	var isCharging: Boolean? = null
	var isSearchingToReconnect: Boolean? = null
	var prefersReconnect: Boolean? = null
	var reconnectTimeout: Int? = null
	var preferredAimMode: AimMode? = null
	var preferredTriggerMode: TriggerMode? = null
	var prefersShutdownOnCharge: Boolean? = null
	/**
	 * These two properties are kept as raw JSON objects and are not mapped to typed fields.
	 */
	var rules: JsonObject? = null
	var decoderBoardSettings: JsonObject? = null
	var reconnect: Boolean? = null
}
