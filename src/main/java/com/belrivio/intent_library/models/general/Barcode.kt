package com.belrivio.intent_library.models.general

import kotlinx.serialization.Serializable

/** A scanned [barcode] value and, when known, its [symbology]. */
@Serializable
class Barcode(val barcode: String, val symbology: String? = null)
