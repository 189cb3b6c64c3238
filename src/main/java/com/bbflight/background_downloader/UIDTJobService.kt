/*
 * Decodes the task from the job extras, shows it as a foreground notification with the enqueued
 * text, and runs it on the service's own scope through DownloaderCoroutine kind 24. jobFinished is
 * called when that returns, without a reschedule. onStopJob only flags the running worker as
 * stopped, and the transfer loop reacts to that flag.
 */
package com.bbflight.background_downloader

import android.app.job.JobParameters
import android.app.job.JobService
import app.downloader.DownloaderCoroutine
import app.platform.JobSchedulerHelper
import backgrounddownloader.BackgroundDownloaderPlugin
import backgrounddownloader.Task
import backgrounddownloader.TaskStatus
import backgrounddownloader.TaskWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** Runs one task as a user-initiated job, with its notification shown while it runs. */
class UIDTJobService : JobService() {
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * The extras must carry the task JSON under keyTask; without it, !! throws.
     */
    private fun taskOf(params: JobParameters): Task = Json.decodeFromString(Task.serializer(), params.extras.getString(keyTask)!!)

    override fun onStartJob(params: JobParameters): Boolean {
        val task = taskOf(params)
        val notification = TaskWorker.notificationFor(this, task, TaskStatus.enqueued.name)
        JobSchedulerHelper.setForegroundNotification(this, params, task.taskId.hashCode(), notification)
        scope.launch {
            coroutineScope(DownloaderCoroutine(applicationContext, task, null, 24) as suspend CoroutineScope.() -> Any?)
            jobFinished(params, false)
        }
        // Returning true keeps the job alive after this method returns, until jobFinished is
        // called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        BackgroundDownloaderPlugin.runningWorkers[taskOf(params).taskId]?.isStopped = true
        // Returning false asks for no reschedule. The running transfer sees isStopped before its
        // next read and ends canceled.
        return false
    }

    companion object {
        const val keyTask = "com.bbflight.background_downloader.task"
    }
}
