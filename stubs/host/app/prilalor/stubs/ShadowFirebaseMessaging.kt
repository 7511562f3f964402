package app.prilalor.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

/**
 * Host stand-in for the push service's registration, which needs Google Play services: the token
 * answers at once with one made up for this device.
 */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {

    private val token = "host-" + UUID.randomUUID()

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)
}
