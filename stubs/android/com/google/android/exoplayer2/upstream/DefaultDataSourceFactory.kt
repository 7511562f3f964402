// Stand-in for ExoPlayer 2.10's DefaultDataSourceFactory: keeps the user agent sent with requests.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(context: Context, val userAgent: String) : DataSource.Factory
