// Stand-in for ExoPlayer 2.10's SimpleExoPlayerView: a frame with a shutter colour that holds the
// stand-in player (which renders no video). Java, so that Kotlin callers may use both `player = …`
// and `setPlayer(…)`, as the app does.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
