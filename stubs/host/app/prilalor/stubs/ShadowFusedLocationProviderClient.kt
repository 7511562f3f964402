package app.prilalor.stubs

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for Google Play services' fused location, which this machine does not have: the
 * last location answers at once with the newest last known fix of the device's LocationManager,
 * or with null when it has none, as a device without a fix does.
 */
@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {

    @Implementation
    fun getLastLocation(): Task<Location?> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return Tasks.forResult(manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.elapsedRealtimeNanos })
    }
}
