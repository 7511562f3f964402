// Stand-in for ExoPlayer 2.10's Timeline: only a type in the listener the app implements.
package com.google.android.exoplayer2

class Timeline
