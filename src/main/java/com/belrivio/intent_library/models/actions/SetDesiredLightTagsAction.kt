/*
 * Builds a non-device request that lights tags chosen by serial number, with the illumination
 * config nested beside the list.
 */
package com.belrivio.intent_library.models.actions

import com.belrivio.intent_library.BELRIVIOService
import com.belrivio.intent_library.models.general.LightTagIlluminationConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Action to light the light tags with the given serial numbers. */
class SetDesiredLightTagsAction(val lightTags: List<String>, val config: LightTagIlluminationConfig) : IAction {
    override val isDeviceAction = false

    override val dataJson: JsonObject
        get() = buildJsonObject {
            // Serials are sent in list order with duplicates kept, and an empty list gives
            // "lightTags": [].
            putJsonArray("lightTags") { lightTags.forEach { add(it) } }
            // The config becomes a nested object, e.g. the default gives GREEN, 100, STATIC.
            put("config", BELRIVIOService.jsonD.encodeToJsonElement(LightTagIlluminationConfig.serializer(), config))
        }
}
