/*
 * Callback interface for events from a BELRIVIODevice, such as connection, scans, buttons,
 * triggers, charging, battery, touch and software updates. Every method has an empty default body,
 * so an implementer overrides only the events it needs, and each call carries the device that
 * raised it.
 */
package com.belrivio.intent_library

import com.belrivio.intent_library.models.general.Barcode

interface BELRIVIODeviceEventHandler {
    fun didConnectAndInit(device: BELRIVIODevice) {}

    fun didDisconnect(device: BELRIVIODevice, reason: String) {}

    fun didScanBarcode(device: BELRIVIODevice, barcode: Barcode) {}

    fun didClickButton(device: BELRIVIODevice, button: String) {}

    fun didStartCharging(device: BELRIVIODevice) {}

    fun didStopCharging(device: BELRIVIODevice) {}

    fun batteryLevelChanged(device: BELRIVIODevice, newBatteryLevel: Int) {}

    fun didTouch(device: BELRIVIODevice, x: Double, y: Double) {}

    /**
     * Single, double and triple triggers come through separate callbacks, so handling all three
     * means overriding each one.
     */
    fun didTrigger(device: BELRIVIODevice) {}

    fun didDoubleTrigger(device: BELRIVIODevice) {}

    fun didTripleTrigger(device: BELRIVIODevice) {}

    fun softwareUpdateProgress(device: BELRIVIODevice, progressPercent: Int) {}
}
