/*
 * Shows one expert-advice query, chosen by the "queryId" argument, and lets the user play its
 * attached video and audio. onCreateView sets up the three lists, reads the argument and observes
 * the loading flag. It then requests the detail only when the network is available, and the detail
 * observer fills the text fields, lists and media cards when data arrives. Audio runs on a
 * MediaPlayer driven by play, pause and stop buttons, with a seek bar refreshed each second by a
 * handler runnable. Video runs on an ExoPlayer whose state drives a spinner; it is paused in
 * onStop, resumed in onStart and released in onDestroyView.
 */
package app.prilalor.ui.fragments

import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.ImageDetailAdapter
import app.prilalor.ui.adapter.ReplyDetailAdapter
import app.prilalor.ui.model.ExpertAdviceDetail
import app.prilalor.ui.viewmodel.ExpertAdviceViewModel
import app.prilalor.utils.Constant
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

class ExpertDetailFragment : Fragment() {
    /**
     * The inflated layout. Every view lookup goes through it, so it must be set in onCreateView
     * before any observer or listener runs.
     */
    lateinit var root: View
    /**
     * Read from the "queryId" argument and passed to the view model as it is. It stays null when
     * there are no arguments or the key is absent.
     */
    var queryId: String? = null
    /**
     * Assigned by the play listener from MediaPlayer.create. It is released by stop and in
     * onDestroyView, after which the next play creates a new one.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Uses the main looper, so the refresh runnable updates views on the UI thread.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * Rebuilt on each call to initializeSeekBar. Stop and onDestroyView take it off the handler.
     */
    private lateinit var runnable: Runnable
    /**
     * True only between a pause tap and the next play or stop. While it is set, play resumes the
     * existing player instead of creating one.
     */
    private var pause: Boolean = false
    /**
     * Stays null when the detail has no playable video, and every use is null-safe, so such a
     * detail skips all player calls.
     */
    private var simpleExoPlayer: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    /**
     * initializePlayer is called only when the first video entry is non-empty, so this is set
     * before prepare reads it.
     */
    lateinit var mediaSource: ProgressiveMediaSource
    /**
     * Set in onStop to record whether the video was meant to play, so onStart resumes it only in
     * that case.
     */
    private var playOnStart = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_expert_detail, container, false)

        // Images go into a two-column grid. If activity is null, let yields null and the list gets
        // no layout manager.
        root.findViewById<RecyclerView>(R.id.rvImageRecyclerview)
            .layoutManager = activity?.let {
            GridLayoutManager(
                it,
                2
            )
        }

        // The decoration is given the same column count, 2, as the grid.
        root.findViewById<RecyclerView>(R.id.rvImageRecyclerview)
            .addItemDecoration(GridItemDecoration(10, 2))



        root.findViewById<RecyclerView>(R.id.rvVideoRecyclerview)
            .layoutManager = activity?.let {
            LinearLayoutManager(
                it,
                LinearLayoutManager.VERTICAL, false
            )
        }

        root.findViewById<RecyclerView>(R.id.rvReplyRecyclerview)
            .layoutManager = activity?.let {
            LinearLayoutManager(
                it,
                LinearLayoutManager.VERTICAL, false
            )
        }
        if (arguments != null) {
            // Without arguments queryId stays null and is still sent with the request.
            queryId = arguments?.getString("queryId")
        }
        // Registered before the request so the loading overlay follows it.
        initializeProgress()
        // Without network no request is made, so the cards keep their layout defaults and the
        // detail stays empty.
        if (NetworkCheck.isNetworkAvailable(context)) {
            android.util.Log.e("queryId", "" + queryId)
            apiExpDetail()
        }
        // A stored "hi" selects ic_support. Any other value, including none, selects
        // ic_support_en.
        if (SharedPrefsManager.getInstance().getString("language") == "hi") {
            root.findViewById<ImageView>(R.id.ivExpertAdvice)
                .setImageResource(R.drawable.ic_support)
        } else {
            root.findViewById<ImageView>(R.id.ivExpertAdvice)
                .setImageResource(R.drawable.ic_support_en)
        }
        return root
    }

    /**
     * Observes with viewLifecycleOwner, so updates stop when the view is destroyed. Each emission
     * fills every view again, and a null result changes nothing.
     */
    private fun apiExpDetail() {
        ExpertAdviceViewModel.getInstance().getExpertAdviceHistoryDetail(queryId)
            .observe(viewLifecycleOwner, { result: ExpertAdviceDetail? ->
                if (result != null) {
                    // Text fields and media cards are filled only when result.result is non-null.
                    // Concatenating "" shows a null field as the text null rather than failing.
                    result.result?.let {
                        root.findViewById<TextView>(R.id.tvId).text = it.id.toString() + ""
                        root.findViewById<TextView>(R.id.tvCrop).text = it.crop.title + ""
                        root.findViewById<TextView>(R.id.tvDescription).text =
                            it.description.toString() + ""
                        root.findViewById<TextView>(R.id.tvReqDate).text =
                            it.created_at.toString() + ""

                        // The image card is hidden only when its list is present and empty. A
                        // null list leaves it visible. The video and audio cards are hidden when
                        // their list has no first entry with an address to play.
                        if (result.result != null && result.result?.images != null && result.result?.images!!.isEmpty()) {
                            root.findViewById<CardView>(R.id.cardImage).visibility = View.GONE
                        } else {
                            root.findViewById<CardView>(R.id.cardImage).visibility = View.VISIBLE
                            // With a null image list the card stays visible, the adapter is null
                            // and the grid stays empty.
                            val adapter = result.result?.images?.let { images ->
                                ImageDetailAdapter(
                                    activity,
                                    images
                                )
                            }
                            root.findViewById<RecyclerView>(R.id.rvImageRecyclerview)
                                .adapter = adapter
                        }
                        // Only the first video is used. For example, videos ["", "b.mp4"] has an
                        // empty first entry, so the card is hidden and b.mp4 is never played.
                        if (result.result?.videos?.firstOrNull().isNullOrEmpty()) {
                            root.findViewById<CardView>(R.id.cardVideo).visibility = View.GONE
                        } else {
                            // The player starts on its own once ready, because initializePlayer
                            // sets playWhenReady.
                            initializePlayer(result.result?.videos?.get(0))
                            root.findViewById<CardView>(R.id.cardVideo).visibility = View.VISIBLE
                            // Shows the raw address of the clip being played.
                            root.findViewById<TextView>(R.id.tvVideoPath).text = result.result?.videos?.get(0)
                        }

                        if (result.result?.audios?.firstOrNull().isNullOrEmpty()) {
                            root.findViewById<CardView>(R.id.cardAudio).visibility = View.GONE
                        } else {
                            // Only wires the buttons. The clip is not loaded until play is tapped.
                            setAudioPlayer(result.result?.audios?.get(0))
                            root.findViewById<CardView>(R.id.cardAudio).visibility = View.VISIBLE
                        }
                    }

                    // Checked outside the let above. If result.result is null, the first condition
                    // fails and the else branch shows the card with a null adapter, so the list is
                    // empty.
                    if (result.result != null && result.result?.replies != null && result.result?.replies!!.isEmpty()) {
                        root.findViewById<CardView>(R.id.cardReplies).visibility = View.GONE
                    } else {
                        root.findViewById<CardView>(R.id.cardReplies).visibility =
                            View.VISIBLE
                        val adapter = result.result?.replies?.let {
                            ReplyDetailAdapter(
                                activity,
                                it
                            )
                        }
                        root.findViewById<RecyclerView>(R.id.rvReplyRecyclerview)
                            .setAdapter(adapter)
                    }
                }
            })
    }

    /**
     * Wires play, pause, stop and the seek bar for one clip address. The play button's enabled
     * state and the pause flag together mark the clip as playing, paused or idle.
     */
    private fun setAudioPlayer(audio: String?) {
        root.findViewById<ImageView>(R.id.playBtn).setOnClickListener(View.OnClickListener {
            // After a pause the existing player carries on. Otherwise, whether first play or after
            // stop or completion, a player is built from the address.
            if (pause) {
                mediaPlayer.seekTo(mediaPlayer.currentPosition)
                mediaPlayer.start()
                pause = false
            } else {
                // MediaPlayer.create prepares the player before returning, so start can follow
                // directly. It answers null for a clip it cannot load, and then nothing changes.
                mediaPlayer = MediaPlayer.create(activity, Uri.parse(audio)) ?: return@OnClickListener
                mediaPlayer.start()
            }

            // Sets the seek bar range and total time from this player's duration and starts the
            // once-a-second refresh.
            initializeSeekBar()
            // Play is disabled while a clip plays. The seek listener reads that disabled state as
            // "playing".
            root.findViewById<ImageView>(R.id.playBtn).isEnabled = false
            root.findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.ic_play_gray)

            root.findViewById<ImageView>(R.id.pauseBtn).isEnabled = true
            root.findViewById<ImageView>(R.id.pauseBtn).setImageResource(R.drawable.ic_pause)
            root.findViewById<ImageView>(R.id.stopBtn).isEnabled = true
            root.findViewById<ImageView>(R.id.stopBtn).setImageResource(R.drawable.ic_stop)

            // On completion the buttons return to idle. pause is still false, so the next play
            // builds a new player.
            mediaPlayer.setOnCompletionListener {
                root.findViewById<ImageView>(R.id.playBtn).isEnabled = true
                root.findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.ic_play_red)

                root.findViewById<ImageView>(R.id.pauseBtn).isEnabled = false
                root.findViewById<ImageView>(R.id.pauseBtn).setImageResource(R.drawable.ic_pause_gray)

                root.findViewById<ImageView>(R.id.stopBtn).isEnabled = false
                root.findViewById<ImageView>(R.id.stopBtn).setImageResource(R.drawable.ic_stop_gray)
            }
        })
        root.findViewById<ImageView>(R.id.pauseBtn).setOnClickListener(View.OnClickListener {
            // Does nothing unless a clip is playing. Setting pause keeps seeking allowed and makes
            // the next play resume.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                pause = true

                root.findViewById<ImageView>(R.id.playBtn).isEnabled = true
                root.findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.ic_play_red)

                root.findViewById<ImageView>(R.id.pauseBtn).isEnabled = false
                root.findViewById<ImageView>(R.id.pauseBtn).setImageResource(R.drawable.ic_pause_gray)

                root.findViewById<ImageView>(R.id.stopBtn).isEnabled = true
                root.findViewById<ImageView>(R.id.stopBtn).setImageResource(R.drawable.ic_stop)
            }
        })
        root.findViewById<ImageView>(R.id.stopBtn).setOnClickListener(View.OnClickListener {
            // Acts on a playing or a paused clip. After release this player cannot be used again,
            // so pause is cleared and the next play creates one.
            if (mediaPlayer.isPlaying || pause) {
                pause = false
                // Progress is reset before release, while the player still exists.
                root.findViewById<SeekBar>(R.id.seek_bar).progress = 0
                mediaPlayer.stop()
                mediaPlayer.reset()
                mediaPlayer.release()
                // Stops the refresh loop, which would otherwise go on reading the released player.
                handler.removeCallbacks(runnable)

                root.findViewById<ImageView>(R.id.playBtn).isEnabled = true
                root.findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.ic_play_red)

                root.findViewById<ImageView>(R.id.pauseBtn).isEnabled = false
                root.findViewById<ImageView>(R.id.pauseBtn).setImageResource(R.drawable.ic_pause_gray)

                root.findViewById<ImageView>(R.id.stopBtn).isEnabled = false
                root.findViewById<ImageView>(R.id.stopBtn).setImageResource(R.drawable.ic_stop_gray)
                // Both time labels are cleared, leaving no stale times in the idle state.
                root.findViewById<TextView>(R.id.tv_pass).text = ""
                root.findViewById<TextView>(R.id.tv_due).text = ""
            }
        })
        root.findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Seek bar progress is in seconds, the player works in milliseconds. Only a
                // playing clip (play disabled) or a paused one is sought: before the first play
                // and after stop there is no player to seek.
                if (fromUser && (pause || !root.findViewById<ImageView>(R.id.playBtn).isEnabled)) mediaPlayer.seekTo(progress * 1000)
            }

            // No action on touch start or end. Seeking happens in onProgressChanged as the
            // progress moves.
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Shows the progressBar layout while the view model's isLoading is true and hides it
     * otherwise, for the life of the view.
     */
    private fun initializeProgress() {
        ExpertAdviceViewModel.getInstance().isLoading
            .observe(viewLifecycleOwner, { value ->
                if (value) {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
                } else {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
                }
            })

    }

    /**
     * For example, a duration of 125400 ms gives a seek bar maximum of 125, and tv_due shows
     * 125400 ms formatted.
     */
    private fun initializeSeekBar() {
        root.findViewById<SeekBar>(R.id.seek_bar)
            .setMax(mediaPlayer.getSeconds())
        root.findViewById<TextView>(R.id.tv_due).text =
            Constant.formateMilliSeccond((mediaPlayer.duration).toLong())

        // Refreshes the seek bar and elapsed time once per second
        runnable = Runnable {
            // The position is truncated to whole seconds and scaled back for the label. For
            // example, 61800 ms becomes 61, and 61000 ms is formatted.
            val currentPosition = mediaPlayer.getCurrentSeconds()
            root.findViewById<SeekBar>(R.id.seek_bar)
                .setProgress(currentPosition)
            root.findViewById<TextView>(R.id.tv_pass).text =
                Constant.formateMilliSeccond((currentPosition * 1000).toLong())

            val total = mediaPlayer.getSeconds()
            val currentDuration = mediaPlayer.getCurrentSeconds()

            // Reposts itself, so it runs about once a second until stop or onDestroyView removes
            // it.
            handler.postDelayed(runnable, 1000)
        }

        // The first refresh comes one second after play.
        handler.postDelayed(runnable, 1000)
    }

    /**
     * Integer division truncates, so 125400 ms gives 125.
     */
    fun MediaPlayer.getSeconds(): Int {
        return this.duration / 1000
    }

    /**
     * The same truncation applies to the current position, so 999 ms gives 0.
     */
    fun MediaPlayer.getCurrentSeconds(): Int {
        return this.currentPosition / 1000
    }

    /**
     * Creates a new ExoPlayer on each call with a data source factory that carries the user agent.
     * It prepares the source, sets the player to start when ready, binds it to the view and adds
     * the state listener.
     */
    private fun initializePlayer(videoUrl: String?) {
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(requireActivity())
        mediaDataSourceFactory = DefaultDataSourceFactory(
            requireActivity(),
            Util.getUserAgent(requireActivity(), "mediaPlayerSample")
        )

        if (!videoUrl.isNullOrEmpty()) {
            mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(Uri.parse(videoUrl))
        }

        // The two false flags ask prepare not to reset the position or state.
        simpleExoPlayer?.prepare(mediaSource, false, false)
        simpleExoPlayer?.playWhenReady = true
        // Fully transparent, so no opaque shutter covers the view before the first frame.
        root.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).setShutterBackgroundColor(Color.TRANSPARENT)
        root.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView)
            .setPlayer(simpleExoPlayer)
        root.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).requestFocus()
        // State changes from here on drive the video spinner.
        simpleExoPlayer?.addListener(eventListener)
    }

    private fun releasePlayer() {
        // Called from onDestroyView, so the video stops when the view goes.
        simpleExoPlayer?.release()
    }

    /**
     * Only onPlayerStateChanged acts. The other callbacks are empty.
     */
    private val eventListener: Player.EventListener = object : Player.EventListener {
        override fun onLoadingChanged(isLoading: Boolean) {
        }

        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int
        ) {
            // Idle and buffering show the spinner, and ready hides it. Ended clears playWhenReady
            // and leaves the spinner as it was.
            when (playbackState) {
                Player.STATE_IDLE -> requireView().findViewById<ProgressBar>(R.id.progressBarVideo).visibility =
                    View.VISIBLE
                Player.STATE_BUFFERING -> {
                    Log.i("EventListenerState", "Playback buffering")
                    requireView().findViewById<ProgressBar>(R.id.progressBarVideo).visibility =
                        View.VISIBLE
                }
                Player.STATE_READY -> {
                    Log.i("EventListenerState", "Playback State Ready!")
                    requireView().findViewById<ProgressBar>(R.id.progressBarVideo).visibility = View.GONE
                }
                Player.STATE_ENDED -> {
                    Log.i("EventListenerState", "Playback ended!")
                    simpleExoPlayer?.playWhenReady = false
                }
            }
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
        }

        override fun onTimelineChanged(
            timeline: Timeline,
            manifest: Any?,
            reason: Int
        ) {
        }
    }

    /**
     * The video stops while the screen is in the background and goes on when it comes back, if it
     * was playing when it left.
     */
    override fun onStop() {
        super.onStop()
        // For example, a video playing when the screen leaves sets this to true and is resumed in
        // onStart. A video the user paused sets it to false and stays paused.
        playOnStart = simpleExoPlayer?.playWhenReady == true
        simpleExoPlayer?.playWhenReady = false
    }

    override fun onStart() {
        super.onStart()
        // With no player, or when playOnStart is false, nothing happens.
        if (playOnStart) simpleExoPlayer?.playWhenReady = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new ExoPlayer is built only when a detail with video arrives again.
        releasePlayer()
        // The audio player and its refresh loop go with the view. The next play builds a new
        // player.
        handler.removeCallbacksAndMessages(null)
        if (::mediaPlayer.isInitialized) mediaPlayer.release()
        // Cleared so the next play builds a new audio player instead of resuming the released one.
        pause = false
    }
}
