/*
 * Checks rules that run without any standIn app: package-name normalisation and candidate order in
 * BELRIVIOInstalledAppResolver, how Task gives results and calls its callbacks, and which
 * arguments the custom exception handler receives from handle. tearDown resets
 * preferredPackageName because the resolver keeps it for the whole process.
 */
package com.belrivio.intent_library

import android.util.Log
import com.belrivio.intent_library.util.Task
import com.belrivio.intent_library.util.handle
import com.belrivio.intent_library.util.setCustomExceptionHandler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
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
        // Worked cases: " Foo-Bar " becomes com.belrivio.foobar, org.x passes unchanged, and -! or
        // blanks give null.
        assertEquals("com.belrivio.foobar", BELRIVIOInstalledAppResolver.normalizePreferredPackageName(" Foo-Bar "))
        assertEquals("org.x", BELRIVIOInstalledAppResolver.normalizePreferredPackageName("org.x"))
        assertEquals(null, BELRIVIOInstalledAppResolver.normalizePreferredPackageName("-!"))
        assertEquals(null, BELRIVIOInstalledAppResolver.normalizePreferredPackageName("  "))

        BELRIVIOInstalledAppResolver.preferredPackageName = " Foo-Bar "
        val candidates = BELRIVIOInstalledAppResolver.intentServiceCandidates()
        // The normalised preferred name comes first, ahead of the two fixed packages.
        assertEquals(listOf("com.belrivio.foobar", "com.belrivio", "com.belrivio.intent"), candidates.map { it.packageName })
        assertEquals(BELRIVIOInstalledAppType.CUSTOM_APP, candidates.first().appType)
        // With no preferred name the web service candidates still include com.belrivio, naming
        // WEBSERVICE_CLASS_NAME as its service class.
        assertEquals(BELRIVIOInstalledAppResolver.WEBSERVICE_CLASS_NAME,
            BELRIVIOInstalledAppResolver.webServiceCandidates(null).single { it.packageName == "com.belrivio" }.serviceClassName)
        // A preferred name that is one of the fixed packages keeps the CUSTOM_APP type and appears once.
        assertEquals(listOf(BELRIVIOInstalledAppType.CUSTOM_APP, BELRIVIOInstalledAppType.INTENT_APP),
            BELRIVIOInstalledAppResolver.intentServiceCandidates("com.belrivio").map { it.appType })
    }

    @Test
    fun taskGivesItsResultOrRethrowsAndEachCallbackSeesTheRightOutcome() {
        val error = IllegalStateException("boom")
        val seen = CompletableDeferred<List<Any?>>()
        val outcomes = mutableListOf<Any?>()
        // Synchronized because callbacks may run on other threads; the fourth outcome completes
        // seen.
        fun record(outcome: Any?) = synchronized(outcomes) { outcomes += outcome; if (outcomes.size == 4) seen.complete(outcomes.toList()) }

        val gate = CompletableDeferred<Unit>()
        // gate holds this task open until every callback is attached.
        val succeeding = Task { gate.await(); 42 }
        // Asking for the result before completion throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { succeeding.getResult() }
        // Each registration returns the task, so the calls chain.
        succeeding.onSuccess { record("success $it") }.onError { record("error on success") }.onComplete { record("complete ${it.getResult()}") }
        val failing = Task<Int> { throw error }
        failing.onSuccess { record("success on failure") }.onError { record("error ${it.message}") }
            .onComplete { record("complete ${runCatching { it.getResult() }.exceptionOrNull()?.message}") }
        gate.complete(Unit)

        // await gives the value, and below rethrows the very exception the block threw.
        assertEquals(42, runBlocking { succeeding.await() })
        assertSame(error, assertThrows(IllegalStateException::class.java) { runBlocking { failing.await() } })
        // Compared as a set because the two tasks' callbacks may interleave; a callback for the
        // wrong outcome would add an entry and change the set.
        assertEquals(setOf("success 42", "complete 42", "error boom", "complete boom"), runBlocking { seen.await() }.toSet())

        // A finished task gives its outcome before anyone awaited it, and a lazy one starts when awaited.
        assertEquals(5, Task(CompletableDeferred(5)).getResult())
        // An exceptionally completed deferred makes getResult rethrow its exception at once.
        assertSame(error, assertThrows(IllegalStateException::class.java) {
            Task(CompletableDeferred<Int>().apply { completeExceptionally(error) }).getResult()
        })
        // withTimeout stops the test if a LAZY task is never started by await.
        assertEquals(7, runBlocking { withTimeout(5000) { Task(CoroutineStart.LAZY) { 7 }.await() } })
    }

    @Test
    fun customExceptionHandlerReceivesWhatHandlePasses() {
        val received = mutableListOf<Any?>()
        val error = IllegalArgumentException("bad")
        // The three-argument form receives severity, tag and exception.
        setCustomExceptionHandler { severity: Int, tag: String?, e: Exception -> received.addAll(listOf(severity, tag, e)) }
        // handle passes its tag and severity through to the handler.
        error.handle("Tag", Log.WARN)
        // Setting another handler replaces the first, so the next handle call reaches only this
        // one.
        setCustomExceptionHandler { e: Exception -> received += e }
        error.handle()
        // Both calls passed the same exception object.
        assertEquals(listOf(Log.WARN, "Tag", error, error), received)
    }
}
