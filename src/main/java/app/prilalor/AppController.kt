/*
 * Application subclass that records itself as a process-wide instance when it starts and
 * initializes SharedPrefsManager. It keeps an in-memory remind-me-later flag for the app updater
 * and lazily hands out one shared Gson and one shared Bundle.
 */
package app.prilalor

import android.app.Application
import android.os.Bundle
import android.util.Log
import app.prilalor.utils.SharedPrefsManager
import com.google.gson.Gson

class AppController : Application() {

    /**
     * Held only in memory, so it goes back to false whenever the process restarts.
     */
    private var remindMeLater: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // Assigned before SharedPrefsManager.initialize, so getInstance() is non-null once
        // onCreate has run.
        instance = this
        SharedPrefsManager.initialize(this)
    }

    fun appUpdaterRemidMeLater(): Boolean? {
        return remindMeLater
    }

    fun setAppUpdaterRemidMeLater(isRemindMeLater: Boolean) {
        this.remindMeLater = isRemindMeLater
        Log.e("setAppUpdaterRemidMeLa", "" + isRemindMeLater)


    }


    companion object {
        private var instance: AppController? = null
        var mGson: Gson? = null
        private var mBundle: Bundle? = null

        @Synchronized
        fun getInstance(): AppController? {
            return instance
        }

        val gson: Gson
            get() {
                if (mGson == null) {
                    mGson = Gson()
                }

                return mGson as Gson
            }

        val bundle: Bundle
            get() {
                if (mBundle == null) {
                    mBundle = Bundle()
                }
                return mBundle as Bundle
            }
    }

}
