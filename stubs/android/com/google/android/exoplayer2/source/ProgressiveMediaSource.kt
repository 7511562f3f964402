// Stand-in for ExoPlayer 2.10's ProgressiveMediaSource: the media a stand-in player prepares.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

class ProgressiveMediaSource private constructor(val uri: Uri, val dataSourceFactory: DataSource.Factory) {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): ProgressiveMediaSource = ProgressiveMediaSource(uri, dataSourceFactory)
    }
}
