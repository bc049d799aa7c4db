// Stand-in for Pusher's service, which cannot be had here: enough of the Pusher websocket protocol
// for pusher-java-client (connection established, subscribe, subscription succeeded, ping) and
// events triggered on a channel for its subscribers.
package stubs

import com.pusher.java_websocket.WebSocket
import com.pusher.java_websocket.handshake.ClientHandshake
import com.pusher.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress

class PusherServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val channels = HashMap<WebSocket, MutableSet<String>>()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        synchronized(channels) { channels[conn] = HashSet() }
        conn.send(event("pusher:connection_established", null, JSONObject().put("socket_id", "1.${conn.hashCode()}").put("activity_timeout", 120)))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val json = JSONObject(message)
        when (json.getString("event")) {
            "pusher:subscribe" -> {
                // Any channel is subscribed here, private- and presence- ones included, with no
                // auth check, whereas Pusher's service refuses those without a valid auth
                // signature.
                val channel = json.getJSONObject("data").getString("channel")
                synchronized(channels) { channels[conn]?.add(channel) }
                // The data is always empty here, even for presence channels, where Pusher's
                // service sends the channel's members.
                conn.send(event("pusher_internal:subscription_succeeded", channel, JSONObject()))
            }
            "pusher:unsubscribe" -> synchronized(channels) { channels[conn]?.remove(json.getJSONObject("data").getString("channel")) }
            "pusher:ping" -> conn.send(event("pusher:pong", null, JSONObject()))
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        synchronized(channels) { channels.remove(conn) }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        ex.printStackTrace()
    }

    fun subscribers(channel: String): List<WebSocket> = synchronized(channels) { channels.filter { it.value.contains(channel) }.keys.toList() }

    fun trigger(channel: String, name: String, data: JSONObject) {
        for (conn in subscribers(channel)) conn.send(event(name, channel, data))
    }

    private fun event(name: String, channel: String?, data: JSONObject): String {
        val json = JSONObject().put("event", name).put("data", data.toString())
        if (channel != null) json.put("channel", channel)
        return json.toString()
    }
}
