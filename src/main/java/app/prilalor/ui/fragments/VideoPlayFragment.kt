/*
 * Plays one video with ExoPlayer inside the fragment's view. The address comes from the "video"
 * shared preference, and STREAM_URL is used when that is null or empty. The player is built in
 * onCreateView and released in onDestroyView, so its life matches the view. onStop pauses it and
 * records whether it was playing, and onStart resumes only in that case. A listener on the player
 * shows the progress bar while idle or buffering and hides it when ready.
 */
package app.prilalor.ui.fragments

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import app.prilalor.R
import app.prilalor.utils.SharedPrefsManager
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util

class VideoPlayFragment : BaseFragment() {

    lateinit var root: View
    /**
     * Set only by initializePlayer(). onStart, onStop and onDestroyView read it, so they rely on
     * onCreateView having run first.
     */
    private lateinit var simpleExoPlayer: SimpleExoPlayer
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    lateinit var mediaSource: ProgressiveMediaSource
    /**
     * Holds playWhenReady as it was at the last onStop. It stays false until the first stop, so an
     * onStart before then changes nothing.
     */
    private var playOnStart = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_video_play, container, false)

        // The player is created with the view on every API level, and onDestroyView releases it.
        initializePlayer()
        return root

    }

    private fun initializePlayer() {
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(requireActivity())
        // Builds the data sources that fetch the media, sending a user agent string built from the
        // given name.
        mediaDataSourceFactory = DefaultDataSourceFactory(
            requireActivity(),
            Util.getUserAgent(requireActivity(), "mediaPlayerSample")
        )

        // An empty string is treated like a missing preference, so both lead to the fallback
        // address.
        if (!SharedPrefsManager.getInstance().getString("video").isNullOrEmpty()){
            mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(
                    Uri.parse(
                        SharedPrefsManager.getInstance().getString("video")
                    )
                )
        }else{
            mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(
                    Uri.parse(
                        STREAM_URL
                    )
                )
        }
        // The two false flags are resetPosition and resetState. A fresh player has nothing to
        // keep, so playback starts from the beginning.
        simpleExoPlayer.prepare(mediaSource, false, false)
        // Playback starts by itself as soon as enough data is buffered.
        simpleExoPlayer.playWhenReady = true
        // A transparent shutter lets the layout behind show through, instead of an opaque cover,
        // before the first frame is drawn.
        root.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView)
            .setShutterBackgroundColor(Color.TRANSPARENT)
        root.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player = simpleExoPlayer
        root.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).requestFocus()
        simpleExoPlayer.addListener(eventListener)
    }

    private fun releasePlayer() {
        simpleExoPlayer.release()
    }

    /**
     * The player made with the view goes with it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()
    }

    /**
     * Playback stops while the screen is in the background and goes on when it comes back, if it
     * was playing when it left.
     */
    override fun onStop() {
        super.onStop()
        // Read before clearing, since after the next line playWhenReady is always false.
        playOnStart = simpleExoPlayer.playWhenReady
        simpleExoPlayer.playWhenReady = false
    }

    override fun onStart() {
        super.onStart()
        if (playOnStart) simpleExoPlayer.playWhenReady = true
    }

    /**
     * Created when the fragment is constructed, before onCreateView, so it already exists when
     * initializePlayer() registers it.
     */
    private val eventListener = object : Player.EventListener {
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
        }

        override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
        }

        override fun onLoadingChanged(isLoading: Boolean) {
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

            // The progress bar tracks loading: it is visible with nothing loaded or while
            // buffering, and gone once ready. STATE_ENDED leaves it as it was.
            when (playbackState) {
                Player.STATE_IDLE -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)
                        .visibility = View.VISIBLE
                }
                Player.STATE_BUFFERING -> {
                    Log.i("EventListenerState", "Playback buffering")
                    requireView().findViewById<ProgressBar>(R.id.progressBar)
                        .visibility = View.VISIBLE

                }
                Player.STATE_READY -> {
                    Log.i("EventListenerState", "Playback State Ready!")
                    requireView().findViewById<ProgressBar>(R.id.progressBar)
                        .visibility = View.GONE
                }
                Player.STATE_ENDED -> {
                    Log.i("EventListenerState", "Playback ended!")
                    // Pause playback once the end is reached
                    simpleExoPlayer.playWhenReady = false
                }
            }
        }
    }

    companion object {
        const val STREAM_URL = "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4"
    }
}
