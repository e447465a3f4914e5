/*
 * Holds a package name, service class and app type, and asComponentName combines package and class
 * into an Android ComponentName.
 */
package com.belrivio.intent_library

import android.content.ComponentName

data class BELRIVIOInstalledAppCandidate(
    val packageName: String,
    val appType: BELRIVIOInstalledAppType,
    val serviceClassName: String
) {
    fun asComponentName(): ComponentName {
        return ComponentName(packageName, serviceClassName)
    }
}
