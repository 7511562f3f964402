package app.prilalor.stubs

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.WeakHashMap

/**
 * Host stand-in for the Play Store's in-app updates: each device has one store, Play Core's own
 * FakeAppUpdateManager, which has no update until one is set on it.
 */
@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {

    companion object {
        private val stores = WeakHashMap<Context, FakeAppUpdateManager>()

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager =
            stores.getOrPut(context.applicationContext) { FakeAppUpdateManager(context.applicationContext) }
    }
}
