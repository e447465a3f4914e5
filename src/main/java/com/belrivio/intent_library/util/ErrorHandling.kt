/*
 * Sends each internal Exception.handle call to one replaceable handler, which defaults to Log.e;
 * each setCustomExceptionHandler call replaces it for all later reports.
 */
package com.belrivio.intent_library.util

import android.util.Log

/**
 * Default ignores severity, always logs as error, tagged "BELRIVIO" when no tag is given.
 */
private var exceptionHandler: (Int, String?, Exception) -> Unit = { _, tag, exception -> Log.e(tag ?: "BELRIVIO", exception.stackTraceToString(), exception) }

/**
 * Severity and tag are dropped before the handler is called.
 */
fun setCustomExceptionHandler(handler: (Exception) -> Unit) {
    exceptionHandler = { _, _, exception -> handler(exception) }
}

fun setCustomExceptionHandler(handler: (String?, Exception) -> Unit) {
    exceptionHandler = { _, tag, exception -> handler(tag, exception) }
}

fun setCustomExceptionHandler(handler: (Int, String?, Exception) -> Unit) {
    exceptionHandler = handler
}

/**
 * Only a three-argument custom handler receives the severity.
 */
internal fun Exception.handle(tag: String? = null, severity: Int = Log.ERROR) {
    exceptionHandler(severity, tag, this)
}
