/*
 * Turns each incoming FCM data message into a system notification, plus a broadcast when the
 * message names a conversation. sendNotification wraps the data in a HomeActivity intent and makes
 * sure the channel exists. It then builds the notification with the message text as title and
 * posts it under an id taken from conversation_id. That id also serves as the PendingIntent
 * request code, so a new message for a conversation replaces that conversation's earlier
 * notification.
 */
package quavatix.com.quavatix.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import quavatix.com.quavatix.R
import quavatix.com.quavatix.conversations.ConversationFragment
import quavatix.com.quavatix.home.HomeActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

class QuavatixFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data

        sendNotification(data)
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param data FCM message data received.
     */
    private fun sendNotification(data: Map<String, String>) {
        val intent = Intent(this, HomeActivity::class.java)
        // If HomeActivity is already running, it is brought forward and the activities above it
        // are closed, instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The map's values become JSON strings, for example
        // {"message":"Hi","conversation_id":"42"}, and reach HomeActivity as one string extra.
        val notificationJson = JSONObject(data)

        intent.putExtra("notification_data", notificationJson.toString())

        // The request code is the notification's id and FLAG_UPDATE_CURRENT puts this payload in,
        // so each shown notification opens its own data. FLAG_ONE_SHOT: it can be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, notificationId(notificationJson), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // This runs for every message; creating a channel whose id already exists does not add a
        // second one.
        createChannels()

        val notificationBuilder: NotificationCompat.Builder
        // From API 24 up, the notification uses the MESSAGES_CHANNEL id and the white transparent
        // icon; older versions take the other branch and get a different icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            notificationBuilder = NotificationCompat.Builder(this, MESSAGES_CHANNEL)
                    .setContentTitle(data["message"])
            notificationBuilder.setSmallIcon(R.drawable.ic_white_transparent)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setSound(defaultSoundUri)
            notificationBuilder.setContentIntent(pendingIntent)
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)

            notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
        } else {
            notificationBuilder = NotificationCompat.Builder(this, "messages")
                    .setContentTitle(data["message"])
            notificationBuilder.setSmallIcon(R.drawable.caloonotification)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setSound(defaultSoundUri)
            notificationBuilder.setContentIntent(pendingIntent)
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A repeated id updates the notification already shown rather than adding another.
        notificationManager.notify(notificationId(notificationJson), notificationBuilder.build())

        notifyBroadcastReceiver(notificationJson)
    }

    private fun notifyBroadcastReceiver(json: JSONObject) {
        if (json.has("conversation_id")) {
            val conversationId = json.getString("conversation_id")
            val notifyBroadcastReceiver = Intent()
            // The action is the fragment's prefix plus the id, for example prefix + "42", so only
            // receivers listening for that exact action get it.
            notifyBroadcastReceiver.action = ConversationFragment.CONVERSATION_ACTION_RECEIVER + conversationId
            notifyBroadcastReceiver.putExtra("conversation_id", conversationId)
            sendBroadcast(notifyBroadcastReceiver)
        }
    }

    private fun notificationId(json: JSONObject): Int {
        // Messages without conversation_id all get 0, so each one replaces the previous such
        // notification. getInt parses "42" to 42 and throws JSONException for a non-numeric value.
        var retVal = 0

        if (json.has("conversation_id")) {
            retVal = json.getInt("conversation_id")
        }

        return retVal
    }

    private fun createChannels() {

        // Create channel to show notifications.
        val messagesChannelId = MESSAGES_CHANNEL
        val messagesChannelName = MESSAGES_CHANNEL

        // Channels exist only from API 26 (O); on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(messagesChannelId,
                    messagesChannelName, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = "Messages channel"
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationChannel.setShowBadge(false)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }


    }

    companion object {

        private val TAG = "MyFirebaseMsgService"
        var MESSAGES_CHANNEL = "Messages"
            private set
    }
}
