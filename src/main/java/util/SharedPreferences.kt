package util

import android.content.Context
import android.content.SharedPreferences

/** The download plugin's own preferences. */
fun getSharedPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("com.bbflight.background_downloader", Context.MODE_PRIVATE)
