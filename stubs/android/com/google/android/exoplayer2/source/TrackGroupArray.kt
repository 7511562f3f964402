// Stand-in for ExoPlayer 2.10's TrackGroupArray: only a type in the listener the app implements.
package com.google.android.exoplayer2.source

class TrackGroupArray
