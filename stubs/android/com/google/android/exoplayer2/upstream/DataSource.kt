// Stand-in for ExoPlayer 2.10's DataSource: the factory type the app hands to its media source.
package com.google.android.exoplayer2.upstream

interface DataSource {
    interface Factory
}
