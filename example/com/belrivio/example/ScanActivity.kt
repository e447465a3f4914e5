/*
 * Reads the connection code from the starting intent and binds the intent connection. Once that
 * bind succeeds, it asks the manager to connect with the code and then shows a ready layout on the
 * connected device. A failure in either step logs an error and finishes the activity. Scans reach
 * didScanBarcode, which answers with a success layout and a green LED. onDestroy closes the
 * connection that onCreate stored, so onCreate must have run first.
 */
package com.belrivio.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.belrivio.intent_library.BELRIVIODevice
import com.belrivio.intent_library.BELRIVIODeviceEventHandler
import com.belrivio.intent_library.BELRIVIOIntentConnection
import com.belrivio.intent_library.models.general.Barcode
import com.belrivio.intent_library.models.layouts.OneCellHeaderLayout
import com.belrivio.intent_library.models.layouts.SuccessLayout

/**
 * The example app: connects the BELRIVIO scanner with the connection code it is started with,
 * shows a ready layout on it and answers each scanned barcode on the scanner.
 */
class ScanActivity : Activity(), BELRIVIODeviceEventHandler {
    companion object {
        const val TAG = "ScanActivity"
        const val EXTRA_CONNECTION_CODE = "connectionCode"
    }

    /**
     * Assigned in onCreate from the return value of bindServiceToActivity, before its success
     * callback runs, so onDestroy can always close it.
     */
    private lateinit var connection: BELRIVIOIntentConnection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertion throws when the activity is started without this extra.
        val connectionCode = intent.getStringExtra(EXTRA_CONNECTION_CODE)!!
        connection = BELRIVIOIntentConnection.bindServiceToActivity(this).onSuccess {
            it.manager.connectToConnectionCode(connectionCode).onSuccess { device ->
                Log.i(TAG, "Connected scanner ${device.serialNumber} (${device.address}) with code $connectionCode")
                device.setLayout(OneCellHeaderLayout("Scan", "a barcode")).onSuccess { Log.i(TAG, "Showing: Scan a barcode") }
            }.onError(::stop)
        }.onError(::stop)
    }

    override fun didScanBarcode(device: BELRIVIODevice, barcode: Barcode) {
        Log.i(TAG, "Scanned ${barcode.barcode} (${barcode.symbology})")
        // The layout and LED requests are sent one after the other without waiting; only their
        // success is logged.
        device.setLayout(SuccessLayout(barcode.barcode)).onSuccess { Log.i(TAG, "Showing success for ${barcode.barcode}") }
        device.setLEDColorHex("#0F0").onSuccess { Log.i(TAG, "LED green") }
    }

    private fun stop(error: Throwable) {
        Log.e(TAG, "Could not connect the scanner: ${error.message}")
        // finish is posted to the UI thread, whichever thread delivers the error.
        runOnUiThread { finish() }
    }

    override fun onDestroy() {
        connection.close()
        super.onDestroy()
    }
}
