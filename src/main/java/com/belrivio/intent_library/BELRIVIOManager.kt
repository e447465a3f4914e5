package com.belrivio.intent_library

import android.util.Log
import com.belrivio.intent_library.models.actions.ActionResponse
import com.belrivio.intent_library.models.actions.AttachLightTagAction
import com.belrivio.intent_library.models.actions.BluetoothCompatibilityAction
import com.belrivio.intent_library.models.actions.BluetoothCompatibilityActionResponse
import com.belrivio.intent_library.models.actions.CancelAllConnectAction
import com.belrivio.intent_library.models.actions.CancelConnectAction
import com.belrivio.intent_library.models.actions.CancelSearchAction
import com.belrivio.intent_library.models.actions.ConnectToAddressAction
import com.belrivio.intent_library.models.actions.ConnectToConnectionCodeAction
import com.belrivio.intent_library.models.actions.DetachLightTagAction
import com.belrivio.intent_library.models.actions.DisplayConnectActivityAction
import com.belrivio.intent_library.models.actions.GetConnectionCodeAction
import com.belrivio.intent_library.models.actions.GetConnectionCodeResponse
import com.belrivio.intent_library.models.actions.GetInitialConnectionManagerInfosAction
import com.belrivio.intent_library.models.actions.SearchForLightTagsAction
import com.belrivio.intent_library.models.actions.SearchForBelrivioDevicesAction
import com.belrivio.intent_library.models.actions.SetAppInBackgroundScreenAction
import com.belrivio.intent_library.models.actions.SetConnectionManagerSettingsAction
import com.belrivio.intent_library.models.actions.SetDesiredLightTagsAction
import com.belrivio.intent_library.models.actions.SetDesiredLightTagsWithMacAddressAction
import com.belrivio.intent_library.models.actions.StopSearchForLightTagsAction
import com.belrivio.intent_library.models.general.DeviceState
import com.belrivio.intent_library.models.general.LTBlinkingPattern
import com.belrivio.intent_library.models.general.LTColor
import com.belrivio.intent_library.models.general.LightTagIlluminationConfig
import com.belrivio.intent_library.models.general.RequestFailedException
import com.belrivio.intent_library.models.layouts.BELRIVIOLayout
import com.belrivio.intent_library.util.Task
import com.belrivio.intent_library.util.handle
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import unnamed.NimBuildInfo
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BELRIVIOManager {

    val isActive: Boolean
        get() = BELRIVIOService.isServiceActive

    /**
     * While settings is null, this reads null and the setter changes nothing and sends nothing.
     */
    var allowMultiDevice: Boolean?
        get() = settings?.allowMultiDevice
        set(value) {
            settings?.allowMultiDevice = value
            sendConnectionManagerSettings()
        }

    var interpretButtonAsMotionTrigger: Boolean?
        get() = settings?.interpretButtonAsMotionTrigger
        set(value) {
            settings?.interpretButtonAsMotionTrigger = value
            sendConnectionManagerSettings()
        }

    private val _devices = atomic(CopyOnWriteArrayList<BELRIVIODevice>())
    /**
     * A snapshot copy, so iterating it is unaffected by later adds or removals.
     */
    val devices: List<BELRIVIODevice>
        get() = _devices.value.toList()

    /**
     * deviceState.isConnected is nullable, so an unknown state counts as not connected.
     */
    val connectedDevices: List<BELRIVIODevice>
        get() = devices.filter { it.deviceState.isConnected == true }

    /**
     * Every assignment, including an unchanged value, sends the settings to the service.
     */
    var settings: ManagerSettings? = null
        set(value) {
            field = value
            sendConnectionManagerSettings()
        }

    /**
     * Throws when no service is running. Inside a Task this fails the task rather than the caller.
     */
    private val service: BELRIVIOService
        get() = BELRIVIOService.currentService ?: throw IllegalStateException("Service is not available")

    //region initialSetup
    fun getInitialManagerInfos(): Task<Unit> = Task {
        val result = service.sendAction(GetInitialConnectionManagerInfosAction()).await()
        // Uses "allDevices" when present and falls back to "connectedDevices" otherwise.
        val devicesJson = (result.data?.get("allDevices") ?: result.data?.get("connectedDevices"))?.jsonArray?.toList()
        // Entries without an address are skipped. If the response carries no device list at all,
        // the set is empty, so every device known here is reported as disconnected and removed
        // below.
        val allAddresses = devicesJson?.mapNotNull { it.jsonObject["address"]?.jsonPrimitive?.contentOrNull }?.toMutableSet() ?: emptySet()

        // A failure while building devices is logged and swallowed, so the settings below are
        // still applied and the task still completes.
        try {
            devicesJson?.forEach {
                addOrUpdateDevice(it.jsonObject)
            }

            // Devices the service no longer reports are treated as disconnected and removed
            allAddresses.let { addr ->
                devices.filter { device -> !addr.contains(device.deviceState.address) }.forEach { deviceToRemove ->
                    service.deviceEventHandler?.didDisconnect(deviceToRemove, "Unknown")
                    // Removed only from the local list. The weak entry in globalDevicesMap stays,
                    // so a later update for the same address reuses the same BELRIVIODevice object.
                    removeDevice(deviceToRemove.deviceState.address)
                }
            }
        } catch (t: Exception) {
            Log.e(TAG, "Error on creating devices")
            t.handle(TAG)
        }
        // Assigning settings goes through its setter, which pushes non-null settings back to the
        // service. A missing "settings" object clears them and sends nothing.
        result.data?.get("settings")?.jsonObject?.let {
            settings = BELRIVIOService.jsonD.decodeFromJsonElement(ManagerSettings.serializer().nullable, it)
        } ?: run {
            settings = null
        }
    }
    //endregion

    //region devices
    fun getDeviceWithAddress(address: String): BELRIVIODevice? {
        // The local list is searched first. The global map also finds a device that was dropped
        // from the list but is still strongly held elsewhere, as long as its weak reference has
        // not been cleared.
        return _devices.value.toList().firstOrNull { it.address == address } ?: globalDevicesMap.value[address]?.get()
    }

    // Responses are handled on worker threads while events arrive on the main thread: one at a
    // time, so an address never gets two devices.
    @Synchronized
    fun addOrUpdateDevice(json: JsonObject): BELRIVIODevice {
        val deviceState = BELRIVIOService.jsonD.decodeFromJsonElement<DeviceState>(json)
        var result: BELRIVIODevice
        val oldDevice = getDeviceWithAddress(deviceState.address)
        if (oldDevice != null) {
            // The state is updated in place so that callers holding this object see the new state
            // without looking it up again.
            oldDevice.deviceState = deviceState
            // A device found again through the global map after it was dropped is listed again.
            _devices.update { devices ->
                if (devices.none { it === oldDevice }) devices.add(oldDevice)
                devices
            }

            // Refreshes the weak entry so the address maps to the object just updated.
            globalDevicesMap.update { devices ->
                devices[deviceState.address] = WeakReference(oldDevice)
                devices
            }
           result = oldDevice
        } else {
            val newDevice = BELRIVIODevice(deviceState)
            // The list is mutated in place and the same instance is returned, so readers only see
            // it through the copy made by `devices`.
            _devices.update { devices ->
                devices.add(newDevice)
                devices
            }

            globalDevicesMap.update { devices ->
                devices[deviceState.address] = WeakReference(newDevice)
                devices
            }
            result = newDevice
        }
        return result
    }

    /**
     * By default the global weak entry is kept, so the same object can be found again by address.
     */
    fun removeDevice(device: BELRIVIODevice, removeFromGlobalDevices: Boolean = false) {
        removeDevice(device.address, removeFromGlobalDevices)
    }
    fun removeDevice(address: String, removeFromGlobalDevices: Boolean = false) {
        _devices.update { devices ->
            devices.removeIf { it.address == address }
            devices
        }
        if (removeFromGlobalDevices) {
            globalDevicesMap.update { devices ->
                devices.remove(address)
                devices
            }
        }
    }
    //endregion

    //region search

    fun displayConnectActivity(): Task<Unit> = Task {
        service.sendAction(DisplayConnectActivityAction()).await()
    }

    fun searchForBelrivioDevices(): Task<Unit> = Task {
        service.sendAction(SearchForBelrivioDevicesAction()).await()
    }

    fun cancelSearch(): Task<Unit> = Task {
        service.sendAction(CancelSearchAction()).await()
    }

    fun searchForLightTags(): Task<Unit> = Task {
        service.sendAction(SearchForLightTagsAction()).await()
    }

    fun stopSearchForLightTags(): Task<Unit> = Task {
        service.sendAction(StopSearchForLightTagsAction()).await()
    }

    //endregion

    //region connect
    /**
     * Connects to a BELRIVIO device with the given address.
     */
    fun connectToAddress(address: String, scanTimeout: Int? = null): Task<BELRIVIODevice> = Task {
        handleConnectResult(service.sendAction(ConnectToAddressAction(address, scanTimeout)).await())
    }

    /**
     * Connects to a BELRIVIO device with a specific connection code.
     *
     * @param connectionCode The connection code used to connect to the device.
     * @param scanTimeout Optional timeout for the connection scan.
     */
    fun connectToConnectionCode(connectionCode: String, scanTimeout: Int? = null): Task<BELRIVIODevice> = Task {
        handleConnectResult(service.sendAction(ConnectToConnectionCodeAction(connectionCode, scanTimeout)).await())
    }

    private fun handleConnectResult(result: ActionResponse): BELRIVIODevice {
            if (result.success == true) {
                // A successful response with no data throws NullPointerException inside the task.
                return addOrUpdateDevice(result.data!!)
            } else {
                // The failed response is carried in the exception so callers can inspect it.
                throw RequestFailedException(result)
            }
    }

    /**
     * Cancels an ongoing connection attempt for a device.
     *
     * @param addressOrCode The address or connection code of the device for which the
     * connection attempt should be canceled.
     */
    fun cancelConnect(addressOrCode: String): Task<Unit> = Task {
        service.sendAction(CancelConnectAction(addressOrCode)).await()
    }

    /**
     * Cancels all the ongoing connection attempts.
     */
    fun cancelAllConnect(): Task<Unit> = Task {
        service.sendAction(CancelAllConnectAction()).await()
    }

    /**
     * Retrieves a connection code.
     *
     * Delivers the [GetConnectionCodeResponse] via the returned [Task].
     */
    fun getConnectionCode(): Task<GetConnectionCodeResponse> = Task {
            val result = service.sendAction(GetConnectionCodeAction()).await()
            if (result.success == true) {
                result.data!!.let {
                    BELRIVIOService.jsonD.decodeFromJsonElement(GetConnectionCodeResponse.serializer(), it)
                }
            } else {
                throw RequestFailedException(result)
            }
        }
    //endregion

    //region bluetooth
    private fun sendConnectionManagerSettings() {
        // Fire-and-forget: the action is not awaited. With non-null settings and no running
        // service, this throws IllegalStateException synchronously out of whichever setter called
        // it.
        settings?.let {
            service.sendAction(SetConnectionManagerSettingsAction(it))
        }
    }

    /**
     * Checks if Bluetooth compatibility mode can be changed on the connected BELRIVIO app.
     *
     * Delivers `true` if a change is allowed, else `false`, via the returned [Task].
     */
    fun canChangeCompatibilityMode(): Task<Boolean> = Task {
        val result = service.sendAction(BluetoothCompatibilityAction()).await()
        if (result.success == true) {
            val res = result.data!!.let {
                BELRIVIOService.jsonD.decodeFromJsonElement(BluetoothCompatibilityActionResponse.serializer(), it)
            }
            // A missing canChange field is treated as not allowed.
            res.canChange ?: false
        } else {
            throw RequestFailedException(result)
        }
    }

    /**
     * Changes the Bluetooth compatibility mode on the connected BELRIVIO app.
     *
     * @param active Whether the compatibility mode should be active.
     */
    fun changeBluetoothCompatibilityMode(active: Boolean): Task<Unit> = Task {
        service.sendAction(BluetoothCompatibilityAction(active)).await()
    }
    //endregion

    //region MiscellaneousFeatures
    /**
     * Configures a BELRIVIOApp to display a screen in the background.
     *
     * @param xmlString The screen string to be displayed.
     * @param parameters A map of parameters for the screen as keys and values.
     */
    fun setAppInBackgroundScreen(xmlString: String, parameters: Map<String, String> = mapOf()): Task<Unit> = Task {
        val belrivioScreen = BELRIVIOLayout(xmlString)
        // putAll overwrites any parameter the layout already had under the same key.
        belrivioScreen.parameters.putAll(parameters)
        service.sendAction(SetAppInBackgroundScreenAction(belrivioScreen)).await()
    }

    /**
     * Configures a BELRIVIOApp to display a screen in the background.
     *
     * @param belrivioLayout The screen to be displayed.
     */
    fun setAppInBackgroundScreen(belrivioLayout: BELRIVIOLayout): Task<Unit> = Task {
        service.sendAction(SetAppInBackgroundScreenAction(belrivioLayout)).await()
    }
    //endregion

    //region LTActions
    /**
     * Sets the desired light tags from a list of serial numbers.
     *
     * @param lightTags The list of LightTag serial numbers.
     */
    fun setDesiredLightTags(lightTags: List<String>): Task<Unit> = Task {
        // A call with only a list resolves to this overload, because Kotlin prefers a candidate
        // that needs no default arguments.
        service.sendAction(SetDesiredLightTagsAction(lightTags, LightTagIlluminationConfig.default)).await()
    }

    /**
     * Sets the desired light tags from a list of serial numbers.
     *
     * @param lightTags The list of LightTag serial numbers.
     * @param config LightTagIlluminationConfig
     */
    fun setDesiredLightTags(lightTags: List<String>, config: LightTagIlluminationConfig = LightTagIlluminationConfig.default): Task<Unit> = Task {
        service.sendAction(SetDesiredLightTagsAction(lightTags, config)).await()
    }

    /**
     * Sets the desired light tags from a list of serial numbers.
     *
     * @param lightTags The list of LightTag serial numbers.
     * @param color The color configuration for the LightTag.
     * @param intensity The intensity of the illumination.
     * @param pattern The blinking pattern configuration for the LightTag.
     */
    fun setDesiredLightTags(lightTags: List<String>, color: LTColor, intensity: Int = LightTagIlluminationConfig.default.intensity, pattern: LTBlinkingPattern = LightTagIlluminationConfig.default.pattern): Task<Unit> = Task {
        service.sendAction(SetDesiredLightTagsAction(lightTags, LightTagIlluminationConfig(color, intensity, pattern))).await()
    }

    /**
     * @param macAddresses The list of LightTag mac addresses.
     */
    fun setDesiredLightTagsWithMacAddress(macAddresses: List<String>) = Task {
        service.sendAction(SetDesiredLightTagsWithMacAddressAction(macAddresses, LightTagIlluminationConfig.default)).await()
    }

    /**
     * @param macAddresses The list of LightTag mac addresses.
     * @param config LightTagIlluminationConfig
     */
    fun setDesiredLightTagsWithMacAddress(macAddresses: List<String>, config: LightTagIlluminationConfig = LightTagIlluminationConfig.default) = Task {
        service.sendAction(SetDesiredLightTagsWithMacAddressAction(macAddresses, config)).await()
    }

    /**
     * @param macAddresses The list of LightTag mac addresses.
     * @param color The color configuration for the LightTag.
     * @param intensity The intensity of the illumination.
     * @param pattern The blinking pattern configuration for the LightTag.
     */
    fun setDesiredLightTagsWithMacAddress(macAddresses: List<String>, color: LTColor, intensity: Int = LightTagIlluminationConfig.default.intensity, pattern: LTBlinkingPattern = LightTagIlluminationConfig.default.pattern) = Task {
        service.sendAction(SetDesiredLightTagsWithMacAddressAction(macAddresses, LightTagIlluminationConfig(color, intensity, pattern))).await()
    }

    /**
     * Attaches a light tag to a location.
     *
     * @param macAddress The MAC address of the light tag.
     * @param location The name of the location.
     */
    fun attachLightTag(macAddress: String, location: String) = Task {
        service.sendAction(AttachLightTagAction(macAddress, location)).await()
    }

    fun detachLightTag(macAddress: String) = Task {
        service.sendAction(DetachLightTagAction(macAddress)).await()
    }

    //endregion

    companion object {
        /**
         * simpleName is nullable, hence String?.
         */
        private val TAG: String? = BELRIVIOManager::class.simpleName
        /**
         * Exposed to Java as a static getInstance(). The lazy delegate creates the single instance
         * once, synchronized by default.
         */
        @JvmStatic
        val instance: BELRIVIOManager by lazy { BELRIVIOManager() }

        /**
         * Shared across all instances. Weak references let devices nobody holds be collected.
         * Cleared entries stay in the map until removeDevice is called with
         * removeFromGlobalDevices = true.
         */
        private val globalDevicesMap = atomic(ConcurrentHashMap<String, WeakReference<BELRIVIODevice>>())
    }

    init {
        Log.d(TAG, "Creating BELRIVIOManager ${NimBuildInfo.VERSION_NAME}")
    }

}
