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

/**
 * A class that holds the connection to the BELRIVIO Service.
 *
 * A connection can be established by calling the factory method bindServiceToActivity on the
 * provided companion object. Keep in mind that it is important to manage the connection objects
 * during the lifecycle of your application properly to avoid leaks and unintended behavior. One
 * might overwrite other BELRIVIODeviceEventHandlers than intended.
 *
 * @property deviceEventHandler A reference to the BELRIVIODeviceEventHandler that is registered as valid
 * callback handler for BELRIVIO device events (e.g. battery usage)
 * @property managerEventHandler A reference to the BELRIVIOManagerEventHandler that is registered as valid
 * callback handler for BELRIVIO manager events (e.g. manager error)
 * @property manager The BELRIVIOManager instance this connection is attached to.
 */
open class BELRIVIOIntentConnection private constructor(private val context: Context) : ServiceConnection {
    companion object {
        /**
         * The user-readable TAG for this connection
         */
        private val TAG: String = BELRIVIOIntentConnection::class.simpleName!!

        /**
         * An object which is used to synchronize all actions being performed on the Service
         */
        private val lock = Any()

        /**
         * Establishes a connection between the BELRIVIO Service and the given Context. On Android 14
         * and above the service is bound with the additional BIND_ALLOW_ACTIVITY_STARTS flag.
         *
         * @param context to which the service should be bound
         * @param deviceEventHandler An optional handler object that should be attached to the
         * binding. If null and the context is a BELRIVIODeviceEventHandler, the context is used.
         * @param managerEventHandler An optional handler object that should be attached to the
         * binding. If null and the context is a BELRIVIOManagerEventHandler, the context is used.
         * @return The connection object between the Service and the Application
         * @throws IllegalStateException If the BELRIVIOService could not be bound via the
         * context parameter.
         */
        @JvmStatic
        fun bindServiceToActivity(context: Context,
                                  deviceEventHandler: BELRIVIODeviceEventHandler? = null,
                                  managerEventHandler: BELRIVIOManagerEventHandler? = null
        ): BELRIVIOIntentConnection {
            Log.d(TAG, "bindServiceToActivity($context, " +
                    "$deviceEventHandler, $managerEventHandler)")
            val connection = BELRIVIOIntentConnection(context)
            val intent = Intent(context, BELRIVIOService::class.java)

            // The lock lives on the companion, so bind calls from all connections run one at a
            // time. A throw here still releases it.
            synchronized(lock) {
                // On failure the new connection is released before any handler is assigned, so
                // nothing reaches the service.
                if (!bindService(context, intent, connection)) {
                    connection.close()
                    throw IllegalStateException("Could not start binding service. "
                        + "Did you declare com.belrivio.intentlibrary.BELRIVIOService as a service "
                        + "in your manifest?")
                }
            }

            // An explicit handler takes precedence over the context. For example, an activity
            // implementing both interfaces and passed with only a device handler still becomes the
            // manager handler.
            if (deviceEventHandler != null)
                connection.deviceEventHandler = deviceEventHandler
            else if (context is BELRIVIODeviceEventHandler)
                connection.deviceEventHandler = context

            if (managerEventHandler != null)
                connection.managerEventHandler = managerEventHandler
            else if (context is BELRIVIOManagerEventHandler)
                connection.managerEventHandler = context

            return connection
        }

        /**
         * Helper function to keep compatibility with the device's SDK version.
         * @param context to which the service should be bound
         * @param intent The BELRIVIOService intent. Internally used to bind the Service.
         * @param serviceConnection The object on which the Service will call the connection
         * methods onServiceConnected and onServiceDisconnected.
         * @return The success status whether the Service could be bound.
         */
        private fun bindService(context: Context, intent: Intent, serviceConnection: BELRIVIOIntentConnection): Boolean {
            Log.d(TAG, "bindService($context, $intent, $serviceConnection)")
            // Android 14 and above additionally need BIND_ALLOW_ACTIVITY_STARTS for the bound
            // service to be allowed to start activities. Older versions use BIND_AUTO_CREATE
            // alone.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                context.bindService(intent, serviceConnection,
                    Context.BIND_ALLOW_ACTIVITY_STARTS or Context.BIND_AUTO_CREATE)
            else
                context.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * The handler object which was set as BELRIVIODeviceEventHandler to this connection.
     * Setting this field will automatically register the provided handler with the BELRIVIOService.
     */
    var deviceEventHandler :BELRIVIODeviceEventHandler? = null
        set(value) {
            Log.d(TAG, "Setting deviceEventHandler: $value")
            field = value
            // While no binder is connected, the value is only stored, and onServiceConnected
            // forwards it later. Assigning null also clears the handler on the service.
            binder?.getService()?.deviceEventHandler = field
        }

    /**
     * The handler object which was set as BELRIVIOManagerEventHandler to this connection.
     * Setting this field will automatically register the provided handler with the BELRIVIOService.
     */
    var managerEventHandler: BELRIVIOManagerEventHandler? = null
        set(value) {
            Log.d(TAG, "Setting managerEventHandler: $value")
            field = value
            // Same forwarding rule as deviceEventHandler: the value is stored until a binder
            // exists, and null clears the service's handler.
            binder?.getService()?.managerEventHandler = field
        }

    /**
     * The binder instance which was provided by onServiceConnected.
     */
    private var binder: BELRIVIOService.ServiceBinder? = null

    /**
     * The manager instance the current session is attached to.
     */
    val manager: BELRIVIOManager = BELRIVIOManager.instance

    /**
     * Will be completed whenever the Service completes it's internal initialization process. Which
     * internally means that it's manager information needs to be loaded.
     */
    private val serviceConnectedDeferred = CompletableDeferred<BELRIVIOIntentConnection>()

    /**
     * Callback method for the ServiceConnection object. Used to receive the underlying Binder
     * object on which an operation on the associated Service can be performed. The binder will
     * be used to set the BELRIVIODeviceEventHandler.
     * @param componentName Identifies the started Service.
     * @param binder The Binder Object as raw IBinder. Casted to a BELRIVIOService.ServiceBinder
     * under the hood.
     */
    override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
        Log.d(TAG, "onServiceConnected($componentName, $binder)")
        // A null binder, or one of another type, makes this cast throw, so the service's onBind
        // must return a BELRIVIOService.ServiceBinder.
        this.binder = binder as BELRIVIOService.ServiceBinder

        // Handlers assigned before the binder arrived were only stored in the fields, so they are
        // forwarded here once the service is reachable.
        this.binder?.getService()?.deviceEventHandler = deviceEventHandler
        this.binder?.getService()?.managerEventHandler = managerEventHandler

        // The deferred completes only after the manager info has loaded. A load failure is passed
        // to onError and onComplete listeners instead of success.
        manager.getInitialManagerInfos().onSuccess {
            serviceConnectedDeferred.complete(this@BELRIVIOIntentConnection)
        }.onError {
            serviceConnectedDeferred.completeExceptionally(it)
        }
    }

    /**
     * Callback method for the ServiceConnection object. Called when the Service exited
     * unexpectedly. Will clear the saved binder reference in this object.
     * @param componentName Identifies the Service which was stopped for some reason.
     */
    override fun onServiceDisconnected(componentName: ComponentName?) {
        Log.d(TAG, "onServiceDisconnected($componentName)")
        // Only the binder is cleared. The deferred keeps its earlier result, and the stored
        // handlers are re-sent if onServiceConnected runs again.
        this.binder = null
    }

    /**
     * Called when binding to the Service died. Will unbind the Service and clear the saved
     * binder reference.
     * @param name The name of the service.
     * @see onServiceDisconnected
     */
    override fun onBindingDied(name: ComponentName?) {
        Log.w(TAG, "onBindingDied($name)")
        // The binding is released here, and clearing the binder stops the setters from forwarding
        // to the dead service.
        context.unbindService(this)
        this.binder = null
    }

    /**
     * This function will be called whenever the BELRIVIOService has finished it's initialization.
     * Returns this connection to keep the continuous chaining option.
     */
    fun onComplete(lambda: (Task<BELRIVIOIntentConnection>) -> Unit): BELRIVIOIntentConnection {
        // Every call wraps the same deferred, so all chained listeners observe the single
        // connection outcome.
        Task(serviceConnectedDeferred).onComplete(lambda)
        return this
    }

    fun onError(lambda: (Throwable) -> Unit): BELRIVIOIntentConnection {
        Task(serviceConnectedDeferred).onError(lambda)
        return this
    }

    fun onSuccess(lambda: (BELRIVIOIntentConnection) -> Unit): BELRIVIOIntentConnection {
        Task(serviceConnectedDeferred).onSuccess(lambda)
        return this
    }

    /**
     * Method to explicitly unbind this connection from the Service.
     * Will call onServiceDisconnected which clears the binder reference in this class.
     */
    fun close() {
        Log.d(TAG, "close() called")
        // unbindService throws IllegalArgumentException when this connection is not registered,
        // e.g. after onBindingDied has unbound it already.
        try {
            context.unbindService(this)
        } catch (_: IllegalArgumentException) {
        }
        // This is called directly so that setters stop reaching the service after unbinding.
        onServiceDisconnected(null)
    }
}
