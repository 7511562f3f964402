// Stand-in for ExoPlayer 2.10's ExoPlayerFactory: makes the stand-in SimpleExoPlayer.
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context): SimpleExoPlayer = SimpleExoPlayer()
}
