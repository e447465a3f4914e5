/*
 * An Android Service that sends action requests to the BELRIVIO app as broadcasts and matches each
 * reply to its request by a numeric id. sendAction first makes sure a binding to the app's intent
 * service exists. It then registers a CompletableDeferred under a fresh id, broadcasts the JSON
 * request and suspends until completePromise resolves that id. onCreate registers a receiver for
 * BELRIVIO_SEND and publishes the instance as currentService. onDestroy undoes both and sets
 * isDestroyed, so new sends fail and an in-flight bind discards its connection.
 */
package com.belrivio.intent_library

import android.annotation.SuppressLint
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.belrivio.intent_library.models.actions.ActionResponse
import com.belrivio.intent_library.models.actions.IAction
import com.belrivio.intent_library.models.general.RequestFailedException
import com.belrivio.intent_library.util.Task
import com.belrivio.intent_library.util.handle
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

/**
 * Active connection from client to backend.
 *
 * @property deviceEventHandler Handler for BELRIVIO device events.
 * @property managerEventHandler Handler for BELRIVIO manager events.
 */
public class BELRIVIOService  : Service() {

    companion object {
        val TAG = BELRIVIOService::class.simpleName
        const val BELRIVIO_BROADCAST = "com.belrivio.intent.RECEIVE"
        const val BELRIVIO_SEND = "com.belrivio.intent.SEND"
        val jsonD = Json { ignoreUnknownKeys = true }
        @JvmStatic
        var serviceName = ComponentName("com.belrivio", "com.belrivio.core.android.intents.BELRIVIOIntentService")
        val serviceNameIntent = ComponentName("com.belrivio.intent", "com.belrivio.core.android.intents.BELRIVIOIntentService")
        /**
         * Holds at most one instance: onCreate sets it and onDestroy clears it, so currentService
         * and isServiceActive report whether a live service exists.
         */
        private val currentServiceRef = atomic<BELRIVIOService?>(null)
        /**
         * Lives in the companion, so ids keep rising across service instances; getAndIncrement
         * hands out 1, then 2, and so on.
         */
        private val id = atomic(1)
        val currentService: BELRIVIOService?
            get() = currentServiceRef.value
        val isServiceActive: Boolean
            get() = currentServiceRef.value != null

        /**
         * Storage is delegated to BELRIVIOInstalledAppResolver; tryStartServiceIfNeeded reads it
         * when building bind candidates.
         */
        @JvmStatic
        var preferredPackageName: String?
            get() = BELRIVIOInstalledAppResolver.preferredPackageName
            set(value) {
                BELRIVIOInstalledAppResolver.preferredPackageName = value
            }

        internal fun setCurrentService(service: BELRIVIOService?) {
            currentServiceRef.update { service }
        }

    }
    inner class ServiceBinder : Binder() {
        fun getService(): BELRIVIOService = this@BELRIVIOService
    }

    private var receiver: BELRIVIOIntentReceiver? = null
        /**
         * Unregistering the previous receiver first means assigning a new one never leaves two
         * registered.
         */
        private set(value) {
            if (field != null) {
                unregisterReceiver(field)
            }
            field = value
        }

    private val binder = ServiceBinder()
    /**
     * Maps request id to the deferred awaiting its reply; sendAction adds entries and
     * completePromise removes them.
     */
    private val promiseList = atomic<MutableMap<Int, CompletableDeferred<ActionResponse>>>(ConcurrentHashMap())


    /**
     * Handler for BELRIVIO device events.
     */
    var deviceEventHandler: BELRIVIODeviceEventHandler? = null
        internal set

    /**
     * Handler for BELRIVIO manager events.
     */
    var managerEventHandler: BELRIVIOManagerEventHandler? = null
        internal set
    internal var serviceConnection: BELRIVIOIntentServiceConnection? = null
    private val bindMutex = Mutex()
    internal var isDestroyed = atomic(false)

    /**
     * Sends the [action] to the BELRIVIO app and wait for it's response.
     */
    internal fun sendAction(action: IAction, device: BELRIVIODevice? = null): Task<ActionResponse> = Task {
        // Checked before binding, so a destroyed service never starts a new bind.
        if (isDestroyed.value) throw IllegalStateException("Service is destroyed, cannot send action")
        tryStartServiceIfNeeded()
        val deferred = CompletableDeferred<ActionResponse>()
        val broadcastIntent = Intent(BELRIVIO_BROADCAST)
        // Rejected before an id is taken, so an invalid call leaves no pending entry in
        // promiseList.
        if(action.isDeviceAction && device == null) {
            throw IllegalArgumentException("Cannot send device action without device")
        }
        val tempId = id.getAndIncrement()
        // Registered before the broadcast goes out, so a reply that arrives quickly still finds
        // its deferred.
        promiseList.update { it.apply { this[tempId] = deferred } }
        // For example, a general action taking id 3 gives
        // {"id":3,"action":…,"type":"GENERAL_REQUEST"}; device actions also carry the device
        // address and type DEVICE_REQUEST.
        val requestJson = buildJsonObject {
            put("id", tempId)
            put("action", action.json)
            if(action.isDeviceAction) {
                put("device", device!!.address)
                put("type", "DEVICE_REQUEST")
            } else {
                put("type", "GENERAL_REQUEST")
            }
        }
        broadcastIntent.putExtra("data", requestJson.toString())
        Log.w(TAG, "Sending intent: $broadcastIntent, $requestJson")
        sendBroadcast(broadcastIntent)
        // Suspends until completePromise settles this id; a failed reply surfaces here as
        // RequestFailedException.
        Task(deferred).await()
    }

    /**
     * @suppress
     */
    fun completePromise(id: Int, response: ActionResponse) {
        // Only success == true completes normally; false or null fail the deferred. An id with no
        // entry is ignored.
        if(response.success == true) promiseList.value[id]?.complete(response) else promiseList.value[id]?.completeExceptionally(RequestFailedException(response))
        promiseList.update { it.apply { this.remove(id) } }
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.d(TAG, "onBind()")
        return binder
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate() {
        Log.d(TAG, "onCreate() $this")
        val intentFilter = IntentFilter()
        intentFilter.addAction(BELRIVIO_SEND)
        receiver = BELRIVIOIntentReceiver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu an export flag is required; the receiver is exported so broadcasts
            // from the BELRIVIO app can reach it.
            registerReceiver(receiver, intentFilter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, intentFilter)
        }
        // Published only after the receiver is registered, so callers never see a service that
        // cannot receive replies.
        setCurrentService(this)
        isDestroyed.update { false }
        super.onCreate()
    }

    private suspend fun tryStartServiceIfNeeded() {
        Log.d(TAG, "tryStartServiceIfNeeded() $this")
        bindMutex.withLock {
            // Concurrent callers queue on the mutex; once the first has bound, the rest return
            // here without binding again.
            if (serviceConnection != null) return
            Log.d(TAG, "tryStartServiceIfNeeded() - actually binding service $this")

            // The configured serviceName is tried first, then the resolver's candidates;
            // distinctBy keeps the first of any entries sharing package and class.
            val candidates = buildList {
                add(BELRIVIOInstalledAppResolver.candidateForComponentName(serviceName))
                addAll(BELRIVIOInstalledAppResolver.intentServiceCandidates(preferredPackageName))
            }.distinctBy { it.packageName to it.serviceClassName }

            var lastError: Throwable? = null
            // The first candidate whose bind completes ends the search; each failure is kept in
            // lastError and becomes the cause of the final exception.
            for (candidate in candidates) {
                try {
                    startService(candidate).await()
                    return
                } catch (e: Exception) {
                    lastError = e
                    // The failed candidate's connection is released, so a later request binds again.
                    serviceConnection?.close()
                    serviceConnection = null
                    Log.e(TAG, "Could not start BELRIVIO Intent service for ${candidate.packageName}. Failed with ${e.message}.")
                    e.handle(TAG)
                }
            }

            // Posted to the main looper because a Toast must be shown from a thread with a looper,
            // and this code may run on another thread.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(this,
                    "Could not start BELRIVIO Intent service. Is the BELRIVIO app installed? Did you install it before the current app?",
                    Toast.LENGTH_LONG).show()
            }
            throw IllegalStateException(
                "Could not start BELRIVIO Intent service. Tried packages: ${candidates.joinToString { it.packageName }}",
                lastError
            )
        }
    }

    private fun startService(candidate: BELRIVIOInstalledAppCandidate): Task<Unit> = Task {
        Log.d(TAG, "Starting service with component: ${candidate.asComponentName()} on ${this@BELRIVIOService}")
        // The shared field is set before awaiting, so the caller's failure path and the destroy
        // check below can close it.
        serviceConnection = BELRIVIOIntentServiceConnection.bindServiceToActivity(applicationContext, listOf(candidate))
        Task(serviceConnection!!.serviceConnectedDeferred).await()
        // onDestroy skips closing while this bind holds the mutex, so a service destroyed during
        // the wait is cleaned up here instead.
        if(isDestroyed.value) {
            serviceConnection?.close()
            serviceConnection = null
            throw IllegalStateException("Service was destroyed during creation")
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy() $this")
        // Set first so that sendAction calls and pending binds see the service as destroyed before
        // teardown starts.
        isDestroyed.update { true }
        setCurrentService(null)
        unregisterReceiver(receiver)

        // A bind in progress holds the mutex until its main-thread callback, so this does not wait
        // for it: that bind sees isDestroyed and closes its own connection.
        if (bindMutex.tryLock()) {
            serviceConnection?.close()
            serviceConnection = null
            bindMutex.unlock()
        }
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(TAG, "onUnbind() (all clients have unbound)")
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true
    }

    override fun onRebind(intent: Intent?) {
        Log.d(TAG, "onRebind()")
    }
}
