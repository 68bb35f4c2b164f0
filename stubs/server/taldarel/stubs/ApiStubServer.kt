// Stand-in for the app's web API, which can't be had here. It keeps users, clients, channels,
// messages and uploads in memory and serves them on 127.0.0.1 for the tests and the start example.
package taldarel.stubs

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import taldarel.model.Message
import taldarel.model.MessengerChannel
import taldarel.model.User
import taldarel.model.UserType
import java.net.InetAddress
import java.util.UUID

class ApiStubServer : Dispatcher() {

    private class Channel(val channel: MessengerChannel, val members: List<String>)
    private class Upload(val bytes: ByteArray, val contentType: String)

    private val server = MockWebServer()
    private val gson = Gson()
    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()
    private val clients = mutableMapOf<String, MutableList<String>>()
    private val channels = mutableMapOf<String, Channel>()
    private val messages = mutableMapOf<String, MutableList<Message>>()
    private val readRevisions = mutableMapOf<Pair<String, String>, Long>()
    private val uploads = mutableMapOf<String, Upload>()
    private var revision = 0L

    /**
     * Where uploads are served, taken once at start: MockWebServer's address getters lock the server,
     * which its shutdown holds while it waits for the requests in progress to end.
     */
    private lateinit var uploadsUrl: String

    /**
     * Requests whose path contains one of these are answered with a server error.
     */
    val failingPaths: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /**
     * The admin panel tokens issued so far.
     */
    val adminTokens = mutableListOf<String>()

    val baseUrl: String
        get() = server.url("/api/").toString()

    fun start() {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        uploadsUrl = server.url("/api/uploads/").toString()
    }

    fun stop() = server.shutdown()

    /**
     * Registers the user and returns a new API token for them, as a sign-in would.
     */
    @Synchronized
    fun signIn(user: User): String {
        users[user.id] = user
        return "token-${UUID.randomUUID()}".also { tokens[it] = user.id }
    }

    @Synchronized
    fun addClient(trainer: User, client: User) {
        users[client.id] = client
        clients.getOrPut(trainer.id) { mutableListOf() } += client.id
    }

    @Synchronized
    fun addChannel(name: String, members: List<User>, isGroup: Boolean = false, enabled: Boolean = true): MessengerChannel {
        members.forEach { users[it.id] = it }
        val channel = MessengerChannel("channel-${channels.size + 1}", name, isGroup, enabled)
        channels[channel.id] = Channel(channel, members.map { it.id })
        messages[channel.id] = mutableListOf()
        return channel
    }

    @Synchronized
    fun addMessage(channelId: String, from: User, text: String?, imageUrl: String? = null, videoURL: String? = null): Message {
        val list = messages.getValue(channelId)
        val message = Message("${channelId}-message-${list.size + 1}", text, from, imageUrl, videoURL, ++revision)
        list += message
        return message
    }

    @Synchronized
    fun messages(channelId: String): List<Message> = messages.getValue(channelId).toList()

    @Synchronized
    fun user(id: String): User? = users[id]

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/api/")
        if (failingPaths.any { path.contains(it) }) return MockResponse().setResponseCode(500)
        if (path.startsWith("uploads/")) {
            val upload = uploads[path.removePrefix("uploads/")] ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", upload.contentType).setBody(Buffer().write(upload.bytes))
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token]?.let { users[it] } ?: return MockResponse().setResponseCode(401)
        val segments = path.split("/")
        return when {
            request.method == "GET" && path == "messages/unread_count" -> json(mapOf("count" to unreadCount(user)))
            request.method == "POST" && path == "admin/token" -> {
                if (user.type != UserType.trainer) return MockResponse().setResponseCode(403)
                json(mapOf("token" to UUID.randomUUID().toString().also { adminTokens += it }))
            }
            request.method == "GET" && path == "clients" -> json(clients[user.id].orEmpty().mapNotNull { users[it] })
            request.method == "GET" && path == "channels" ->
                json(channels.values.filter { user.id in it.members }.map { it.channel })
            segments.size >= 3 && segments[0] == "channels" && segments[2] == "messages" -> {
                val channel = channels[segments[1]]?.takeIf { user.id in it.members } ?: return MockResponse().setResponseCode(404)
                channelMessages(request, channel.channel, user, segments.getOrNull(3))
            }
            request.method == "POST" && path == "user/image" -> {
                val url = store(request)["user_image"] ?: return MockResponse().setResponseCode(400)
                user.profile_image = url
                json(mapOf("profile_image" to url))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun channelMessages(request: RecordedRequest, channel: MessengerChannel, user: User, action: String?): MockResponse {
        return when {
            request.method == "GET" && action == null -> {
                val after = request.requestUrl!!.queryParameter("after")?.toLong() ?: 0L
                val list = messages.getValue(channel.id).filter { it.revision > after }
                readRevisions[user.id to channel.id] = revision
                json(list)
            }
            request.method == "POST" && action == null -> {
                val body = gson.fromJson(request.body.readUtf8(), Map::class.java)
                json(addMessage(channel.id, user, body["text"] as String?))
            }
            request.method == "POST" && action == "upload" -> {
                val parts = store(request)
                val url = parts["send_message_file_upload"] ?: return MockResponse().setResponseCode(400)
                val video = parts["type"] == "video"
                json(addMessage(channel.id, user, null, url.takeUnless { video }, url.takeIf { video }))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun unreadCount(user: User) = channels.values.filter { user.id in it.members }.sumOf { channel ->
        val read = readRevisions[user.id to channel.channel.id] ?: 0L
        messages.getValue(channel.channel.id).count { it.user.id != user.id && it.revision > read }
    }

    /**
     * Reads a multipart request: each file part is kept as an upload and given by its URL, each
     * other part by its text.
     */
    private fun store(request: RecordedRequest): Map<String, String> {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val parts = mutableMapOf<String, String>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]+)\"").find(disposition)!!.groupValues[1]
                val fileName = Regex("filename=\"([^\"]+)\"").find(disposition)?.groupValues?.get(1)
                if (fileName == null) {
                    parts[name] = part.body.readUtf8()
                } else {
                    val key = "${uploads.size + 1}-$fileName"
                    uploads[key] = Upload(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                    parts[name] = uploadsUrl + key
                }
            }
        }
        return parts
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
