// Stand-in for the FinMan server, which cannot be had here, and for the bank (T-Bank) behind it.
// A small HTTP server on the JDK's com.sun.net.httpserver that keeps accounts, login tunnels, bank
// sessions and synced operations in memory, and sums them for the analytics. The bank is the list of
// operations that it would return on a sync, handed in at the start.
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One operation of the bank's statement: days_ago before the sync, negative amount for an expense. */
@Serializable
data class BankOperation(val days_ago: Long, val amount: Double, val category: String, val receipt_url: String? = null)

class FinManServerStub(private val apiKey: String, private val bank: List<BankOperation>, port: Int = 0) {
    class Account(val id: Int, val bank: String, val name: String) {
        var needsRelogin = true
        var lastSyncAt: String? = null
        var lastSyncError: String? = null
        var session: String? = null
        var token: String? = null
        var tokenExpiry: Instant = Instant.EPOCH
    }

    class Operation(val id: Int, val accountId: Int, val bankIndex: Int, val date: LocalDate, val op: BankOperation)

    val accounts = mutableListOf<Account>()
    val operations = mutableListOf<Operation>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply {
        server.createContext("/", ::respond)
        server.start()
    }

    fun stop() = server.stop(0)

    private class Refused(val code: Int, message: String) : Exception(message)

    private fun respond(ex: HttpExchange) {
        val (code, text) = try {
            if (ex.requestHeaders.getFirst("X-API-Key") != apiKey) throw Refused(401, "invalid API key")
            200 to answer(ex).toString()
        } catch (e: Refused) {
            e.code to e.message!!
        }
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.path.trim('/').split('/')
        val query = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val body = ex.requestBody.readBytes().decodeToString()
        fun account() = accounts.find { it.id == path[1].toIntOrNull() } ?: throw Refused(404, "account not found")
        fun lastDays() = operations.filter { it.date >= LocalDate.now().minusDays(query.getValue("days").toLong() - 1) }
        return when (ex.requestMethod + " " + path.joinToString("/") { if (it.toIntOrNull() != null) "*" else it }) {
            "GET accounts" -> JsonArray(accounts.map(::json))
            "POST accounts" -> {
                val fields = Json.parseToJsonElement(body).jsonObject
                val acc = Account(accounts.size + 1, fields.getValue("bank").jsonPrimitive.content, fields.getValue("name").jsonPrimitive.content)
                accounts += acc
                json(acc)
            }
            "POST accounts/*/login-tunnel" -> account().run {
                token = UUID.randomUUID().toString()
                tokenExpiry = Instant.now().plusSeconds(300)
                buildJsonObject { put("account_id", id); put("token", token); put("expires_in_seconds", 300) }
            }
            "POST accounts/*/session" -> account().run {
                val fields = Json.parseToJsonElement(body).jsonObject
                if (token == null || fields["token"]?.jsonPrimitive?.content != token || Instant.now() > tokenExpiry) throw Refused(403, "invalid or expired token")
                val cookies = fields["cookies"]?.jsonPrimitive?.content.orEmpty()
                if (cookies.isBlank()) throw Refused(400, "no cookies")
                session = cookies
                token = null
                needsRelogin = false
                json(this)
            }
            "POST accounts/*/reset-session" -> account().run {
                session = null
                needsRelogin = true
                json(this)
            }
            "POST accounts/*/sync" -> account().let(::sync)
            "GET transactions/*/receipt" -> {
                val op = operations.find { it.id == path[1].toIntOrNull() } ?: throw Refused(404, "transaction not found")
                buildJsonObject { put("available", op.op.receipt_url != null); put("receipt_url", op.op.receipt_url) }
            }
            "GET analytics/daily" -> JsonArray(lastDays().groupBy { it.date }.toSortedMap().map { (date, ops) ->
                buildJsonObject { put("date", date.toString()); put("income", income(ops)); put("expense", expense(ops)) }
            })
            "GET analytics/categories" -> categories(lastDays())
            "GET analytics/monthly" -> {
                val now = YearMonth.now()
                JsonArray((query.getValue("months").toLong() - 1 downTo 0).map { now.minusMonths(it) }.map { month ->
                    val ops = operations.filter { YearMonth.from(it.date) == month }
                    // The server sends these sums as strings.
                    buildJsonObject { put("month", month.toString()); put("income", income(ops).toString()); put("expense", expense(ops).toString()) }
                })
            }
            "GET analytics/monthly-categories" -> {
                val month = query["month"]?.takeIf { it.isNotEmpty() }?.let(YearMonth::parse) ?: YearMonth.now()
                categories(operations.filter { YearMonth.from(it.date) == month })
            }
            else -> throw Refused(404, "no such call")
        }
    }

    fun sync(acc: Account): JsonElement {
        if (acc.session == null) {
            acc.needsRelogin = true
            acc.lastSyncError = "bank login required"
            return buildJsonObject {
                put("account_id", acc.id); put("status", "login_failed"); put("inserted", 0)
                put("needs_relogin", true); put("error", acc.lastSyncError)
            }
        }
        val today = LocalDate.now()
        val new = bank.indices.filter { i -> operations.none { it.accountId == acc.id && it.bankIndex == i } }
        new.forEach { i -> operations += Operation(operations.size + 1, acc.id, i, today.minusDays(bank[i].days_ago), bank[i]) }
        acc.lastSyncAt = Instant.now().toString()
        acc.lastSyncError = null
        return buildJsonObject {
            put("account_id", acc.id); put("status", "ok"); put("inserted", new.size)
            put("raw_count", bank.size); put("source", "tbank")
        }
    }

    private fun income(ops: List<Operation>) = ops.sumOf { maxOf(it.op.amount, 0.0) }

    private fun expense(ops: List<Operation>) = ops.sumOf { maxOf(-it.op.amount, 0.0) }

    private fun categories(ops: List<Operation>) =
        JsonArray(ops.groupBy { it.op.category }.map { (category, list) -> category to expense(list) }
            .filter { it.second > 0 }.sortedByDescending { it.second }
            .map { (category, total) -> buildJsonObject { put("category", category); put("total", total) } })

    private fun json(acc: Account) = buildJsonObject {
        put("id", acc.id); put("bank", acc.bank); put("name", acc.name); put("needs_relogin", acc.needsRelogin)
        put("last_sync_at", acc.lastSyncAt); put("last_sync_error", acc.lastSyncError)
    }
}

/** Starts the stand-in alone: PORT API_KEY STATEMENT.json */
fun main(args: Array<String>) {
    val bank = Json.decodeFromString<List<BankOperation>>(File(args[2]).readText())
    val stub = FinManServerStub(args[1], bank, args[0].toInt()).start()
    println("FinMan server stand-in on ${stub.url} with ${bank.size} bank operations")
}
