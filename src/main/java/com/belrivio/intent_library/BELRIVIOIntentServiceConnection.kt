/*
 * Binds to a BELRIVIO Intent service by trying candidate components in order, and reports the
 * outcome through a CompletableDeferred that callers watch with onComplete. The companion's bind
 * functions choose the candidates and create one connection object. They try each candidate under
 * a shared lock and return on the first bind the platform accepts. The ServiceConnection callbacks
 * later complete or fail the deferred, and close() unregisters the connection.
 */
package com.belrivio.intent_library

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.belrivio.intent_library.util.Task

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * The constructor is private, so instances come only from the companion's bind functions, which
 * also record connectedCandidate.
 */
class BELRIVIOIntentServiceConnection private constructor(
    private val context: Context
) : ServiceConnection {
    /**
     * Completes with this connection on connect, on a null binding or when the pre-P timer fires,
     * and completes exceptionally when the binding dies. Calling complete again on a finished
     * deferred returns false and changes nothing.
     */
    val serviceConnectedDeferred = CompletableDeferred<BELRIVIOIntentServiceConnection>()
    var connectedCandidate: BELRIVIOInstalledAppCandidate? = null
        private set

    private var binder: IBinder? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.d(TAG, "onServiceConnected($name, $service)")
        binder = service

        // Keeps the candidate that the bind loop recorded. The resolver lookup runs only when no
        // candidate was set.
        if (connectedCandidate == null && name != null) {
            connectedCandidate = BELRIVIOInstalledAppResolver.candidateForComponentName(name)
        }

        // There is no isCompleted guard, because a reconnect after the deferred has finished
        // leaves the deferred unchanged.
        serviceConnectedDeferred.complete(this)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.d(TAG, "onServiceDisconnected($name)")
        binder = null
    }

    override fun onBindingDied(name: ComponentName?) {
        Log.d(TAG, "onBindingDied($name)")
        super.onBindingDied(name)

        serviceConnectedDeferred.completeExceptionally(IllegalStateException("Binding died of $name"))
    }

    override fun onNullBinding(name: ComponentName?) {
        Log.d(TAG, "onNullBinding($name)")
        super.onNullBinding(name)

        // A null binding counts as success here, so waiters resume with a connection whose binder
        // stays null.
        serviceConnectedDeferred.complete(this)
    }

    /**
     * Each call wraps the same deferred, so several listeners can be attached, and the call
     * returns this so it can be chained after a bind call.
     */
    fun onComplete(lambda: (Task<BELRIVIOIntentServiceConnection>) -> Unit): BELRIVIOIntentServiceConnection {
        Task(serviceConnectedDeferred).onComplete(lambda)
        return this
    }

    fun close() {
        Log.d(TAG, "close() called")

        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // so close() does not throw after a failed bind or when called twice.
        try {
            context.unbindService(this)
        } catch (_: IllegalArgumentException) {
        }

        // Clears the binder as a platform disconnect would, and leaves the deferred as it is.
        onServiceDisconnected(null)
    }

    companion object {
        val TAG = BELRIVIOIntentServiceConnection::class.simpleName!!
        /**
         * Shared by every bind call, so binds from different threads try their candidate lists one
         * at a time.
         */
        private val lock = Object()

        @JvmStatic
        @JvmOverloads
        fun bindServiceToActivity(
            context: Context,
            preferredPackageName: String? = BELRIVIOInstalledAppResolver.preferredPackageName
        ): BELRIVIOIntentServiceConnection {
            return bindServiceToActivity(
                context,
                BELRIVIOInstalledAppResolver.intentServiceCandidates(preferredPackageName)
            )
        }

        @JvmStatic
        fun bindServiceToActivity(
            context: Context,
            componentName: ComponentName
        ): BELRIVIOIntentServiceConnection {
            // With a single-candidate list, a refused bind throws at once with only that package
            // named.
            return bindServiceToActivity(
                context,
                listOf(BELRIVIOInstalledAppResolver.candidateForComponentName(componentName))
            )
        }

        internal fun bindServiceToActivity(
            context: Context,
            candidates: List<BELRIVIOInstalledAppCandidate>
        ): BELRIVIOIntentServiceConnection {
            // start binding service
            val serviceConnection = BELRIVIOIntentServiceConnection(context)

            synchronized(lock) {
                // Candidates are tried in list order, and the first accepted bind ends the loop.
                for (candidate in candidates) {
                    val intent = Intent().apply { component = candidate.asComponentName() }

                    Log.d(TAG, "Binding to service ${candidate.asComponentName()}")

                    // Anything bindService throws, such as a SecurityException, is logged and
                    // treated as a refused bind, so the next candidate is tried.
                    val didBind = try {
                        bindService(context, intent, serviceConnection)
                    } catch (t: Throwable) {
                        Log.d(TAG, "Could not bind Intent service for ${candidate.packageName}: ${t.message}")
                        false
                    }

                    if (didBind) {
                        serviceConnection.connectedCandidate = candidate
                        // Below Android P the platform never calls onNullBinding, so a service
                        // that returns a null binder would leave the deferred pending. The timer
                        // completes it after 1500 ms instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            Task {
                                delay(1500)
                                // A callback that settled the deferred first wins. For example, a
                                // connect at 300 ms makes this check false at 1500 ms.
                                if (!serviceConnection.serviceConnectedDeferred.isCompleted) {
                                    serviceConnection.serviceConnectedDeferred.complete(serviceConnection)
                                }
                            }
                        }
                        return serviceConnection
                    }
                }
            }

            // Reached when no candidate binds, including an empty candidate list. The failed
            // attempts' registrations are released first.
            serviceConnection.close()
            // For example, if candidates in packages a and b both refuse, the message ends with
            // "Tried packages: a, b".
            throw IllegalStateException(
                "Could not start binding BELRIVIO Intent service. Tried packages: ${
                    candidates.joinToString { it.packageName }
                }"
            )
        }

        private fun bindService(
            context: Context,
            intent: Intent,
            serviceConnection: BELRIVIOIntentServiceConnection
        ): Boolean {
            // From API 34, BIND_ALLOW_ACTIVITY_STARTS lets the bound service start activities
            // while the app is visible. Older versions pass only BIND_AUTO_CREATE, which creates
            // the service if it is not running.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS)
            } else {
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }
}
