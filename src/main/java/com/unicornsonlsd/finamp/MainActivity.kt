/*
 * Creates the EngineMessenger and registers the downloader plugin on it with this activity
 * attached. It answers template-channel calls and creates the settings, system and key-event
 * channel holders on the same messenger. Each template call runs as its own coroutine on the
 * activity's scope, with the call's method, arguments and result passed to TemplateContinuation.
 * Permission results are forwarded to the plugin. On destroy, the scope is cancelled before the
 * plugin detaches.
 */
package com.unicornsonlsd.finamp

import android.app.Activity
import android.os.Bundle
import app.platform.SettingsChannelHolder
import app.platform.SystemChannelHolder
import app.task.TemplateBuilder
import app.task.TemplateContinuation
import backgrounddownloader.BackgroundDownloaderPlugin
import engine.EngineMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import messaging.Messenger

/** Starts the engine stand-in, registers the plugins on it and opens the platform channels. */
class MainActivity : Activity() {
    lateinit var messenger: EngineMessenger
    lateinit var downloader: BackgroundDownloaderPlugin
    lateinit var settingsChannel: SettingsChannelHolder
    lateinit var systemChannel: SystemChannelHolder
    lateinit var keyEventChannel: SystemChannelHolder
    val templateBuilder = TemplateBuilder()
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messenger = EngineMessenger()
        downloader = BackgroundDownloaderPlugin(applicationContext, messenger).also { it.activity = this }
        // Calls do not block the channel's thread. Several template calls can run at once, all
        // sharing templateBuilder.
        MethodChannel(messenger, templateChannel).setMethodCallHandler { call, result ->
            scope.launch { TemplateContinuation(0, call.method, templateBuilder, null, result, call.arguments).run() }
        }
        settingsChannel = SettingsChannelHolder(messenger)
        systemChannel = SystemChannelHolder(messenger)
        // The key-event holder uses the same messenger as the system holder, cast to Messenger.
        keyEventChannel = SystemChannelHolder(messenger as Messenger)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        downloader.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        // Cancels any template call still running before the plugin detaches.
        scope.cancel()
        downloader.detach()
        super.onDestroy()
    }

    companion object {
        const val templateChannel = "com.unicornsonlsd.finamp/car_templates"
    }
}
