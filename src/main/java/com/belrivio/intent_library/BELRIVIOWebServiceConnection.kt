/*
 * Binds to a BELRIVIO web service by trying candidate components in order, and exposes the bound
 * binder and a CompletableDeferred with the result. bindServiceToContext creates one connection
 * object and tries each candidate under a shared lock, returning on the first accepted bind. If
 * none is accepted, it closes the connection and throws. The callbacks then settle the deferred
 * once: success on connect, failure on a dead or null binding. Callers chain onComplete, onSuccess
 * or onError listeners and call close() to unregister.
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

class BELRIVIOWebServiceConnection private constructor(
    private val context: Context
) : ServiceConnection {
    /**
     * Settled at most once, because every callback checks isCompleted first, so listeners see
     * whichever outcome came first: connect, dead binding or null binding.
     */
    val serviceConnectedDeferred = CompletableDeferred<BELRIVIOWebServiceConnection>()
    /**
     * Set on every connect, including reconnects after the deferred has finished, and cleared on
     * disconnect or close(), so its value can change after the deferred completes.
     */
    var binder: IBinder? = null
        private set
    var connectedCandidate: BELRIVIOInstalledAppCandidate? = null
        private set

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.d(TAG, "onServiceConnected($name, $service)")
        this.binder = service

        // Keeps the candidate recorded by the bind loop, and falls back to the resolver lookup
        // only when none was set.
        if (connectedCandidate == null && name != null) {
            connectedCandidate = BELRIVIOInstalledAppResolver.candidateForComponentName(name)
        }

        if (!serviceConnectedDeferred.isCompleted) {
            serviceConnectedDeferred.complete(this)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.d(TAG, "onServiceDisconnected($name)")
        this.binder = null
    }

    override fun onBindingDied(name: ComponentName?) {
        Log.d(TAG, "onBindingDied($name)")
        super.onBindingDied(name)

        if (!serviceConnectedDeferred.isCompleted) {
            serviceConnectedDeferred.completeExceptionally(IllegalStateException("Binding died of $name"))
        }
    }

    override fun onNullBinding(name: ComponentName?) {
        Log.d(TAG, "onNullBinding($name)")
        super.onNullBinding(name)

        if (!serviceConnectedDeferred.isCompleted) {
            // Unlike the Intent service connection, a null binding fails the deferred here, and
            // the binder stays null.
            serviceConnectedDeferred.completeExceptionally(IllegalStateException("Received null binding from $name"))
        }
    }

    fun onComplete(lambda: (Task<BELRIVIOWebServiceConnection>) -> Unit): BELRIVIOWebServiceConnection {
        Task(serviceConnectedDeferred).onComplete(lambda)
        return this
    }

    /**
     * Like onComplete and onError, each call wraps the same deferred in a new Task and returns
     * this, so the listener methods can be chained.
     */
    fun onSuccess(lambda: (BELRIVIOWebServiceConnection) -> Unit): BELRIVIOWebServiceConnection {
        Task(serviceConnectedDeferred).onSuccess(lambda)
        return this
    }

    fun onError(lambda: (Throwable) -> Unit): BELRIVIOWebServiceConnection {
        Task(serviceConnectedDeferred).onError(lambda)
        return this
    }

    fun close() {
        Log.d(TAG, "close() called")

        try {
            // The IllegalArgumentException that unbindService throws for an unregistered
            // connection is ignored, so close() also works after a failed bind or a second close.
            context.unbindService(this)
        } catch (_: IllegalArgumentException) {
        }

        // Only the binder is cleared, and a deferred that is still pending stays pending.
        onServiceDisconnected(null)
    }

    companion object {
        private val TAG = BELRIVIOWebServiceConnection::class.simpleName!!
        /**
         * Shared by every bind call, so binds from different threads try their candidate lists one
         * at a time.
         */
        private val lock = Object()

        @JvmStatic
        @JvmOverloads
        fun bindServiceToContext(
            context: Context,
            preferredPackageName: String? = BELRIVIOInstalledAppResolver.preferredPackageName
        ): BELRIVIOWebServiceConnection {
            // The candidates come from the resolver's web service list for the given or default
            // preferred package.
            return bindServiceToContext(
                context,
                BELRIVIOInstalledAppResolver.webServiceCandidates(preferredPackageName)
            )
        }

        private fun bindServiceToContext(
            context: Context,
            candidates: List<BELRIVIOInstalledAppCandidate>
        ): BELRIVIOWebServiceConnection {
            // start binding service
            val serviceConnection = BELRIVIOWebServiceConnection(context)

            synchronized(lock) {
                // Candidates are tried in order. A throw from bindService is logged and counted as
                // a refused bind, so the loop moves on to the next candidate.
                for (candidate in candidates) {
                    val didBind = try {
                        bindService(context, candidate.asComponentName(), serviceConnection)
                    } catch (t: Throwable) {
                        Log.d(TAG, "Could not bind WebService for ${candidate.packageName}: ${t.message}")
                        false
                    }

                    if (didBind) {
                        // Recorded here because onServiceConnected fills connectedCandidate only
                        // while it is still null.
                        serviceConnection.connectedCandidate = candidate
                        return serviceConnection
                    }
                }
            }

            // Reached when no candidate binds, including an empty list. The failed attempts'
            // registrations are released first.
            serviceConnection.close()
            // For example, if candidates in packages a and b both refuse, the message ends with
            // "Tried packages: a, b".
            throw IllegalStateException(
                "Could not bind BELRIVIO WebService. Tried packages: ${
                    candidates.joinToString { it.packageName }
                }"
            )
        }

        private fun bindService(
            context: Context,
            componentName: ComponentName,
            serviceConnection: BELRIVIOWebServiceConnection
        ): Boolean {
            val intent = Intent().apply {
                component = componentName
                // Adds FLAG_INCLUDE_STOPPED_PACKAGES to the Intent's existing flags with a bitwise
                // or, instead of replacing them.
                flags = flags or Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            }

            // From API 34, BIND_ALLOW_ACTIVITY_STARTS is added to BIND_AUTO_CREATE, and older
            // versions pass BIND_AUTO_CREATE alone.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS)
            } else {
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }
}
