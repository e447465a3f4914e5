package com.belrivio.intent_library.util

import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Task class that helps to execute tasks and provides the option to get the result of it's execution afterwards.
 * As the Task will be executed in the future (async) a callback can be added for when the task is done.
 *
 * @param T Result type
 */
class Task<T> {
    /**
     * Get the promise of the wrapped task execution.
     */
    private val promise: Deferred<T>
    /**
     * Passed as the parent of the runnable's coroutine, so one failing child does not cancel other
     * children of the same supervisor.
     */
    private val supervisor = SupervisorJob()
    /**
     * @return Returns the scope that can be used to run coroutines with.
     */
    val scope = CoroutineScope(Dispatchers.Default)
    private var _result: T? = null
    private var gotResult = false
    private var multiTaskPromise: List<Deferred<*>>? = null
    private var internalError: Throwable? = null
    /**
     * The coroutine that runs the runnable; a lazy one starts when the task is first awaited.
     */
    private var runner: Job? = null

    /**
     * Create a Task and configure it with the runnable that should be executed.
     *
     * @param start    The mode when the execution should start (default is eager)
     * @param runnable the runnable which should be executed.
     */
    constructor(start: CoroutineStart = CoroutineStart.DEFAULT, runnable: suspend Task<T>.() -> T) {
        // The runnable's outcome goes into a separate CompletableDeferred, so a thrown error is
        // stored as that deferred's failure and later rethrown by await or passed to onError.
        val deferred = CompletableDeferred<T>()
        runner = scope.async(supervisor, start) {
            try {
                // The runnable runs with this Task as receiver, so it can use scope and the other
                // members.
                deferred.complete(runnable(this@Task))
            } catch (t: Throwable) {
                deferred.completeExceptionally(t)
            }
        }
        promise = deferred
    }

    /**
     * Create a Task from a Deferred. If the Deferred already has a result it will stay the same and be accessible from the Task. If the Deferred has not yet finished it's execution you will not be able to access the result from it as the result field will be unaffected.
     *
     * @param promise the Deferred to build the task from
     */
    constructor(promise: Deferred<T>) {
        this.promise = promise
    }

    /**
     * Get the task result.
     * Use completed or your own way of synchronisation to ensure result is set before calling this method.
     *
     * @return the result when the task is done. Otherwise, an IllegalStateException is thrown.
     */
    fun getResult(): T {
        if (isComplete()) {
            // A finished task that nobody awaited yet reads its outcome from the finished deferred,
            // which returns or throws at once.
            if (!gotResult) return runBlocking { combinedAwait() }
            // The stored error is checked before the result, so a failed task throws rather than
            // returning an unset result.
            internalError?.let {
                throw it
            }
            return _result as T
        } else {
            throw IllegalStateException("You cannot call result if Task did not finish yet. Please use await or onComplete.")
        }
    }

    /**
     * @return if the task is done.
     */
    fun isComplete(): Boolean {
        return if (gotResult) {
            true
        } else if (isMultiple) {
            // A merged task counts as done only once every deferred has finished.
            multiTaskPromise!!.all(Deferred<*>::isCompleted)
        } else promise.isCompleted
    }

    /**
     * @return if this a merged task consisting of multiple tasks.
     */
    private val isMultiple: Boolean
        get() = multiTaskPromise != null

    /**
     * @return the result of the task. Waits for operation to be done if it has not finished.
     */
    private suspend fun combinedAwait(): T {
        return if (isMultiple) {
            // awaitAll returns a List, so a merged task's T must be a list type; the first failing
            // deferred makes this throw.
            multiTaskPromise!!.awaitAll() as T
        } else {
            runner?.start()
            promise.await()
        }
    }

    private val mutex = Mutex()
    /**
     * Wait for the Task to finish it's execution and store the result in [Task.getResult].
     * this method only really need to be called if you want to access the result field or handle the error by yourself.
     * Otherwise, use await() directly.
     */
    suspend fun waitForResult() {
        // Callers run one at a time; a second caller waits here until the first has stored the
        // result or error.
        mutex.withLock {//ensure it cannot happen that one coroutine is awaiting while another one already got the result (threading save)
            if (!gotResult) { //ensure to really only get the result once in case of parallel runs
                try {
                    _result = combinedAwait()
                } catch (t: Throwable) {
                    // Only the first error is kept, so every caller sees the same exception.
                    if (internalError == null) { //If it would be overwritten again with a new exception it is not warrantied which one will be thrown in the end
                        internalError = t
                    }
                }
            }
            // Set even after a failure, so later calls skip awaiting and read the stored error
            // instead.
            gotResult = true
        }
    }

    /**
     * Suspending the current thread until the Task is completed (execution is done).
     * Attention: This method will block all subsequent calls of [Task.waitForResult] until the task execution is done. Ensure this is what you want.
     *
     * @return the result when the task is done.
     */
    suspend fun await(): T {
        waitForResult()
        //if any error occurred rethrow it either here. So if you use Task.await the exception will be thrown in the coroutine that started the execution
        internalError?.let {
            throw it
        }
        return _result as T
    }

    /**
     * Add a callback that will be executed when the task execution is complete.
     * That callback will be called even if the operation has failed. Therefore look up [Task.onSuccess] to get only called on success.
     *
     * @param completeCallback the callback to be triggered.
     * @return The task that was triggered.
     */
    fun onComplete(completeCallback: (Task<T>) -> Unit): Task<T> {
        // The callback runs on Dispatchers.Default after waitForResult, not on the caller's
        // thread; this call returns at once.
        scope.launch {
            waitForResult()
            completeCallback(this@Task)
        }
        return this
    }

    /**
     * Add a callback that will be executed when the task execution is complete.
     * That callback will be called even if the operation has failed. Therefore look up [Task.onSuccess] to get only called on success.
     *
     * @param taskCallback the callback to be triggered.
     * @return The task that was triggered.
     */
    fun onComplete(taskCallback: TaskCallback<T>): Task<T> {
        return onComplete { taskCallback.run(it) }
    }

    /**
     * Add a callback that will be executed when the task execution is complete and was successful.
     *
     * @param doneCallback the callback to be triggered with the result of the operation.
     * @return The task that was triggered.
     */
    fun onSuccess(doneCallback: (T) -> Unit): Task<T> {
        scope.launch {
            waitForResult()
            // On failure this callback is skipped; only onComplete and onError see failed tasks.
            if (internalError == null) {
                doneCallback(_result as T)
            }
        }
        return this
    }

    /**
     * Add a callback that will be executed when the task execution is complete and has failed.
     *
     * @param errorCallback the callback to be triggered with the error of the operation.
     * @return The task that was triggered.
     */
    fun onError(errorCallback: (Throwable) -> Unit): Task<T> {
        scope.launch {
            waitForResult()
            if (internalError != null) {
                errorCallback(internalError!!)
            }
        }
        return this
    }
}
