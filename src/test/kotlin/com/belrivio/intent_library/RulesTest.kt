package com.belrivio.intent_library

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @After
    fun tearDown() {
        BELRIVIOInstalledAppResolver.preferredPackageName = null
    }

    @Test
    fun resolverNormalisesThePreferredPackageAndPutsItFirstWithoutDuplicates() {
        assertEquals("com.belrivio.foobar", BELRIVIOInstalledAppResolver.normalizePreferredPackageName(" Foo-Bar "))
        assertEquals("org.x", BELRIVIOInstalledAppResolver.normalizePreferredPackageName("org.x"))
        assertEquals(null, BELRIVIOInstalledAppResolver.normalizePreferredPackageName("-!"))
        assertEquals(null, BELRIVIOInstalledAppResolver.normalizePreferredPackageName("  "))

        BELRIVIOInstalledAppResolver.preferredPackageName = " Foo-Bar "
        val candidates = BELRIVIOInstalledAppResolver.intentServiceCandidates()
        assertEquals(listOf("com.belrivio.foobar", "com.belrivio", "com.belrivio.intent"), candidates.map { it.packageName })
        assertEquals(BELRIVIOInstalledAppType.CUSTOM_APP, candidates.first().appType)
        assertEquals(BELRIVIOInstalledAppResolver.WEBSERVICE_CLASS_NAME,
            BELRIVIOInstalledAppResolver.webServiceCandidates(null).single { it.packageName == "com.belrivio" }.serviceClassName)
        // A preferred name that is one of the fixed packages keeps the CUSTOM_APP type and appears once.
        assertEquals(listOf(BELRIVIOInstalledAppType.CUSTOM_APP, BELRIVIOInstalledAppType.INTENT_APP),
            BELRIVIOInstalledAppResolver.intentServiceCandidates("com.belrivio").map { it.appType })
    }
}
