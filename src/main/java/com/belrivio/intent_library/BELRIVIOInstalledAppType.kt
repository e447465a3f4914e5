/*
 * Labels the kind of installed app behind a candidate; the order matches the resolver's priority.
 */
package com.belrivio.intent_library

enum class BELRIVIOInstalledAppType {
    CUSTOM_APP,
    STANDARD_APP,
    INTENT_APP,
    WEBSERVER_APP
}
