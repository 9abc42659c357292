// Replacement for the app's backend, which can't be had here: an in-memory server on this machine only (see README).
// It keeps users, videos and orders in memory, writes uploaded files to filesDir and answers the paths of the app's ApiConfig.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendServer(private val filesDir: File) {
    private class User(val id: Int, val phone: String, val token: String) {
        val name = "用户$phone"
        val avatar = ""
        val memberType = 1
        val memberTime: String? = null
    }
    private class Video(val id: Int, val ownerId: Int, var title: String, val fileName: String, var status: Int)
    private class Level(val id: Int, val name: String, val money: String)
    private class Part(val fileName: String?, val bytes: ByteArray)
    private class BadRequest(message: String) : Exception(message)

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()
    private val userList = mutableListOf<User>()
    private val videoList = mutableListOf<Video>()
    private val orderList = mutableListOf<String>()
    private var nextVideoId = 1
    private var nextUserId = 1
    private val levels = listOf(Level(10, "月度会员", "18.00"), Level(11, "季度会员", "48.00"), Level(12, "年度会员", "168.00"))
    private val jsonPaths = setOf(
        "/api/login", "/api/user", "/api/user/detail", "/api/user/delete", "/api/vip/list", "/api/order",
        "/api/video/list", "/api/video/status", "/api/video/delete", "/api/video/rename",
    )
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("server not started")}"

    val orders: List<String>
        get() = synchronized(lock) { orderList.toList() }

    fun start(port: Int = 0): BackendServer {
        check(server == null) { "already started" }
        filesDir.mkdirs()
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-server").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- dispatch ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path ?: ""
            val method = ex.requestMethod.uppercase()
            when {
                method == "GET" && path.startsWith("/files/") -> serveFile(ex, path.removePrefix("/files/"))
                method == "POST" && path == "/api/video/upload" -> upload(ex)
                method == "POST" && path in jsonPaths -> {
                    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = runCatching { JsonParser.parseString(text) }.getOrNull()
                    val reply = if (body == null || !body.isJsonObject) bad("请求体不是 JSON 对象")
                    else try { route(path, body.asJsonObject) } catch (e: BadRequest) { bad(e.message ?: "bad request") }
                    send(ex, 200, reply)
                }
                else -> send(ex, 404, mapOf("code" to 404, "msg" to "没有这个接口: $method $path", "data" to null))
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, mapOf("code" to 500, "msg" to "服务器出错: $e", "data" to null)) }
        } finally {
            ex.close()
        }
    }

    private fun route(path: String, body: JsonObject): Map<String, Any?> = when (path) {
        "/api/login" -> login(body)
        "/api/user", "/api/user/detail" -> userInfo(body)
        "/api/user/delete" -> deleteUser(body)
        "/api/vip/list" -> ok(levels.map { mapOf("id" to it.id, "name" to it.name, "money" to it.money, "check" to false) })
        "/api/order" -> order(body)
        "/api/video/list" -> listVideos(body)
        "/api/video/status" -> setStatus(body)
        "/api/video/delete" -> deleteVideos(body)
        "/api/video/rename" -> rename(body)
        else -> throw BadRequest("没有这个接口: $path")
    }

    // ---- endpoints ----

    private fun login(body: JsonObject): Map<String, Any?> {
        val phone = body.str("phone")?.trim().orEmpty()
        if (phone.isEmpty()) return mapOf("code" to 400, "msg" to "手机号不能为空")
        val user = synchronized(lock) {
            userList.firstOrNull { it.phone == phone }
                ?: User(nextUserId++, phone, UUID.randomUUID().toString()).also { userList += it }
        }
        return ok(mapOf("token" to user.token))
    }

    private fun userInfo(body: JsonObject): Map<String, Any?> {
        val u = userOf(body) ?: return mapOf("code" to 200, "msg" to "未登录", "data" to null)
        return ok(mapOf("id" to u.id, "name" to u.name, "avatar" to u.avatar,
            "member_type" to u.memberType, "member_time" to u.memberTime))
    }

    /** Removes the caller's account, its videos and their files. */
    private fun deleteUser(body: JsonObject): Map<String, Any?> {
        val u = userOf(body) ?: return notLoggedIn()
        val gone = synchronized(lock) {
            userList.remove(u)
            videoList.filter { it.ownerId == u.id }.also { videoList.removeAll(it) }
        }
        gone.forEach { File(filesDir, it.fileName).delete() }
        return ok(u.id)
    }

    private fun order(body: JsonObject): Map<String, Any?> {
        val u = userOf(body) ?: return notLoggedIn()
        val levelId = toId(body.need("level_id"))
        val level = levels.firstOrNull { it.id == levelId }
            ?: return mapOf("code" to 400, "msg" to "没有这个会员等级: $levelId", "data" to null)
        val order = synchronized(lock) {
            val no = "${System.currentTimeMillis()}${"%04d".format(orderList.size + 1)}"
            "order_no=$no&level_id=${level.id}&amount=${level.money}&user_id=${u.id}".also { orderList += it }
        }
        return ok(order)
    }

    private fun listVideos(body: JsonObject): Map<String, Any?> {
        val type = body.need("type").trim()
        val wanted: Int? = when (type) {
            "3" -> null
            "-1", "1", "2" -> type.toInt()
            else -> throw BadRequest("type 只能是 3、-1、1、2")
        }
        val u = userOf(body)
        val list = synchronized(lock) {
            videoList.filter { u != null && it.ownerId == u.id && (if (wanted == null) it.status != -1 else it.status == wanted) }
                .sortedBy { it.id }
                .map { mapOf("id" to it.id, "title" to it.title, "long_link" to linkOf(it), "status" to it.status) }
        }
        return ok(listOf(mapOf("list" to list)))
    }

    private fun setStatus(body: JsonObject): Map<String, Any?> {
        val u = userOf(body) ?: return notLoggedIn()
        val ids = fileIds(body)
        val status = body.need("status").trim().toIntOrNull()?.takeIf { it in setOf(-1, 1, 2) }
            ?: throw BadRequest("status 只能是 -1 或 1")
        val n = synchronized(lock) { videoList.filter { it.ownerId == u.id && it.id in ids }.onEach { it.status = status }.size }
        return ok(n)
    }

    private fun deleteVideos(body: JsonObject): Map<String, Any?> {
        val u = userOf(body) ?: return notLoggedIn()
        val ids = fileIds(body)
        val gone = synchronized(lock) {
            videoList.filter { it.ownerId == u.id && it.id in ids }.also { videoList.removeAll(it) }
        }
        gone.forEach { File(filesDir, it.fileName).delete() }
        return ok(gone.size)
    }

    private fun rename(body: JsonObject): Map<String, Any?> {
        val u = userOf(body) ?: return notLoggedIn()
        val ids = fileIds(body)
        val title = body.need("title").trim().ifEmpty { throw BadRequest("标题不能为空") }
        val n = synchronized(lock) { videoList.filter { it.ownerId == u.id && it.id in ids }.onEach { it.title = title }.size }
        return ok(n)
    }

    private fun upload(ex: HttpExchange) {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(type)?.groupValues?.get(1)
            ?: return send(ex, 200, mapOf("code" to 400, "msg" to "不是 multipart/form-data", "result" to "上传失败", "data" to null))
        val parts = parseMultipart(ex.requestBody.readBytes(), boundary)
        val token = parts["token"]?.bytes?.toString(Charsets.UTF_8)?.trim()
        val user = token?.let { t -> synchronized(lock) { userList.firstOrNull { it.token == t } } }
            ?: return send(ex, 200, mapOf("code" to 401, "msg" to "未登录", "result" to "请先登录"))
        val file = parts["file"]
            ?: return send(ex, 200, mapOf("code" to 400, "msg" to "缺少 file", "result" to "上传失败", "data" to null))
        val original = file.fileName?.substringAfterLast('/')?.substringAfterLast('\\')?.ifBlank { null } ?: "video"
        synchronized(lock) {
            val id = nextVideoId++
            val stored = "$id-" + original.replace(Regex("[^A-Za-z0-9._-]"), "_").replace(Regex("\\.{2,}"), "_")
            File(filesDir, stored).writeBytes(file.bytes)
            videoList += Video(id, user.id, original, stored, 1)
        }
        send(ex, 200, mapOf("code" to 200, "msg" to "ok", "result" to "上传成功"))
    }

    private fun serveFile(ex: HttpExchange, name: String) {
        val f = File(filesDir, name)
        if (name.isEmpty() || "/" in name || "\\" in name || ".." in name || !f.isFile) {
            return send(ex, 404, mapOf("code" to 404, "msg" to "没有这个文件", "data" to null))
        }
        val bytes = f.readBytes()
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    // ---- helpers ----

    private fun ok(data: Any?): Map<String, Any?> = mapOf("code" to 200, "msg" to "ok", "data" to data)
    private fun bad(msg: String): Map<String, Any?> = mapOf("code" to 400, "msg" to msg, "data" to null)
    private fun notLoggedIn(): Map<String, Any?> = mapOf("code" to 401, "msg" to "请先登录", "data" to null)
    private fun linkOf(v: Video) = "$baseUrl/files/${v.fileName}"

    private fun userOf(body: JsonObject): User? =
        body.str("token")?.let { t -> synchronized(lock) { userList.firstOrNull { it.token == t } } }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.need(key: String): String = str(key) ?: throw BadRequest("缺少字段 $key")

    private fun toId(s: String): Int = s.trim().let { t -> t.toIntOrNull() ?: t.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toInt() }
        ?: throw BadRequest("不是编号: $s")

    /** file_id as a number, a numeric string ("3", "3,4" or "[3, 4]", as the app sends a list) or an array of them. */
    private fun fileIds(body: JsonObject): Set<Int> {
        val e: JsonElement = body.get("file_id")?.takeUnless { it.isJsonNull } ?: throw BadRequest("缺少字段 file_id")
        val items = if (e.isJsonArray) e.asJsonArray.toList() else listOf(e)
        val ids = items.flatMap { item ->
            if (!item.isJsonPrimitive) throw BadRequest("file_id 不对")
            item.asString.trim('[', ']', ' ').split(',').filter { it.isNotBlank() }.map { toId(it) }
        }
        if (ids.isEmpty()) throw BadRequest("缺少字段 file_id")
        return ids.toSet()
    }

    private fun send(ex: HttpExchange, http: Int, body: Map<String, Any?>) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(http, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Splits a multipart body on "--boundary"; each part's headers end at CRLFCRLF. Works on bytes. */
    private fun parseMultipart(body: ByteArray, boundary: String): Map<String, Part> {
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val crlf2 = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableMapOf<String, Part>()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val headerEnd = indexOf(body, crlf2, start)
            if (headerEnd in start until next) {
                val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
                var end = next
                if (end - 2 >= headerEnd + 4 && body[end - 2] == '\r'.code.toByte() && body[end - 1] == '\n'.code.toByte()) end -= 2
                val disposition = headers.lines().firstOrNull { it.trim().startsWith("content-disposition", ignoreCase = true) } ?: ""
                val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val fileName = Regex(";\\s*filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (name != null) parts[name] = Part(fileName, body.copyOfRange(headerEnd + 4, end))
            }
            pos = next
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
