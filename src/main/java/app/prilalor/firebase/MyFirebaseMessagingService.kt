/*
 * Receives push messages and turns each data payload into a local notification that opens
 * SplashActivity. onMessageReceived reads the "alert" and "message" keys into the title and
 * description fields. createNotification then builds mBuilder from those fields, so the fields
 * must be set before it is called, and mBuilder must be built before notify. A running badge count
 * is persisted in SharedPrefsManager under "notif_count", and refreshed tokens are stored there
 * under "token".
 */
package app.prilalor.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.prilalor.R
import app.prilalor.ui.activity.SplashActivity
import app.prilalor.utils.SharedPrefsManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    val TAG = "Firebase"
    var title = ""
    var description = ""
    var count = 0
    var image: String = ""
    lateinit var mBuilder: NotificationCompat.Builder

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.from)

        // Only data payloads produce a notification; a notification-only message is just logged
        // below.
        if (remoteMessage.data.size > 0) {
            Log.e("FCM", "Message data payload: " + remoteMessage.data)

            val jsonObject = JSONObject(remoteMessage.data)
            val params = remoteMessage.data["alert"]
            params?.let { Log.e("params data", it) }

            Log.e("JSON_OBJECT", jsonObject.toString())
            val data = Gson().toJson(jsonObject)

            Log.e("jsonObject ", data)

            try {

                // getString throws JSONException when "alert" or "message" is missing, and that
                // skips the notification entirely.
                title = jsonObject.getString("alert").toString()
                description = jsonObject.getString("message").toString()

                    Log.e("fcm title", "onMessageReceived: $title")
                val mNotifyMgr = NotificationManagerCompat.from(applicationContext)
                createNotification()
                // A fixed id of 18 means each new message replaces the previous notification
                // rather than stacking.
                mNotifyMgr.notify(18, mBuilder.build())
                Log.e("FCM", "Meera: " + remoteMessage.from)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }


        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
        }
    }

    override fun onNewToken(token: String) {
        Log.e(TAG, "Refreshed token: $token")

        // Saved under the "token" key each time the token is refreshed.
        SharedPrefsManager.getInstance().setString("token", token)
    }

    fun createNotification() {
        // A stored value of -1 restarts the count at 1, and any other value is incremented; for
        // example, a stored 4 gives 5.
        if (SharedPrefsManager.getInstance().getInt("notif_count") != -1) {

            count = SharedPrefsManager.getInstance().getInt("notif_count") + 1


        } else {
            count = 1
        }
        val intent = Intent(this, SplashActivity::class.java)
        // NEW_TASK plus CLEAR_TASK makes tapping the notification restart the app from
        // SplashActivity on a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("notification", "notification")
        val TONE = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val id = "FARMSIGMA"                                   // The id of the notification channel.
        // With request code 0 and FLAG_ONE_SHOT, the pending intent can be sent only once.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, intent, PendingIntent.FLAG_ONE_SHOT
        )
        // Channels exist only from Android O onward; creating a channel whose id already exists
        // has no effect, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = id
            val name: CharSequence = "FarmSigma Notification"                                       // The user-visible name of the channel.
            val importance = NotificationManager.IMPORTANCE_HIGH

            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.setShowBadge(true)
            val notificationManager = getSystemService(NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }


        mBuilder = NotificationCompat.Builder(this, id)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(description)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(TONE)
            .setNumber(count)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        // Both branches replace the launcher small icon with the transparent logo; only Lollipop
        // and O-and-later also get the red accent color.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setColor(this.resources.getColor(R.color.red))
            mBuilder.setSmallIcon(R.drawable.ic_transprent_logo)
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_transprent_logo)
        }



        // Persisting the new count lets the next message continue numbering from it.
        SharedPrefsManager.getInstance().setInt("notif_count", count)
    }


}
