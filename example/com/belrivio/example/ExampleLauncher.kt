package com.belrivio.example

import android.content.Intent
import com.belrivio.intent_library.TestHost
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Android's part for the example: starts ScanActivity under Robolectric with the stand-in BELRIVIO
 * app and one scanner in range, has the scanner scan two barcodes and prints what the example did
 * and what reached the scanner. `-Dexample.connectionCode=...` picks the code the example connects with.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        val host = TestHost()
        val scanner = host.standIn.addScanner("AA:00:00:00:00:01", "SN-1", "123456")
        val code = System.getProperty("example.connectionCode") ?: scanner.connectionCode
        val activity = Robolectric.buildActivity(ScanActivity::class.java,
            Intent(host.application, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_CONNECTION_CODE, code)).setup().get()
        fun log() = ShadowLog.getLogsForTag(ScanActivity.TAG)
        var printed = 0
        fun report(what: String, logsExpected: Int) {
            host.until { log().size >= logsExpected || activity.isFinishing }
            log().drop(printed).forEach { println("example: ${it.msg}") }
            printed = log().size
            assertFalse("The example could not connect the scanner", activity.isFinishing)
            val layoutName = Regex("<BelrivioLayout name=\"([^\"]+)\"").find(scanner.layout.orEmpty())?.groupValues?.get(1)
            println("scanner: $what; shows $layoutName ${scanner.layoutData}, LED ${scanner.ledColor}")
        }

        report("${scanner.address} connected with code $code", 2)
        listOf("4006381333931" to "EAN13", "BELRIVIO-0042" to "CODE128").forEachIndexed { i, (barcode, symbology) ->
            scanner.scan(barcode, symbology)
            report("scanned $barcode", 5 + 3 * i)
        }
        println("Example finished: success")
        host.close()
    }
}
