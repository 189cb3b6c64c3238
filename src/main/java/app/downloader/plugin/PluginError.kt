package app.downloader.plugin

/** An error that the method call handler replies with, as its code and message. */
class PluginError(val code: String, override val message: String) : Exception(message)
