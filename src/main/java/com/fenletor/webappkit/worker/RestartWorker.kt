/*
 * Schedules a one-shot background job that starts the app's launcher activity after a delay; start
 * enqueues the request, and WorkManager later runs doWork.
 */
package com.fenletor.webappkit.worker

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenletor.webappkit.WebAppKit
import java.util.concurrent.TimeUnit

class RestartWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        /**
         * The delay is in seconds, so 5 means the relaunch runs no sooner than five seconds after
         * enqueueing.
         */
        fun start(context: Context, delayOnStartUpTime: Long) {
            val request = OneTimeWorkRequest.Builder(RestartWorker::class.java)
                .setInitialDelay(delayOnStartUpTime, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
    
    // Relaunches the app through its launcher intent.
    override fun doWork(): Result {
        // The launch intent is looked up through WebAppKit.appContext, so that context must be set
        // before the job runs.
        applicationContext.startActivity(WebAppKit.appContext.packageManager.getLaunchIntentForPackage(WebAppKit.appContext.packageName))
        return Result.success()
    }
}
