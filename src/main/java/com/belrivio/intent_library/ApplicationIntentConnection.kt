/*
 * Keeps one connection to the BELRIVIO service open while any activity of an observed application
 * is resumed, and closes it after a delay once none is. startObserving registers this object for
 * activity lifecycle and memory callbacks. onActivityResumed adds activities to a shared set and
 * binds when no connection exists, while pause, stop, destroy and UI-hidden trims take them out
 * and schedule an unbind. The set, its count and the connection are changed under one lock.
 * belrivioReady reports a successful bind, and onReady uses it to hold back actions until a
 * manager exists.
 */
package com.belrivio.intent_library

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import com.belrivio.intent_library.util.Task
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

object ApplicationIntentConnection : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private val TAG = ApplicationIntentConnection::class.simpleName!!

    /**
     * Wait between the last activity leaving and closing the connection; a zero or negative value
     * skips the delay entirely.
     */
    @JvmStatic
    var disconnectDelay: Duration = 1.seconds

    /**
     * A connection bound later receives the handler in the onSuccess block of onActivityResumed,
     * so both orders of setting and binding end with the handler attached.
     */
    var eventHandler: BELRIVIODeviceEventHandler? = null
        set(value) {
            field = value
            serviceConnection?.deviceEventHandler = value
        }

    internal val lock = Object()
    /**
     * Mirrors the size of boundActivities: it rises and falls only together with that set, so zero
     * means no activity is currently resumed.
     */
    internal var startedApplications = 0
    @SuppressLint("StaticFieldLeak")
    internal var serviceConnection: BELRIVIOIntentConnection? = null

    /**
     * True only from a successful bind until the next close, bind error or stopObserving.
     */
    private val _belrivioReady: MutableStateFlow<Boolean> = MutableStateFlow(false)
    @JvmStatic
    val belrivioReady: StateFlow<Boolean> = _belrivioReady

    @JvmStatic
    val manager: BELRIVIOManager?
        get() = serviceConnection?.manager

    private var applicationContext: Context? = null
    private val boundActivities: MutableSet<Activity> = linkedSetOf()

    /**
     * Execute a certain action once the manager is ready.
     */
    @JvmStatic
    fun onReady(action: (BELRIVIOManager) -> Unit) {
        // Read once so the active check and the action see the same manager.
        val manager = manager
        when {
            // An active manager runs the action at once on the caller's thread. Otherwise it runs
            // on the main thread after belrivioReady first becomes true.
            manager?.isActive == true -> action(manager)
            else -> MainScope().launch {
                // Suspends until the flow holds true, or returns at once if it already does.
                belrivioReady.filter { it }.first()
                action(ApplicationIntentConnection.manager!!)
            }
        }
    }

    /**
     * Start observing an application for the automatic binding and unbinding to the BELRIVIO service.
     */
    @JvmStatic
    fun startObserving(application: Application) {
        Log.d(TAG, "startObserving $application")
        synchronized(lock) {
            // Only one application can be observed at a time.
            if (applicationContext != null)
                throw IllegalStateException("Already observing an application. Stop observing first.")

            applicationContext = application.applicationContext
            application.registerActivityLifecycleCallbacks(this)
            application.registerComponentCallbacks(this)
        }
    }

    /**
     * Stop observing the application for automatic binding and unbinding to the BELRIVIO service.
     */
    @JvmStatic
    fun stopObserving(application: Application) {
        Log.d(TAG, "stopObserving $application")
        synchronized(lock) {
            if (applicationContext != application) {
                throw IllegalStateException("Trying to stop observing an application that is not being observed.")
            }
            applicationContext = null
            application.unregisterActivityLifecycleCallbacks(this)
            application.unregisterComponentCallbacks(this)
            // Resets every piece of state so a later startObserving begins with no activities and
            // no connection.
            startedApplications = 0
            boundActivities.clear()
            serviceConnection?.close()
            serviceConnection = null
            _belrivioReady.value = false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(TAG, "onActivityResumed $activity")
        synchronized(lock) {
            // Set membership makes a repeated resume of an activity already in the set count only
            // once.
            if (!boundActivities.contains(activity)) {
                startedApplications += 1
                boundActivities += activity

                // An existing connection is reused, so a second resumed activity only raises the
                // count.
                if (serviceConnection == null && applicationContext != null) {
                    Log.d(TAG, "Binding to BELRIVIO service")
                    serviceConnection = BELRIVIOIntentConnection.bindServiceToActivity(
                        applicationContext!!
                    ).onSuccess {
                        Log.d(TAG, "Bound to BELRIVIO service: $it")
                        it.deviceEventHandler = eventHandler
                        _belrivioReady.value = true
                    }.onError {
                        // Clearing the connection lets the next resumed activity try to bind
                        // again.
                        serviceConnection = null
                        _belrivioReady.value = false
                        Log.e(TAG, "Could not bind to service: $it")
                    }
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(TAG, "onActivityPaused $activity")
        // Pause, stop and destroy all call remove, but only the first of them changes anything for
        // a given activity, since remove ignores activities no longer in the set.
        remove(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(TAG, "onActivityStopped $activity")
        remove(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(TAG, "onActivityDestroyed $activity")
        remove(activity)
    }

    private fun remove(activity: Activity) {
        synchronized(lock) {
            if (boundActivities.contains(activity)) {
                boundActivities.remove(activity)
                startedApplications -= 1

                if (startedApplications == 0) {
                    // The delayed unbind checks the count again under the lock. For example, with
                    // the default one second, if activity A pauses and activity B resumes half a
                    // second later, the count is 1 and the connection stays open. With no delay,
                    // the inner synchronized block takes a monitor this thread already holds,
                    // which JVM monitors allow.
                    Task<Unit>(CoroutineStart.UNDISPATCHED) {
                        if (disconnectDelay.inWholeMilliseconds > 0) {
                            Log.d(TAG, "Waiting $disconnectDelay before unbinding from BELRIVIO service")
                            delay(disconnectDelay)
                        }
                        synchronized(lock) {
                            if (startedApplications > 0) {
                                Log.d(TAG, "Not unbinding from BELRIVIO service, app started again")
                                return@Task
                            }
                            Log.d(TAG, "Unbinding from BELRIVIO service $serviceConnection")
                            serviceConnection?.close()
                            serviceConnection = null
                            _belrivioReady.value = false
                        }
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        Log.d(TAG, "onLowMemory()")
    }

    override fun onTrimMemory(level: Int) {
        // When all of the app's UI is hidden, every bound activity is dropped, bringing the count
        // to zero and scheduling the unbind.
        if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "onTrimMemory() - App in background")
            // iterate over a copy, remove() modifies the set
            boundActivities.toList().forEach {
                remove(it)
            }
        }
    }
}
