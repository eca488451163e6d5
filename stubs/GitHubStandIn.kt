/*
 * STAND-IN for GitHub's REST API, for tests and local runs; it is not GitHub.
 * A small HTTP server on a loopback port that answers just the requests app.GitHubAvatarSource makes:
 *   GET /repos/{owner}/{repo}/commits/{ref}  the commit's author, looked up in the local repository given at
 *                                            its start (the login taken from the commit's email: the name of a
 *                                            noreply address, else the email's local part), with its avatar URL;
 *   GET /avatars/{login}                     a PNG drawn from the login.
 * Like GitHub without a token it allows `limit` API requests an hour (60 unless told otherwise), then gives
 * GitHub's rate-limit answer: 403 with x-ratelimit-remaining 0 and x-ratelimit-reset.
 * Start: java -cp target/test-classes:target/dashboard.jar stubs.GitHubStandInKt <repository> [--port N] [--limit N]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import javax.imageio.ImageIO
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import tools.jackson.databind.json.JsonMapper

class GitHubStandIn(
    private val repository: Path,
    port: Int = 0,
    private val limit: Int = 60,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val json = JsonMapper.builder().build()
    private var windowEnds = 0L
    private var used = 0

    /** API requests received, refused ones included. */
    @Volatile
    var requests = 0
        private set

    /** The base URL to give as DASHBOARD_GITHUB_URL. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
                    .map { URLDecoder.decode(it, Charsets.UTF_8) }
                when {
                    exchange.requestMethod != "GET" -> answer(exchange, 405, mapOf("message" to "Method not allowed"))
                    path.size == 2 && path[0] == "avatars" ->
                        send(exchange, 200, "image/png", avatar(path[1]))
                    // The owner and repo segments are ignored: every commit is looked up in the
                    // one local repository, where GitHub answers 404 for a repository it does not
                    // have.
                    path.size == 5 && path[0] == "repos" && path[3] == "commits" -> commit(exchange, path[4])
                    else -> answer(exchange, 404, mapOf("message" to "Not Found"))
                }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun commit(exchange: HttpExchange, ref: String) {
        val now = Instant.now().epochSecond
        val spent = synchronized(this) {
            requests++
            if (now >= windowEnds) {
                windowEnds = now + 3600
                used = 0
            }
            (used >= limit).also { spent -> if (!spent) used++ }
        }
        exchange.responseHeaders.add("x-ratelimit-limit", limit.toString())
        exchange.responseHeaders.add("x-ratelimit-remaining", (limit - used).coerceAtLeast(0).toString())
        exchange.responseHeaders.add("x-ratelimit-reset", windowEnds.toString())
        exchange.responseHeaders.add("x-ratelimit-resource", "core")
        if (spent) {
            answer(exchange, 403, mapOf("message" to "API rate limit exceeded for 127.0.0.1."))
            return
        }
        val found = FileRepositoryBuilder().setWorkTree(repository.toFile()).setMustExist(true).build().use { repo ->
            val id = runCatching { repo.resolve(ref) }.getOrNull()
            id?.let { runCatching { RevWalk(repo).use { walk -> walk.parseCommit(it) } }.getOrNull() }
        }
        if (found == null) {
            answer(exchange, 422, mapOf("message" to "No commit found for SHA: $ref"))
            return
        }
        val email = found.authorIdent.emailAddress.orEmpty()
        // GitHub links a commit to the account that verified its email; here the login comes from
        // the email text alone, so any usable local part yields a login.
        val login = loginOf(email)
        answer(
            exchange, 200,
            mapOf(
                "sha" to ObjectId.toString(found.id),
                "commit" to mapOf(
                    "author" to mapOf(
                        "name" to found.authorIdent.name,
                        "email" to email,
                        "date" to found.authorIdent.whenAsInstant.atOffset(ZoneOffset.UTC).toString(),
                    ),
                    "message" to found.fullMessage,
                ),
                "author" to login?.let {
                    mapOf("login" to it, "id" to idOf(email, it), "avatar_url" to "$url/avatars/$it?v=4", "type" to "User")
                },
            ),
        )
    }

    private fun answer(exchange: HttpExchange, status: Int, body: Any) =
        send(exchange, status, "application/json; charset=utf-8", json.writeValueAsBytes(body))

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        private val NOREPLY = Regex("""^(?:(\d+)\+)?([^@+]+)@users\.noreply\.github\.com$""", RegexOption.IGNORE_CASE)

        /** The login GitHub would link the email to: a noreply address's name, else the local part's letters, digits and hyphens. */
        fun loginOf(email: String): String? {
            NOREPLY.matchEntire(email)?.let { return it.groupValues[2] }
            return email.substringBefore('@').replace(Regex("[^A-Za-z0-9-]+"), "-").trim('-').ifEmpty { null }
        }

        // A noreply address gives its numeric prefix as id; any other id is the low 24 bits of the
        // lowercased login's hash, not a GitHub account id.
        private fun idOf(email: String, login: String): Long =
            NOREPLY.matchEntire(email)?.groupValues?.get(1)?.toLongOrNull() ?: (login.lowercase().hashCode().toLong() and 0xffffff)

        /** An 80×80 PNG of a symmetric 5×5 pattern in a colour, both taken from the login's hash. */
        fun avatar(login: String): ByteArray {
            val hash = login.lowercase().hashCode()
            val colour = Color(Color.HSBtoRGB((hash ushr 16 and 0xff) / 255f, 0.55f, 0.8f))
            val image = BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until 80) for (x in 0 until 80) {
                val col = minOf(x / 16, 4 - x / 16)
                val on = hash ushr (y / 16 * 3 + col) and 1 == 1
                image.setRGB(x, y, if (on) colour.rgb else Color.WHITE.rgb)
            }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}

fun main(args: Array<String>) {
    val repository = args.firstOrNull { !it.startsWith("--") }
        ?: error("usage: GitHubStandIn <repository> [--port N] [--limit N]")
    fun option(name: String): Int? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toInt() }
    val standIn = GitHubStandIn(Path.of(repository), option("--port") ?: 0, option("--limit") ?: 60)
    println("GitHub stand-in at ${standIn.url} (set DASHBOARD_GITHUB_URL to it)")
}
