package app

import app.dashboard.AgentLogStore
import app.dashboard.AgentNoteDrafter
import app.dashboard.AgentNoteService
import app.dashboard.AiHandle
import app.dashboard.AiOffException
import app.dashboard.ApiException
import app.dashboard.AvatarImage
import app.dashboard.CacheBuilder
import app.dashboard.CorrectionClassifier
import app.dashboard.DashboardSchema
import app.dashboard.DashboardSource
import app.dashboard.DataSource
import app.dashboard.DataSources
import app.dashboard.HttpStatusException
import app.dashboard.InsightReader
import app.dashboard.MetricSink
import app.dashboard.NoteStore
import app.dashboard.TaskTracker
import app.dashboard.TreeClient
import app.dashboard.TurnStore
import com.altatix.client.Json
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.DefaultDashboardManager
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.sqlite.SqliteDatabase
import errors.RequestException
import java.io.InputStream
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.kotlinFunction
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/** `java -jar dashboard.jar <folder> [command [name=value ...]]`: see README.md, "Start". */
fun main(args: Array<String>) {
    exitProcess(run(args))
}

/**
 * Runs one command and answers it, or, without one, every command line of [input]; returns the exit
 * code: 0, or 1 when the last answer was an error.
 */
fun run(
    args: Array<String>,
    env: Map<String, String> = System.getenv(),
    input: InputStream = System.`in`,
    out: PrintStream = System.out,
): Int {
    if (args.isEmpty()) {
        System.err.println("Usage: java -jar dashboard.jar <folder> [command [name=value ...]]")
        return 2
    }
    return Start(Path.of(args[0]).toAbsolutePath().normalize(), env).use { start ->
        if (args.size > 1) {
            start.answer(args[1], args.drop(2), out)
        } else {
            var code = 0
            input.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { line ->
                val words = line.trim().split(Regex("\\s+"))
                code = start.answer(words.first(), words.drop(1), out)
            }
            code
        }
    }
}

/** `name=value` words; a word that starts no `name=` goes on with the value before it (a question's words). */
private fun arguments(words: List<String>): Map<String, String> {
    val named = LinkedHashMap<String, String>()
    var last: String? = null
    for (word in words) {
        val name = Regex("^([A-Za-z][A-Za-z0-9]*)=").find(word)?.groupValues?.get(1)
        if (name != null) {
            named[name] = word.substring(name.length + 1)
            last = name
        } else if (last != null) {
            named[last] = named.getValue(last) + " " + word
        } else {
            throw RequestException("DASHBOARD_BAD_ARGUMENT", "Give arguments as name=value: $word.", 400)
        }
    }
    return named
}

/** The program's parts over one open folder, and its commands: the manager's public methods. */
private class Start(folder: Path, env: Map<String, String>) : AutoCloseable {
    private val home = env["DASHBOARD_HOME"]?.ifBlank { null }?.let { Path.of(it) }
        ?: Path.of(System.getProperty("user.home"), ".dashboard")
    // One index of the folder's repositories, so the tree and the manager find them once.
    private val scopes = GitScopeIndex()
    private val tree = TreeClient(folder, scopes)
    private val repositories = DataSource()
    private val codemap = DashboardSource(tree)
    private val tracker = TaskTracker.defaultTracker()
    private val ai = AiHandle.fromEnvironment(env)
    private val caches = CacheBuilder(home.resolve("cache"))
    private val sink = MetricSink()
    private val turnStore = TurnStore(SqliteDatabase.open(home.resolve("turns.db"), DashboardSchema.schema))
    private val manager = DefaultDashboardManager(
        workspace = tree,
        codemap = codemap,
        repositories = repositories,
        notifier = tracker,
        models = ai,
        disk = caches,
        registry = sink,
        turnStore = turnStore,
        avatarSource = env["DASHBOARD_GITHUB_URL"]?.ifBlank { null }?.let(::GitHubAvatarSource) ?: GitHubAvatarSource(),
        accounts = GitHubAccounts(home.resolve("github-accounts.json")),
        scopes = scopes,
    )

    private val agentLogs = AgentLogStore(
        folderProvider = tree::folder,
        client = repositories,
        tracker = tracker,
        factsCache = AgentLogStore.createCache(caches),
        agents = DataSources.agents(repositories, env),
        codeMapLoader = { codemap.current() },
        metrics = sink,
        logCache = AgentLogStore.createStore(caches),
    )

    // The manager's methods, then the agent-log store's and its helpers' methods, prefixed "agent.".
    private val commands: Map<String, List<Command>> = (
        commandsOf("", manager) +
            listOf(
                agentLogs,
                CorrectionClassifier(agentLogs, ai, tracker),
                InsightReader(agentLogs, ai, InsightReader.readingsCache(caches), tracker),
                AgentNoteDrafter(agentLogs, ai, tracker),
                AgentNoteService(NoteStore(tree::folder), tree::folder),
            ).flatMap { commandsOf("agent.", it) }
        ).groupBy { it.name }

    /**
     * Prints the result of [name] as JSON (a run's events: one line each, the event at its log
     * position), or the error; returns the exit code.
     */
    fun answer(name: String, words: List<String>, out: PrintStream): Int = try {
        val args = arguments(words)
        val command = pick(name, args.keys - "out")
        runBlocking {
            when (val result = command.call(args)) {
                is Flow<*> -> result.collect {
                    val (position, event) = it as Pair<*, *>
                    out.println(Json.write(mapOf("position" to position, "event" to event)))
                    out.flush()
                }
                is AvatarImage -> {
                    args["out"]?.let { Files.write(Path.of(it), result.bytes) }
                    out.println(Json.write(mapOf("mimeType" to result.mimeType, "size" to result.bytes.size, "out" to args["out"])))
                }
                is Unit -> out.println("null")
                else -> out.println(Json.write(result))
            }
        }
        out.flush()
        0
    } catch (e: Exception) {
        val (code, message, status) = when (e) {
            is ApiException -> Triple(e.code, e.message, e.status)
            is RequestException -> Triple(e.code, e.message, e.status)
            is HttpStatusException -> Triple("HTTP_${e.status}", e.message, e.status)
            is AiOffException -> Triple(e.code, e.message, 503)
            else -> {
                e.printStackTrace()
                Triple("DASHBOARD_FAILED", e.message ?: e.javaClass.simpleName, 500)
            }
        }
        out.println(Json.write(mapOf("error" to mapOf("code" to code, "message" to message, "status" to status))))
        out.flush()
        1
    }

    /** The form of [name] whose parameters take every given argument, the one with the fewest parameters first. */
    private fun pick(name: String, given: Set<String>): Command {
        val forms = commands[name]
            ?: throw RequestException("DASHBOARD_UNKNOWN_COMMAND", "No command called $name.", 400)
        return forms.sortedBy { it.names.size }.firstOrNull { it.names.containsAll(given) }
            ?: throw RequestException(
                "DASHBOARD_BAD_ARGUMENT",
                "$name takes ${forms.joinToString(" or ") { it.names.joinToString(", ") }}.",
                400,
            )
    }

    override fun close() {
        manager.close()
        agentLogs.close()
        turnStore.close()
    }
}

/** One public method of [target] as a command: `prefix + name`, its parameters by their own names. */
private class Command(private val target: Any, val name: String, private val method: Method, private val defaults: Method?) {
    private val suspending = method.parameterTypes.lastOrNull() == Continuation::class.java
    private val types: List<Type> = method.genericParameterTypes.toList().let { if (suspending) it.dropLast(1) else it }
    val names: List<String> = method.parameters.take(types.size).map { it.name }
    // Kotlin's reflection tells which parameters may be left out: those with a default, or that take null
    // (read on the command's first call, so the start reflects on no command it doesn't run).
    private val optional: List<Boolean> by lazy { method.kotlinFunction!!.valueParameters.map { it.isOptional || it.type.isMarkedNullable } }

    suspend fun call(args: Map<String, String>): Any? {
        var mask = 0
        val values = names.mapIndexed { i, parameter ->
            val value = args[parameter]
            if (value != null) return@mapIndexed convert(parameter, value, types[i])
            mask = mask or (1 shl i)
            missing(i)
        }
        // Kotlin's $default form fills in the parameters the method gives a default.
        return if (defaults != null && mask != 0) {
            invoke(defaults, null, listOf(target) + values) { listOf(mask, null) }
        } else {
            invoke(method, target, values) { emptyList() }
        }
    }

    private suspend fun invoke(method: Method, receiver: Any?, values: List<Any?>, tail: () -> List<Any?>): Any? = try {
        if (suspending) {
            suspendCoroutineUninterceptedOrReturn { continuation ->
                method.invoke(receiver, *(values + continuation + tail()).toTypedArray())
            }
        } else {
            method.invoke(receiver, *(values + tail()).toTypedArray())
        }
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    /**
     * The value of the left-out argument [i]: the default range, false, an empty list, else none
     * (Kotlin's default when it has one); a number or text the method gives no default nor takes as null must be given.
     */
    private fun missing(i: Int): Any? = when (val type = types[i]) {
        DashboardRange::class.java -> DashboardRange.parse(null)
        Boolean::class.javaPrimitiveType -> false
        else -> when {
            type is ParameterizedType && type.rawType == List::class.java -> emptyList<Any>()
            !optional[i] -> throw RequestException("DASHBOARD_BAD_ARGUMENT", "$name needs ${names[i]}=.", 400)
            type == Int::class.javaPrimitiveType -> 0
            type == Long::class.javaPrimitiveType -> 0L
            else -> null
        }
    }

    private fun convert(parameter: String, value: String, type: Type): Any? {
        fun bad(): Nothing = throw RequestException("DASHBOARD_BAD_ARGUMENT", "$parameter=$value is not a valid value.", 400)
        return when {
            type == DashboardRange::class.java -> DashboardRange.parse(value)
            type == String::class.java -> value
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> value.trim().toIntOrNull() ?: bad()
            type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> value.trim().toLongOrNull() ?: bad()
            type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value.trim().toBooleanStrictOrNull() ?: bad()
            type is ParameterizedType && type.rawType == List::class.java && type.actualTypeArguments[0] == String::class.java ->
                value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            // Lists of turns or topics and request objects come as JSON.
            else -> runCatching { Json.mapper.readValue<Any?>(value, Json.mapper.constructType(type)) }
                .getOrElse { bad() }
        }
    }
}

/** The public methods of [target] as commands named `prefix + name`. */
private fun commandsOf(prefix: String, target: Any): List<Command> {
    val skipped = setOf("close", "equals", "hashCode", "toString", "getClass", "notify", "notifyAll", "wait")
    val statics = generateSequence<Class<*>>(target.javaClass) { it.superclass }
        .flatMap { type -> sequenceOf(type) + type.interfaces.asSequence().flatMap { sequenceOf(it) + it.declaredClasses.asSequence() } }
        .flatMap { it.declaredMethods.asSequence() }
        .filter { Modifier.isStatic(it.modifiers) && it.name.endsWith("\$default") }
        .toList()
    return target.javaClass.methods
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.isBridge && '$' !in it.name && it.name !in skipped }
        .map { method ->
            // The $default form takes the receiver, the parameters, then a mask and a marker.
            val defaults = statics.firstOrNull {
                it.name == method.name + "\$default" &&
                    it.parameterTypes.drop(1).dropLast(2) == method.parameterTypes.toList()
            }
            defaults?.isAccessible = true
            Command(target, prefix + method.name, method, defaults)
        }
}
