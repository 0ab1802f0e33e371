/*
 * Runs tasks on an executor and delivers each result or exception through a Handler. Each
 * submitted task is tracked with its Future so that cancel can stop it. execute submits a
 * CancellableTask, which posts notifyResult or notifyError back to the handler. Those skip the
 * user callback once cancel has set the task's flag, then prune finished entries from the shared
 * set.
 */
package ru.brisarex.geo.mapssdk.async

import android.os.Handler
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class ExecutorTaskRunner(private val executorService: ExecutorService, private val callbackHandler: Handler) :
    AsyncRunner {

    /**
     * Concurrent set, since entries are added on the caller's thread and removed on the handler's
     * thread.
     */
    private val disposable = Collections.newSetFromMap(
        ConcurrentHashMap<Pair<CancellableTask<*>, Future<*>>, Boolean>()
    )

    override fun <T> execute(
        task: () -> T,
        onSuccess: (T) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val cancellableTask = CancellableTask(task, onSuccess, onError)
        val future = executorService.submit(cancellableTask)
        disposable.add(cancellableTask to future)
    }

    override fun cancel() {
        disposable.forEach { (task, future) ->
            task.cancelled.set(true)
            // false lets a task that is already running finish; its posted callback is then
            // dropped by the cancelled flag.
            future.cancel(false)
        }
        disposable.clear()
    }

    private fun removeFinished() {
        // An entry whose Future has not yet reported done stays until a later sweep or cancel.
        disposable.removeAll { it.second.isDone }
    }

    inner class CancellableTask<T>(
        task: () -> T,
        onSuccess: (T) -> Unit,
        onError: (Exception) -> Unit
    ) : Runnable {

        private val task: () -> T = task
        private val onSuccess: (T) -> Unit = onSuccess
        private val onError: (Exception) -> Unit = onError

        // После установки флага колбэки задачи больше не вызываются
        val cancelled = AtomicBoolean(false)

        override fun run() {
            try {
                val result = task()
                callbackHandler.post { notifyResult(result) }
            } catch (exception: Exception) {
                callbackHandler.post { notifyError(exception) }
            }
        }

        private fun notifyResult(result: T) {
            if (!cancelled.get()) {
                onSuccess(result)
            }
            removeFinished()
        }

        private fun notifyError(exception: Exception) {
            if (!cancelled.get()) {
                onError(exception)
            }
            removeFinished()
        }
    }
}
