package com.belrivio.intent_library

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.INTENT_SERVICE_CLASS_NAME
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.STANDARD_PACKAGE_NAME
import com.belrivio.intent_library.BELRIVIOInstalledAppResolver.WEBSERVICE_CLASS_NAME
import com.belrivio.intent_library.models.general.Barcode
import com.belrivio.intent_library.models.general.DeviceSearchEvent
import com.belrivio.intent_library.models.general.LightTagFoundEvent
import com.belrivio.intent_library.util.Task
import com.belrivio.standin.BelrivioAppStandIn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Android's part under Robolectric, for the tests and the example: BELRIVIOService created and
 * bound as Android would, the stand-in BELRIVIO app behind its services, and waiting on the main
 * looper, where broadcasts and posted callbacks run.
 */
class TestHost {
    val application: Application = RuntimeEnvironment.getApplication()
    val standIn = BelrivioAppStandIn(application)
    val service: BELRIVIOService = Robolectric.setupService(BELRIVIOService::class.java)
    val manager = BELRIVIOManager.instance
    private val connections = mutableListOf<BELRIVIOIntentConnection>()

    init {
        bindable(ComponentName(application, BELRIVIOService::class.java), service.onBind(null))
        bindable(ComponentName(STANDARD_PACKAGE_NAME, INTENT_SERVICE_CLASS_NAME), standIn.intentServiceBinder)
        bindable(ComponentName(STANDARD_PACKAGE_NAME, WEBSERVICE_CLASS_NAME), standIn.webServiceBinder)
    }

    private fun bindable(component: ComponentName, binder: IBinder) =
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)

    /** Runs the main looper until [done] holds. */
    fun until(done: () -> Boolean) {
        pending {
            shadowOf(Looper.getMainLooper()).idle()
            done().takeIf { it }
        }
    }

    /** Waits until [get] gives a value; it runs the main looper only if [get] does, so bind callbacks can stay queued. */
    fun <T> pending(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(2)
        }
    }

    fun <T> await(task: Task<T>): T {
        until { task.isComplete() }
        return runBlocking { task.await() }
    }

    /** Binds the way an activity does and waits until the connection is ready. */
    fun connect(context: Context = application, deviceEventHandler: BELRIVIODeviceEventHandler? = null,
                managerEventHandler: BELRIVIOManagerEventHandler? = null): BELRIVIOIntentConnection {
        val ready = CompletableDeferred<BELRIVIOIntentConnection>()
        BELRIVIOIntentConnection.bindServiceToActivity(context, deviceEventHandler, managerEventHandler)
            .onSuccess { ready.complete(it) }.onError { ready.completeExceptionally(it) }
        return await(Task(ready)).also { connections += it }
    }

    /** Connects the scanner with [code] through the manager, as an app does. */
    fun connectScanner(code: String = "123456"): BELRIVIODevice {
        if (standIn.scanners.none { it.connectionCode == code }) standIn.addScanner("AA:00:00:00:00:01", "SN-1", code)
        return await(manager.connectToConnectionCode(code))
    }

    /** Undoes what is process-wide: connections, the current service, the manager's devices and settings. */
    fun close() {
        connections.forEach { it.close() }
        service.onDestroy()
        standIn.close()
        standIn.scanners.forEach { manager.removeDevice(it.address, true) }
        manager.settings = null
        BELRIVIOInstalledAppResolver.preferredPackageName = null
    }
}

/** Writes down each event that reaches it, and the device it came with. */
open class Recorder : BELRIVIODeviceEventHandler, BELRIVIOManagerEventHandler {
    val events = mutableListOf<String>()
    val devices = mutableListOf<BELRIVIODevice>()

    private fun record(device: BELRIVIODevice?, vararg what: Any?) {
        device?.let { devices += it }
        events += what.joinToString(" ")
    }

    override fun didConnectAndInit(device: BELRIVIODevice) = record(device, "didConnectAndInit")
    override fun didDisconnect(device: BELRIVIODevice, reason: String) = record(device, "didDisconnect", reason)
    override fun didScanBarcode(device: BELRIVIODevice, barcode: Barcode) = record(device, "didScanBarcode", barcode.barcode, barcode.symbology)
    override fun didClickButton(device: BELRIVIODevice, button: String) = record(device, "didClickButton", button)
    override fun didStartCharging(device: BELRIVIODevice) = record(device, "didStartCharging")
    override fun didStopCharging(device: BELRIVIODevice) = record(device, "didStopCharging")
    override fun batteryLevelChanged(device: BELRIVIODevice, newBatteryLevel: Int) = record(device, "batteryLevelChanged", newBatteryLevel)
    override fun didTouch(device: BELRIVIODevice, x: Double, y: Double) = record(device, "didTouch", x, y)
    override fun didTrigger(device: BELRIVIODevice) = record(device, "didTrigger")
    override fun didDoubleTrigger(device: BELRIVIODevice) = record(device, "didDoubleTrigger")
    override fun didTripleTrigger(device: BELRIVIODevice) = record(device, "didTripleTrigger")
    override fun softwareUpdateProgress(device: BELRIVIODevice, progressPercent: Int) = record(device, "softwareUpdateProgress", progressPercent)
    override fun deviceFound(event: DeviceSearchEvent) = record(null, "deviceFound", event.address, event.serialNumber)
    override fun deviceRemoved(event: DeviceSearchEvent) = record(null, "deviceRemoved", event.address)
    override fun lightTagFound(event: LightTagFoundEvent) = record(null, "lightTagFound", event.macAddress, event.serialNumber)
}
