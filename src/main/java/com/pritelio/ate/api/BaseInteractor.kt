package com.pritelio.ate.api

import android.os.Handler
import android.os.Looper
import com.pritelio.ate.AccountManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base of the API classes. Their calls live in their own companion objects and reach these
 * helpers unqualified: the request runs on a worker thread and its result is posted back to the
 * main thread.
 */
open class BaseInteractor {

    companion object {

        private val executor: ExecutorService = Executors.newCachedThreadPool()

        /**
         * The API root of the loaded master config, read at each call; empty while no config is
         * loaded.
         */
        val domainAPI: String
            get() = AccountManager.getInstance().configs?.domainApi ?: ""

        /**
         * Runs the task off the main thread.
         */
        fun submitSubTask(task: () -> Unit) {
            executor.execute(task)
        }

        /**
         * Posts the block to the main looper.
         */
        fun mainThreadCallback(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
