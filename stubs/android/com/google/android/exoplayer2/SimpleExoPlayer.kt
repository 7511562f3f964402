// Stand-in for ExoPlayer 2.10's SimpleExoPlayer. It renders nothing (no decoder or device here): it
// walks the playback states a real player reports (idle, buffering, ready) on the main thread and
// tells its listeners, so the app's player code runs.
package com.google.android.exoplayer2

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.ProgressiveMediaSource

class SimpleExoPlayer internal constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<Player.EventListener>()
    var mediaSource: ProgressiveMediaSource? = null
        private set
    var playbackState = Player.STATE_IDLE
        private set
    var playWhenReady = false
        set(value) {
            field = value
            report()
        }

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun prepare(mediaSource: ProgressiveMediaSource, resetPosition: Boolean, resetState: Boolean) {
        this.mediaSource = mediaSource
        changeState(Player.STATE_BUFFERING)
        listeners.forEach { it.onLoadingChanged(true) }
        handler.post {
            if (this.mediaSource === mediaSource) {
                listeners.forEach { it.onLoadingChanged(false) }
                changeState(Player.STATE_READY)
            }
        }
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        mediaSource = null
        playbackState = Player.STATE_IDLE
        listeners.clear()
    }

    private fun changeState(state: Int) {
        playbackState = state
        report()
    }

    private fun report() {
        listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, playbackState) }
    }
}
