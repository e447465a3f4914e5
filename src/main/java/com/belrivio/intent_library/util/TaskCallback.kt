package com.belrivio.intent_library.util

/**
 * Callback interface to get notified when the task is done.
 *
 * @param T result type
 */
fun interface TaskCallback<T> {
    fun run(task: Task<T>)

    /**
     * The invoke operator lets callers write TaskCallback(lambda) to wrap a plain function.
     */
    companion object {
        /**
         * Wraps a function into a [TaskCallback].
         */
        operator fun <T> invoke(callback: (Task<T>) -> Unit): TaskCallback<T> {
            return object : TaskCallback<T> {
                override fun run(task: Task<T>) {
                    callback(task)
                }
            }
        }
    }
}
