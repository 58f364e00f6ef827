package com.belnovo.truckmanager

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command's host (stubs/start.sh): launches MainActivity as a launcher does, lets it
 * sign in against the stand-ins, then plays the page's part with the lines of a page script
 * (system property page.script), calling the app's bridge object as the page's scripts would, and
 * prints what the app does as it happens.
 */
@RunWith(RobolectricTestRunner::class)
class PageLauncher {
    /**
     * How many app-to-page scripts have already been printed.
     */
    private var scripts = 0
    private var popup: List<String>? = null
    private var loader = false
    private val notifications = mutableSetOf<android.app.Notification>()
    /**
     * The last permission request answered. It is compared by identity so the same request is
     * never granted twice.
     */
    private var permissions: Any? = null
    private var url: String? = null

    @Test
    fun run() {
        // Resetting java.util.logging leaves only this launcher's printed lines in the output.
        java.util.logging.LogManager.getLogManager().reset()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.belnovo.truckmanager", MainActivity::class.java.name)
        AppHost.launch(launch)
        // 5000 ms for start-up and sign-in, then 1500 ms after each script line.
        watch(5000)
        File(System.getProperty("page.script")).readLines().filter { it.isNotBlank() }.forEach { line ->
            println("[page] $line")
            val webView = AppHost.webView(AppHost.controller.get())
            // A line reading onWebReady calls that handler with no argument. Every other line goes
            // to "handler" as the message.
            if (line.trim() == "onWebReady") AppHost.callHandler(webView, "onWebReady")
            else AppHost.callHandler(webView, "handler", line)
            watch(1500)
        }
    }

    /** Lets the app run for the given time and prints what it shows, calls and starts. */
    private fun watch(millis: Long) = AppHost.idleUntil(millis) {
        val activity = AppHost.controller.get()
        // The URL is printed only when it changes.
        AppHost.gamePage(activity)?.view?.let { shadowOf(AppHost.webView(activity)).lastLoadedUrl }?.let {
            if (it != url) println("[webview] loaded $it")
            url = it
        }
        AppHost.scripts.drop(scripts).forEach { println("[app -> page] $it") }
        scripts = AppHost.scripts.size
        val lines = AppHost.popup(activity)?.view?.let { AppHost.popupLines(activity) }
        if (lines != null && lines != popup) println("[popup] ${lines.joinToString(" | ")}")
        popup = lines
        val shown = activity.findViewById<View>(R.id.loading_overlay)?.visibility == View.VISIBLE
        if (shown != loader) println("[loader] ${if (shown) "shown" else "hidden"}")
        loader = shown
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        // add is true only for a notification not seen before, so each one is printed once, in
        // posting order.
        posted.filter { notifications.add(it) }.sortedBy { it.`when` }.forEach {
            println("[notification] ${shadowOf(it).contentTitle}: ${shadowOf(it).contentText}")
        }
        // Drains every started activity until none is left.
        generateSequence { shadowOf(activity.application).nextStartedActivity }.forEach {
            println("[activity started] ${it.action} ${it.dataString ?: it.component?.className}")
        }
        // The user allows what the app asks for.
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== permissions }?.let {
            permissions = it
            shadowOf(activity.application).grantPermissions(*it.requestedPermissions)
            println("[permission] allowed ${it.requestedPermissions.joinToString()}")
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions,
                IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // Never true, so idleUntil always runs for the whole time.
        false
    }
}
