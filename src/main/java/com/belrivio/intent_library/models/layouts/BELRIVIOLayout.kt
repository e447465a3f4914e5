/*
 * Pairs a layout string with a map of named string values and turns both into one JSON object,
 * with the values nested under layoutData.
 */
package com.belrivio.intent_library.models.layouts

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

open class BELRIVIOLayout(layout: String = "") {
    open var layout = layout
    val parameters = mutableMapOf<String, String>()

    /**
     * Rebuilt on every read, so later edits to layout or parameters show up.
     */
    val dataJson: JsonObject
        get() {
            return buildJsonObject {
                put("layout", layout)
                putJsonObject("layoutData") {
                    parameters.forEach { (key, value) ->
                        put(key, value)
                    }
                }
            }
        }
}
