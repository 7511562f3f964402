// Stand-in for ExoPlayer 2.10's Log: hands on to android.util.Log.
package com.google.android.exoplayer2.util

object Log {
    @JvmStatic
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }
}
