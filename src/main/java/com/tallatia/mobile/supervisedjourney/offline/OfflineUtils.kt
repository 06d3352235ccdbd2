/*
 * Turns onboarding steps into module download links and starts the download task. Both parsers
 * build one zip link per step from the step's React module URI and name, and differ only in
 * whether completed steps are skipped. downloadModules hands the links to DownloadTask with a new
 * ProgressDialog.
 */
package com.tallatia.mobile.supervisedjourney.offline

import android.app.Activity
import android.app.ProgressDialog
import com.tallatia.mobile.onboardingsdk.models.OnboardingSession.Step
import com.tallatia.mobile.supervisedjourney.callbacks.OnDownloadTaskCallback
import com.tallatia.mobile.supervisedjourney.models.ReactModuleLinks

object OfflineUtils {

    private val TAG = this::class.java.name

    @Deprecated("Use parseWorkflowSteps()")
    @Suppress("UNUSED")
    fun parseOnboardingSteps(steps: List<Step>): List<ReactModuleLinks> {
        val links = ArrayList<ReactModuleLinks>()
        for (step in steps) {
            // Completed steps produce no link.
            if (!step.completed)
                links.add(ReactModuleLinks(step.options.reactModuleUri, step.name, "zip", 1))
        }
        return links

    }

    @Suppress("UNUSED")
    fun parseWorkflowSteps(steps: List<Step>): List<ReactModuleLinks> {
        val links = ArrayList<ReactModuleLinks>()
        for (step in steps) {
            links.add(ReactModuleLinks(step.options.reactModuleUri, step.name, "zip", 1))
        }
        return links

    }

    fun downloadModules(activity: Activity, links: List<ReactModuleLinks>, callback: OnDownloadTaskCallback) {
        // An empty list starts nothing, so the callback is not invoked in that case.
        if (links.isNotEmpty()) {
            // DownloadTask shows its dialog in onPreExecute, which runs on the thread that calls
            // execute, so execution is posted to the UI thread.
            activity.runOnUiThread {
               DownloadTask(ProgressDialog(activity), links, callback).execute()
            }
        }
    }
}
