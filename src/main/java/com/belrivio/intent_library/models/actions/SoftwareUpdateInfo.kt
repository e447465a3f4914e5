/*
 * Holds a serializable description of a software update as a tree, in which each component is
 * itself a SoftwareUpdateInfo.
 */
package com.belrivio.intent_library.models.actions

import kotlinx.serialization.Serializable

/**
 * Information about a software update and its components.
 */
@Serializable
class SoftwareUpdateInfo {
    /**
     * Setters are private, so other classes can only read these values, and any field whose key is
     * absent from decoded input keeps its null default.
     */
    var name: String? = null
        private set
    var version: Int? = null
        private set
    var type: String? = null
        private set
    var isNewerVersion: Boolean? = null
        private set
    var isDowngrade: Boolean? = null
        private set
    var isSupported: Boolean? = null
        private set
    var errorReason: String? = null
        private set
    var allowMultiple: Boolean? = null
        private set
    var requirements: List<String>? = null
        private set
    var updateComponents: List<SoftwareUpdateInfo>? = null
        private set
    var selectedComponents: List<SoftwareUpdateInfo>? = null
        private set
}
