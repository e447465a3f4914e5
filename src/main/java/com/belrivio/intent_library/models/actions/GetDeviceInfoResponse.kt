/*
 * Models a device-info reply as the inherited DeviceState fields plus a battery value and several
 * component version strings, read and written through kotlinx.serialization.
 */
package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.models.general.DeviceState
import kotlinx.serialization.Serializable

@Serializable
public class GetDeviceInfoResponse : DeviceState() {
    /**
     * Each added field defaults to null, so input lacking any of these keys still decodes and
     * leaves that field null.
     */
    public val battery: Int? = null
    public val hardwareVersion: String? = null
    public val firmwareVersion: String? = null
    public val bleFirmwareVersion: String? = null
    public val bleScriptVersion: String? = null
    public val bootloaderVersion: String? = null
    public val imagerFirmwareVersion: String? = null
}
