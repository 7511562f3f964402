/*
 * Drives the signed-in app through the expert advice history, one query's detail with its images,
 * video, audio and replies, and the dashboard's intro video, all served by the backend
 * replacement. Each test calls start to sign in and launch into the home activity, then reaches
 * screens by tapping views and fetches them with on, which polls the nav host for a resumed
 * fragment of the wanted type. waitFor moves the main looper's clock 50 ms on every poll, so the
 * player's timers and layout can run. Audio timings depend on the ShadowMediaPlayer media info
 * being registered for a clip's address before play is tapped. awayAndBack drives the activity's
 * lifecycle by hand.
 */
package app.prilalor

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.arch.core.internal.SafeIterableMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.prilalor.ui.fragments.DashboardFragment
import app.prilalor.ui.fragments.ExpertAdviceListFragment
import app.prilalor.ui.fragments.ExpertDetailFragment
import app.prilalor.ui.fragments.VideoPlayFragment
import app.prilalor.ui.viewmodel.ExpertAdviceViewModel
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The farmer's expert advice history and one query's detail, and the intro video. */
class AdviceHistoryAndVideoTest : AppTest() {

    /**
     * The activity that launch routes to, set by start. The tests use it for back presses, the
     * bottom navigation and the lifecycle calls in awayAndBack.
     */
    private lateinit var home: FragmentActivity

    @Test
    fun historyShowsEachQueryWithItsMediaAndReplies() {
        start()
        val list = openHistory()
        // Once both queries are bound, rows are picked by the id at the end of their tvId text,
        // not by their position.
        waitFor("queries") { list.childCount == 2 }

        row(list, 1).findViewById<View>(R.id.cardExpertAdvice).performClick()
        // detail waits until tvId has text, so the assertions below read a bound query and not the
        // empty layout.
        var v = detail()
        assertEquals("Lower leaves of my tomato plants have brown spots with rings.",
            v.findViewById<TextView>(R.id.tvDescription).text.toString())
        // Query 1 has two images and no video or audio, so those two cards are gone.
        assertEquals(2, v.findViewById<RecyclerView>(R.id.rvImageRecyclerview).adapter!!.itemCount)
        assertEquals(View.GONE, v.findViewById<View>(R.id.cardVideo).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.cardAudio).visibility)
        val replies = v.findViewById<RecyclerView>(R.id.rvReplyRecyclerview)
        // The replies list fills on its own, after the detail, so it gets a separate wait.
        waitFor("replies") { replies.childCount == 1 }
        assertTrue(replies.getChildAt(0).findViewById<TextView>(R.id.tvReply).text.startsWith("This is early blight."))

        home.onBackPressed()
        // The list is looked up again from the resumed history fragment instead of reusing the
        // earlier reference.
        val again = on<ExpertAdviceListFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerViewExpAdvice)
        waitFor("queries") { again.childCount == 2 }
        row(again, 2).findViewById<View>(R.id.cardExpertAdvice).performClick()
        v = detail()
        assertEquals(View.GONE, v.findViewById<View>(R.id.cardImage).visibility)
        // A media address comes from the backend URL, with its webservices/v1/ tail swapped for
        // files/ and the file name.
        val video = server.backendUrl.replace("webservices/v1/", "files/query_2_field.mp4")
        assertEquals(video, v.findViewById<TextView>(R.id.tvVideoPath).text.toString())
        assertEquals(video, v.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player!!.mediaSource!!.uri.toString())
        // The video's source is set from the same address, and the progress bar is hidden by the
        // time the detail is bound.
        assertEquals(View.GONE, v.findViewById<ProgressBar>(R.id.progressBarVideo).visibility)

        // The first audio: play, pause, seek and stop, with the times the player reports.
        val audio = server.backendUrl.replace("webservices/v1/", "files/query_2_voice.aac")
        // MediaInfo(95_500, 0) gives the clip a 95,500 ms duration with no preparation delay.
        // 95,500 ms shows as 1:35 in tv_due and gives the seek bar a max of 95, one step per whole
        // second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(95_500, 0))
        val play = v.findViewById<ImageView>(R.id.playBtn)
        val pause = v.findViewById<ImageView>(R.id.pauseBtn)
        val passed = v.findViewById<TextView>(R.id.tv_pass)
        play.performClick()
        assertEquals("1:35", v.findViewById<TextView>(R.id.tv_due).text.toString())
        // Play stays disabled while the clip plays, and pause is the live control.
        assertFalse(play.isEnabled)
        // 2,050 ms of looper time covers two whole seconds plus 50 ms, so the tick due at 2 s has
        // run and the elapsed time reads 0:02.
        idleFor(2_050)
        assertEquals("0:02", passed.text.toString())
        pause.performClick()
        assertTrue(play.isEnabled && !pause.isEnabled)
        val seek = v.findViewById<SeekBar>(R.id.seek_bar)
        assertEquals(95, seek.max)
        // A tap at the bar's middle lands near half of 95, so after one more second the elapsed
        // time starts with 0:4. The full text is passed as the failure message.
        touch(seek, MotionEvent.ACTION_DOWN)
        touch(seek, MotionEvent.ACTION_UP)
        idleFor(1_000)
        assertTrue(passed.text.toString(), passed.text.startsWith("0:4"))
        v.findViewById<View>(R.id.stopBtn).performClick()
        // Stop clears the elapsed text instead of showing 0:00, and it rewinds the bar to 0.
        assertEquals("", passed.text.toString())
        assertEquals(0, seek.progress)
        assertTrue(play.isEnabled && !pause.isEnabled)
    }

    @Test
    fun emptyHistoryShowsNoData() {
        // This number is not the default FARMER. requestOtp with a name registers it, so the
        // sign-in that follows gives a farmer with no queries.
        val mobile = "9000000001"
        post("requestOtp", "mobile_number" to mobile, "name" to "Mohan Lal")
        start(mobile)
        val list = openHistory()
        val none = on<ExpertAdviceListFragment>().requireView().findViewById<View>(R.id.tvNodata)
        waitFor("no data") { none.visibility == View.VISIBLE }
        // An empty history never gets a list adapter; only the no-data text shows.
        assertNull(list.adapter)
    }

    @Test
    fun introVideoPlaysTheStoredUrl() {
        start()
        // The dashboard's video view opens VideoPlayFragment.
        on<DashboardFragment>().requireView().findViewById<View>(R.id.rvViedoView).performClick()
        val v = on<VideoPlayFragment>().requireView()
        // Lets the main looper run 100 ms before the player is read.
        idleFor(100)
        val player = v.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player!!
        // The URL is the one verifyVendor stored from the vendor settings' introduction_video.
        assertEquals(prefs.getString("video"), player.mediaSource!!.uri.toString())
        assertTrue(prefs.getString("video").endsWith("/files/intro_video.mp4"))
        assertTrue(player.playWhenReady)
        assertEquals(View.GONE, v.findViewById<ProgressBar>(R.id.progressBar).visibility)
    }

    @Test
    fun mediaThatCannotPlayAndLeavingWhilePlaying() {
        // Query 1 names a video and an audio clip without an address.
        changeServerData { seed ->
            seed.getAsJsonArray("expert_queries")[0].asJsonObject.apply { add("videos", JsonArray().apply { add("") }); add("audios", get("videos")) }
        }
        // changeServerData has already restarted the backend, so this sign-in and launch see the
        // changed query 1. Its videos array holds one empty address, and audios is set to that
        // same array.
        start()
        val list = openHistory()
        waitFor("queries") { list.childCount == 2 }
        row(list, 1).findViewById<View>(R.id.cardExpertAdvice).performClick()
        var v = detail()
        // With only an empty address, both media cards stay hidden.
        assertEquals(View.GONE, v.findViewById<View>(R.id.cardVideo).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.cardAudio).visibility)
        home.onBackPressed()
        val again = on<ExpertAdviceListFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerViewExpAdvice)
        waitFor("queries") { again.childCount == 2 }
        row(again, 2).findViewById<View>(R.id.cardExpertAdvice).performClick()
        v = detail()
        val play = v.findViewById<ImageView>(R.id.playBtn)
        val seek = v.findViewById<SeekBar>(R.id.seek_bar)
        // Seeking before play; then play while the clip cannot be loaded.
        touch(seek, MotionEvent.ACTION_DOWN)
        touch(seek, MotionEvent.ACTION_UP)
        play.performClick()
        // No media info is registered for the clip yet, so play stays enabled: playback did not
        // start.
        assertTrue(play.isEnabled)
        // Once it loads: play, stop, seek, play again, and leave the app and then the screen while it plays.
        val audio = server.backendUrl.replace("webservices/v1/", "files/query_2_voice.aac")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(95_500, 0))
        // EMULATE applies only to the calls in this try block.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE") // as a device's player
        try {
            play.performClick()
            v.findViewById<View>(R.id.stopBtn).performClick()
            touch(seek, MotionEvent.ACTION_DOWN)
            touch(seek, MotionEvent.ACTION_UP)
        } finally {
            // Cleared in finally so that later calls, and later tests, get the shadow player's
            // default invalid-state behaviour even if a click throws.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior")
        }
        // Now the clip has media info, so this play runs for 2,050 ms, as in the first test.
        play.performClick()
        idleFor(2_050)
        val video = v.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player!!
        // The video is paused while the activity is stopped and playing again after it resumes.
        awayAndBack { assertFalse(video.playWhenReady) }
        assertTrue(video.playWhenReady)
        home.onBackPressed()
        idleFor(3_000)
        // Three seconds after the detail was left, the elapsed time still reads 0:02, so the audio
        // timer stopped with the screen.
        assertEquals("0:02", v.findViewById<TextView>(R.id.tv_pass).text.toString())
    }

    @Test
    fun leavingTheHistoryLeavesNoObservers() {
        start()
        // Counted before the history opens, so any observer that the history or detail screens add
        // to the shared loading flag and do not remove changes the count.
        val before = loadingObservers()
        val list = openHistory()
        waitFor("queries") { list.childCount == 2 }
        row(list, 1).findViewById<View>(R.id.cardExpertAdvice).performClick()
        detail()
        home.onBackPressed()
        on<ExpertAdviceListFragment>()
        // Leaves the advice screens through the bottom navigation, not by back.
        home.findViewById<View>(R.id.navigation_dashboard).performClick()
        on<DashboardFragment>()
        assertEquals(before, loadingObservers())
    }

    @Test
    fun introVideoPausesInTheBackground() {
        start()
        on<DashboardFragment>().requireView().findViewById<View>(R.id.rvViedoView).performClick()
        val player = on<VideoPlayFragment>().requireView().findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player!!
        awayAndBack { assertFalse(player.playWhenReady) }
        assertTrue(player.playWhenReady)
    }

    /** The farmer leaves the app for a while and comes back; [away] runs meanwhile (fragments come back started). */
    private fun awayAndBack(away: () -> Unit) = InstrumentationRegistry.getInstrumentation().run {
        // Pause, stop, away, restart, start, resume, in the order the platform uses for an app
        // going to the background and back. away runs while the activity is stopped.
        callActivityOnPause(home); callActivityOnStop(home); away(); callActivityOnRestart(home); callActivityOnStart(home); callActivityOnResume(home)
    }

    /** How many observers the advice screens' shared loading flag holds. */
    private fun loadingObservers() = (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        .get(ExpertAdviceViewModel.getInstance().isLoading) as SafeIterableMap<*, *>).size()

    /**
     * signIn stores crop_add as true by default, so launch skips the crop chooser and lands on the
     * home activity.
     */
    private fun start(mobile: String = FARMER) {
        signIn(mobile)
        prefs.setString("language", "en")
        home = launch() as FragmentActivity
    }

    private fun openHistory(): RecyclerView {
        home.findViewById<View>(R.id.navigation_expert_advice_list).performClick()
        return on<ExpertAdviceListFragment>().requireView().findViewById(R.id.recyclerViewExpAdvice)
    }

    /**
     * Searches only the rows the list has laid out. single throws if no row, or more than one,
     * ends with " - id".
     */
    private fun row(list: RecyclerView, id: Int): View = (0 until list.childCount).map { list.getChildAt(it) }
        .single { it.findViewById<TextView>(R.id.tvId).text.endsWith(" - $id") }

    /**
     * Waits until tvId has text, so callers get a detail that is already bound to a query.
     */
    private fun detail(): View {
        val v = on<ExpertDetailFragment>().requireView()
        waitFor("detail") { v.findViewById<TextView>(R.id.tvId).text.isNotEmpty() }
        return v
    }

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // A single event whose down time and event time are both now, at the view's centre, with
        // no meta keys held.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width / 2f, view.height / 2f, 0))
    }

    private inline fun <reified T : Fragment> on(): T {
        // The screens are children of the nav host, not of the activity's own fragment manager.
        val host = home.supportFragmentManager.fragments.first { it is NavHostFragment }
        var found: T? = null
        waitFor(T::class.java.simpleName) {
            // Only a resumed fragment counts, and the last one wins, so a fragment still on the
            // back stack is never returned.
            found = host.childFragmentManager.fragments.lastOrNull { it is T && it.isResumed } as T?
            found != null
        }
        return found!!
    }

    /**
     * Each poll also moves the looper clock 50 ms; waitUntil idles the looper, sleeps 20 ms
     * between polls and gives up after 15 seconds.
     */
    private fun waitFor(what: String, done: () -> Boolean) = waitUntil(what) { idleFor(50); done() }
}
