/*
 * Builds ordered lists of package and service candidates for the BELRIVIO intent service and web
 * service. A preferred package, either passed in or taken from the shared mutable property, is
 * normalized and placed first. The fixed standard, intent and webserver packages follow it, and
 * duplicate package and class pairs are then collapsed.
 */
package com.belrivio.intent_library

import android.content.ComponentName

/**
 * Lists the packages to try for a BELRIVIO service, in priority order.
 */
object BELRIVIOInstalledAppResolver {
    const val STANDARD_PACKAGE_NAME = "com.belrivio"
    const val INTENT_PACKAGE_NAME = "com.belrivio.intent"
    /**
     * Same value as STANDARD_PACKAGE_NAME, so distinctBy in serviceCandidates drops the
     * WEBSERVER_APP entry and keeps the earlier STANDARD_APP one.
     */
    const val WEBSERVER_PACKAGE_NAME = "com.belrivio"
    const val INTENT_SERVICE_CLASS_NAME = "com.belrivio.core.android.intents.BELRIVIOIntentService"
    const val WEBSERVICE_CLASS_NAME = "com.belrivio.core.android.webservice.WebService"

    /**
     * Shared default used by the candidate functions when no argument is given; it is stored raw
     * and only normalized inside serviceCandidates.
     */
    @JvmStatic
    var preferredPackageName: String? = null

    /**
     * Wraps an explicit ComponentName as a candidate with no normalization and no fallbacks, typed
     * CUSTOM_APP unless told otherwise.
     */
    @JvmStatic
    fun candidateForComponentName(
        componentName: ComponentName,
        appType: BELRIVIOInstalledAppType = BELRIVIOInstalledAppType.CUSTOM_APP
    ): BELRIVIOInstalledAppCandidate {
        return BELRIVIOInstalledAppCandidate(
            packageName = componentName.packageName,
            appType = appType,
            serviceClassName = componentName.className
        )
    }

    /**
     * The default reads the shared property at call time, and JvmOverloads gives Java callers a
     * no-argument overload that does the same.
     */
    @JvmStatic
    @JvmOverloads
    fun intentServiceCandidates(
        preferredPackageName: String? = BELRIVIOInstalledAppResolver.preferredPackageName
    ): List<BELRIVIOInstalledAppCandidate> {
        return serviceCandidates(INTENT_SERVICE_CLASS_NAME, preferredPackageName)
    }

    @JvmStatic
    @JvmOverloads
    fun webServiceCandidates(
        preferredPackageName: String? = BELRIVIOInstalledAppResolver.preferredPackageName
    ): List<BELRIVIOInstalledAppCandidate> {
        return serviceCandidates(WEBSERVICE_CLASS_NAME, preferredPackageName)
    }

    /**
     * Examples: " Foo-Bar " becomes "com.belrivio.foobar", "org.x" is kept as is, and blank or "-!"
     * gives null.
     */
    @JvmStatic
    fun normalizePreferredPackageName(preferredPackageName: String?): String? {
        // orEmpty sends null and whitespace-only input down the same path, so both return null.
        val trimmed = preferredPackageName?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return null
        }

        // Any dot marks a full package name, which is returned trimmed but not lowercased or
        // filtered.
        if (trimmed.contains('.')) {
            return trimmed
        }

        // A bare name without a dot is treated as a suffix of the standard package
        val normalizedSuffix = trimmed
            .lowercase()
            .replace(Regex("[^a-z0-9_]"), "")

        // Input made only of stripped characters, such as "-!", leaves nothing and counts as no
        // preference.
        if (normalizedSuffix.isEmpty()) {
            return null
        }

        return "com.belrivio.$normalizedSuffix"
    }

    private fun serviceCandidates(
        serviceClassName: String,
        preferredPackageName: String?
    ): List<BELRIVIOInstalledAppCandidate> {
        // Order sets priority: custom, standard, intent, webserver. With preferred "Foo-Bar" the
        // list is com.belrivio.foobar, com.belrivio and com.belrivio.intent, because the webserver
        // entry duplicates com.belrivio. With preferred "com.belrivio", the CUSTOM_APP entry comes
        // first and the STANDARD_APP entry is dropped.
        val candidates = buildList {
            normalizePreferredPackageName(preferredPackageName)?.let { customPackage ->
                add(
                    BELRIVIOInstalledAppCandidate(
                        packageName = customPackage,
                        appType = BELRIVIOInstalledAppType.CUSTOM_APP,
                        serviceClassName = serviceClassName
                    )
                )
            }

            // These fallback entries are added on every call, so the result is never empty.
            add(
                BELRIVIOInstalledAppCandidate(
                    packageName = STANDARD_PACKAGE_NAME,
                    appType = BELRIVIOInstalledAppType.STANDARD_APP,
                    serviceClassName = serviceClassName
                )
            )
            add(
                BELRIVIOInstalledAppCandidate(
                    packageName = INTENT_PACKAGE_NAME,
                    appType = BELRIVIOInstalledAppType.INTENT_APP,
                    serviceClassName = serviceClassName
                )
            )
            add(
                BELRIVIOInstalledAppCandidate(
                    packageName = WEBSERVER_PACKAGE_NAME,
                    appType = BELRIVIOInstalledAppType.WEBSERVER_APP,
                    serviceClassName = serviceClassName
                )
            )
        }
        // Keep only the first candidate for each package/service pair
        return candidates.distinctBy { it.packageName to it.serviceClassName }
    }
}
