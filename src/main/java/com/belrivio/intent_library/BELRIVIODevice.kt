package com.belrivio.intent_library

import com.belrivio.intent_library.models.actions.DisconnectAction
import com.belrivio.intent_library.models.actions.GetDeviceInfoAction
import com.belrivio.intent_library.models.actions.GetDeviceInfoResponse
import com.belrivio.intent_library.models.actions.IsConnectedAction
import com.belrivio.intent_library.models.actions.PerformSoftwareUpdateAction
import com.belrivio.intent_library.models.actions.SetDecoderBoardSettingsAction
import com.belrivio.intent_library.models.actions.SetDeviceSettingsAction
import com.belrivio.intent_library.models.actions.SetLEDColorAction
import com.belrivio.intent_library.models.actions.SetLayoutAction
import com.belrivio.intent_library.models.actions.SetLayoutForAction
import com.belrivio.intent_library.models.actions.SetScreenOrientationAction
import com.belrivio.intent_library.models.actions.SoftwareUpdateInfo
import com.belrivio.intent_library.models.actions.StopReconnectingAction
import com.belrivio.intent_library.models.actions.TriggerBeeperBurstAction
import com.belrivio.intent_library.models.actions.TriggerImagerAction
import com.belrivio.intent_library.models.actions.TriggerLEDBurstAction
import com.belrivio.intent_library.models.actions.TriggerSOSAction
import com.belrivio.intent_library.models.actions.TriggerVibratorBurstAction
import com.belrivio.intent_library.models.actions.UpdateLayoutAction
import com.belrivio.intent_library.models.actions.ValidateSoftwareUpdateAction
import com.belrivio.intent_library.models.general.AimMode
import com.belrivio.intent_library.models.general.DeviceState
import com.belrivio.intent_library.models.general.RequestFailedException
import com.belrivio.intent_library.models.general.ScreenOrientation
import com.belrivio.intent_library.models.general.TriggerMode
import com.belrivio.intent_library.models.layouts.BELRIVIOLayout
import com.belrivio.intent_library.util.Task

/**
 * Class representing a connected device
 *
 * @property deviceState - Current device state. DO NOT SET THIS VARIABLE DIRECTLY!!!
 */
class BELRIVIODevice internal constructor(state: DeviceState) {
    private fun getService(): BELRIVIOService? {
        return BELRIVIOService.currentService
    }

    /**
     * The service is looked up again on every call, never stored, so each action uses whichever
     * service is current at that moment.
     */
    private fun getServiceOrThrow(): BELRIVIOService {
        return getService() ?: throw IllegalStateException("Service is not available")
    }

    // device state

    /**
     * _Read Only_ serial number of the device.
     */
    val serialNumber get() = deviceState.serialNumber

    /**
     * _Read Only_ address of the device.
     */
    val address get() = deviceState.address

    /**
     * prefersReconnect -  `true` if the device should be reconnected when the connection is lost.
     */
    var prefersReconnect
        get() = deviceState.prefersReconnect
        set(value) {
            // The local value is set first because sendDeviceState sends the current deviceState.
            // The service reply may then overwrite it.
            deviceState.prefersReconnect = value
            sendDeviceState()
        }

    /**
     * reconnectTimeout - How long reconnecting to this device should be attempted before giving up.
     */
    var reconnectTimeout
        get() = deviceState.reconnectTimeout
        set(value) {
            deviceState.reconnectTimeout = value
            sendDeviceState()
        }

    /**
     * preferredAimMode - the preferred aim mode as defined in [AimMode].
     */
    var preferredAimMode
        get() = deviceState.preferredAimMode
        set(value) {
            deviceState.preferredAimMode = value
            sendDeviceState()
        }

    /**
     * preferredTriggerMode - the preferred trigger mode as defined in [TriggerMode].
     */
    var preferredTriggerMode
        get() = deviceState.preferredTriggerMode
        set(value) {
            deviceState.preferredTriggerMode = value
            sendDeviceState()
        }

    /**
     * prefersShutdownOnCharge -  `true` if the device should shut down when it is charging.
     */
    var prefersShutdownOnCharge
        get() = deviceState.prefersShutdownOnCharge
        set(value) {
            deviceState.prefersShutdownOnCharge = value
            sendDeviceState()
        }

    /**
     * decoderBoardSettings - The decoder board settings associated with the device.
     * See [DeviceState.decoderBoardSettings] for more info
     */
    var decoderBoardSettings
        get() = deviceState.decoderBoardSettings
        set(value) {
            deviceState.decoderBoardSettings = value
            sendDecoderBoardSettings()
        }

    /**
     * _Read Only_ current [batteryLevel] of the device.
     */
    val batteryLevel get() = deviceState.batteryLevel

    /**
     * _Read Only_ current [isCharging] state of the device.
     */
    val isCharging get() = deviceState.isCharging

    /**
     * _Read Only_ current [isSearchingToReconnect] status of the device.
     */
    val isSearchingToReconnect get() = deviceState.isSearchingToReconnect

    /**
     * _Read Only_ whether the device was reconnected.
     */
    val wasReconnected get() = deviceState.reconnect

    /**
     * The getters above read through this field, so they always show the newest state, including a
     * state replaced by a service reply.
     */
    var deviceState: DeviceState = state
        internal set

    /**
     * Gets the device info.
     *
     * @return [GetDeviceInfoResponse]
     *
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun getDeviceInfo(): Task<GetDeviceInfoResponse> {
        return Task {
            val result = getServiceOrThrow().sendAction(GetDeviceInfoAction(), this@BELRIVIODevice).await()
            // success is nullable, and null counts as failure.
            if (result.success == true) {
                // A successful result without data throws NullPointerException inside the task
                // instead of RequestFailedException.
                BELRIVIOService.jsonD.decodeFromJsonElement(GetDeviceInfoResponse.serializer(), result.data!!)
            } else {
                throw RequestFailedException(result)
            }
        }
    }

    /**
     * Sends a connection check for this device.
     */
    fun isConnected(): Task<Unit> {
        return Task {
            // The result is not inspected here, so a response with success false does not raise
            // RequestFailedException in this method.
            getServiceOrThrow().sendAction(IsConnectedAction(), this@BELRIVIODevice).await()
        }
    }

    /**
     * Disconnects this device
     *
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun disconnect(): Task<Unit> {
        return Task {
            // As in isConnected, the returned result is awaited but its success flag is not
            // checked here.
            getServiceOrThrow().sendAction(DisconnectAction(), this@BELRIVIODevice).await()
        }
    }

    /**
     * Stops trying to reconnect to this device
     *
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun stopReconnecting(): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(StopReconnectingAction(), this@BELRIVIODevice).await()
        }
    }

    /**
     * Sets the device layout to a raw XML string
     *
     * @param layoutXML layout XML
     *
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun setLayout(layoutXML: String): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(SetLayoutAction(BELRIVIOLayout(layoutXML)), this@BELRIVIODevice).await()
        }
    }

    /**
     * Sets the device layout without preserving the current layout
     *
     * @param layout The layout to set
     *
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun setLayout(layout: BELRIVIOLayout): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(SetLayoutAction(layout), this@BELRIVIODevice).await()
        }
    }

    /**
     * Sets the device layout to a raw XML string temporarily. After the specified period of time, the device will automatically go back to it's current layout.
     *
     * @param layoutXML layout XML
     * @param timeout - How long the device should display the layout before reverting back to the original layout
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun setLayoutFor(layoutXML: String, timeout: Int): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(SetLayoutForAction(BELRIVIOLayout(layoutXML), timeout), this@BELRIVIODevice).await()
        }
    }

    /**
     * Sets the device layout temporarily. After the specified period of time, the device will automatically go back to it's current layout.
     *
     * @param layout the layout to set
     * @param timeout - How long the device should display the layout before reverting back to the original layout
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun setLayoutFor(layout: BELRIVIOLayout, timeout: Int): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(SetLayoutForAction(layout, timeout), this@BELRIVIODevice).await()
        }
    }

    /**
     * Sets configured layout parameters to the current layout
     *
     * @param parameters layout parameters to update
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun updateLayout(parameters: Map<String, String>): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(UpdateLayoutAction(parameters), this@BELRIVIODevice).await()
        }

    }

    /**
     * Sets the LED color on the device.
     * @param red Red
     * @param green Green
     * @param blue Blue
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun setLEDColor(red: Int, green: Int, blue: Int): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(SetLEDColorAction(red, green, blue), this@BELRIVIODevice).await()
        }
    }

    /**
     * Sets the LED color on the device via hex.
     * @param hexStr - hex defining the LED color. Hex values with the following formats are accepted: "0xFFFFFF", "FFFFFF", "0xFFF", "FFF"
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun setLEDColorHex(hexStr: String): Task<Unit> {
        return Task {
            // Any "0x" or "#" anywhere in the string is removed, not only a leading prefix. A
            // length other than 3 or 6 after cleaning leaves the components at -1 and ends in the
            // IllegalArgumentException below.
            val hexCleaned = hexStr.replace("0x", "").replace("#", "")
            var red = -1
            var green = -1
            var blue = -1

            if (hexCleaned.length == 3) {
                // check valid
                hexCleaned.toInt(16)
                // Each short-form digit stands for itself repeated (x 17), so "F80" gives red 255,
                // green 136, blue 0 and "FFF" gives 255 each.
                red = hexCleaned.substring(0, 1).toInt(16) * 17
                green = hexCleaned.substring(1, 2).toInt(16) * 17
                blue = hexCleaned.substring(2, 3).toInt(16) * 17
            } else if (hexCleaned.length == 6) {
                // A non-hex pair makes toInt(16) throw NumberFormatException here, before the -1
                // check is reached. For example, "FF8000" gives red 255, green 128, blue 0.
                red = hexCleaned.substring(0, 2).toInt(16)
                green = hexCleaned.substring(2, 4).toInt(16)
                blue = hexCleaned.substring(4, 6).toInt(16)
            }

            // -1 marks a component that was never parsed; every successful parse yields 0..255, so
            // it cannot clash with a real value.
            if (red != -1 && green != -1 && blue != -1) {
                getServiceOrThrow().sendAction(SetLEDColorAction(red, green, blue), this@BELRIVIODevice).await()
            } else {
                throw IllegalArgumentException(
                    "Invalid hex for setLEDColor\n" + "Make sure your hex has one of the following formats: \"0xFFFFFF\", \"FFFFFF\", \"0xFFF\", \"FFF\""
                )
            }
        }
    }

    /**
     * Triggers the beeper on the device.
     * @param repeat Number of times to repeat the sequence
     * @param duration Duration of the burst
     * @param pulseDuration Duration of a single pulse
     * @param intensity Intensity of the beeper
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun triggerBeeperBurst(repeat: Int, duration: Int, pulseDuration: Int, intensity: Int): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(TriggerBeeperBurstAction(repeat, duration, pulseDuration, intensity), this@BELRIVIODevice).await()
        }
    }

    /**
     * Triggers the LED on the device.
     * @param repeat Number of times to repeat the sequence
     * @param duration Duration of the burst
     * @param pulseDuration Duration of a single pulse
     * @param red Red
     * @param green Green
     * @param blue Blue
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun triggerLEDBurst(repeat: Int, duration: Int, pulseDuration: Int, red: Int, green: Int, blue: Int): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(TriggerLEDBurstAction(repeat, duration, pulseDuration, red, green, blue), this@BELRIVIODevice).await()
        }
    }

    /**
     * Triggers the vibrator on the device.
     * @param repeat Number of times to repeat the sequence
     * @param duration Duration of the burst
     * @param pulseDuration Duration of a single pulse
     * @param intensity Intensity of the vibration
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun triggerVibratorBurst(repeat: Int, duration: Int, pulseDuration: Int, intensity: Int): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(TriggerVibratorBurstAction(repeat, duration, pulseDuration, intensity), this@BELRIVIODevice).await()
        }
    }

    /**
     * Triggers the SOS sequence on the device.
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun triggerSOS(): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(TriggerSOSAction(), this@BELRIVIODevice).await()
        }
    }

    /**
     * Triggers the imager scanner on the device.
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun triggerImager(duration: Int): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(TriggerImagerAction(duration), this@BELRIVIODevice).await()
        }
    }

    /**
     * Sends the [deviceState] settings to the service and, on success,
     * replaces [deviceState] with the [DeviceState] it returns
     */
    private fun sendDeviceState() {
        // Reads deviceState, so callers must assign the new value before calling this.
        val action = SetDeviceSettingsAction(deviceState)

        // Without a service the change stays local only. A failed response or one without data
        // keeps the local state.
        getService()?.sendAction(action, this)?.onSuccess { result ->
            result.data?.let { stateJson ->
                deviceState = BELRIVIOService.jsonD.decodeFromJsonElement(DeviceState.serializer(), stateJson)
            }
        }
    }

    /**
     * Sends the [deviceState] [decoderBoardSettings] to the service
     */
    private fun sendDecoderBoardSettings() {
        // Setting decoderBoardSettings to null stores the null first and then fails here, so the
        // setter throws but the local state is already changed.
        decoderBoardSettings ?: throw IllegalStateException("Cannot send decoder board settings if none are set")
        // The property has a custom getter, so it cannot be smart-cast after the null check; the
        // !! restates the check.
        val action = SetDecoderBoardSettingsAction(decoderBoardSettings!!)

        // Nothing is sent when no service is available, and the response is never inspected.
        getService()?.sendAction(action, this)
    }

    /**
     * Validates the software update at the file path and with the security token. Call this before performSoftwareUpdate to get the SoftwareUpdateInfo objects for performSoftwareUpdate.
     *
     * @param filePath - File path of your software update file.
     * @param securityToken - Security token of your software update file.
     *
     * @return [SoftwareUpdateInfo] instance.
     *
     * @exception RequestFailedException if the request is unsuccessful
     */
    fun validateSoftwareUpdate(filePath: String, securityToken: String): Task<SoftwareUpdateInfo> {
        return Task {
            val result = getServiceOrThrow().sendAction(ValidateSoftwareUpdateAction(filePath, securityToken), this@BELRIVIODevice).await()
            if (result.success == true) {
                // Same as getDeviceInfo: success with null data throws NullPointerException, not
                // RequestFailedException.
                BELRIVIOService.jsonD.decodeFromJsonElement(SoftwareUpdateInfo.serializer(), result.data!!)
            } else {
                throw RequestFailedException(result)
            }
        }
    }

    /**
     * selectedComponents defaults to null and is passed to the action unchanged; the
     * SoftwareUpdateInfo values come from validateSoftwareUpdate.
     */
    fun performSoftwareUpdate(filePath: String, securityToken: String, selectedComponents: List<SoftwareUpdateInfo>? = null): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(PerformSoftwareUpdateAction(filePath, securityToken, selectedComponents), this@BELRIVIODevice).await()
        }
    }

    fun setScreenRotation(rotation: ScreenOrientation): Task<Unit> {
        return Task {
            getServiceOrThrow().sendAction(SetScreenOrientationAction(rotation), this@BELRIVIODevice).await()
        }
    }
}
