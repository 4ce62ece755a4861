/*
 * Stand-in for the app's back end, which cannot be had here: the mobile-key service ("KCS", a
 * JSON:API reservations service under /v1 with its OAuth token exchange, app installs, keys,
 * asynchronous check-in and check-out tasks, reservation import, ID verification and the
 * dormakaba (LEGIC) key files). One small in-memory program on the JDK's HTTP server, seeded from
 * a JSON data file (see stubs/sample-data.json) and answering from that data and from what it is
 * sent. It also stands for the hotel's services ("ICS", under /ics/): the hotel and its pictures
 * (served from stubs/images), the room's guest with their messages, their requests, the ads and
 * what the guest did with them. Run it with main(dataFile, port) or start it in-process with
 * start(seed).
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/**
 * Serves a whole back end from memory: start deep-copies the seed, and handle, synchronized like
 * the public helpers that read or change state, serves one request at a time, so the maps and the
 * seed's lists change under one lock. route sends a path to the OAuth pages and token exchange,
 * the key-file list, the deep link, the ICS services or the /v1 API, whose calls first resolve
 * their user from the bearer access token. Sign-in gives one-time codes that token trades for
 * access and refresh tokens. A check-in or check-out task fixes its outcome when started and
 * applies it to the reservation on its second poll. An HttpError answers with its own status, any
 * other runtime error with 400, both as a JSON:API errors document.
 */
class StandInServer private constructor(seed: JsonObject, port: Int) {
    private class HttpError(val status: Int, message: String) : Exception(message)

    private class Request(val exchange: HttpExchange, val path: List<String>, val query: Map<String, String>, val body: ByteArray) {
        val method: String get() = exchange.requestMethod
        fun json(): JsonObject = JsonParser.parseString(String(body)).asJsonObject
        fun form(): Map<String, String> = parseQuery(String(body))
    }

    private class Task(val id: String, val reservationId: String, val checkIn: Boolean, val succeeds: Boolean) {
        var polls = 0
    }

    private val users = seed.array("users")
    private val affiliates = seed.array("affiliates")
    private val locationTypes = seed.array("location_types")
    private val locations = seed.array("locations")
    private val reservations = seed.array("reservations")
    private val ids = AtomicInteger(1000)
    private val codes = mutableMapOf<String, String>()          // OAuth code -> user id
    private val accessTokens = mutableMapOf<String, String>()   // access token -> user id
    private val refreshTokens = mutableMapOf<String, String>()  // refresh token -> user id
    private val phoneCodes = mutableMapOf<String, String>()     // phone -> verification code
    private val appInstalls = mutableMapOf<String, JsonObject>()
    private val dormakabaTokens = mutableMapOf<String, String>() // token -> app install id
    private val keys = mutableMapOf<String, JsonObject>()
    private val tasks = mutableMapOf<String, Task>()
    private val expeditedRequests = mutableListOf<JsonObject>()
    private val ics = seed.obj("ics") ?: JsonObject()
    private val adEvents = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The code last sent to the phone, as the guest reads it in the SMS. */
    @Synchronized
    fun verificationCodeFor(phone: String): String? = phoneCodes[phone]

    /** Ends every access token, as when they expire; refresh tokens stay valid. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    /** Sets a flag of a reservation's meta ("can_check_in", "can_check_out"), as the front desk would. */
    @Synchronized
    fun setReservationMeta(reservationId: String, name: String, value: Boolean) {
        val reservation = reservations.first { it.string("id") == reservationId }
        (reservation.obj("meta") ?: JsonObject().also { reservation.add("meta", it) }).addProperty(name, value)
    }

    @Synchronized
    fun expeditedCheckInRequests(): List<JsonObject> = expeditedRequests.toList()

    @Synchronized
    fun appInstallIds(): Set<String> = appInstalls.keys.toSet()

    /** What the guest did with the ads: "impression <id>" and "access <XML sent>". */
    @Synchronized
    fun adEvents(): List<String> = adEvents.toList()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val request = Request(
            exchange,
            uri.path.split("/").filter { it.isNotEmpty() },
            parseQuery(uri.rawQuery ?: ""),
            exchange.requestBody.readBytes()
        )
        try {
            route(request)
        } catch (error: HttpError) {
            respond(exchange, error.status, errorDocument(error.status, error.message))
        } catch (error: RuntimeException) {
            respond(exchange, 400, errorDocument(400, error.toString()))
        }
    }

    private fun route(request: Request) {
        val p = request.path
        val m = request.method
        when {
            p == listOf("oauth", "authorize") -> authorize(request)
            p == listOf("login") || p == listOf("register") -> account(request)
            p == listOf("oauth", "token") && m == "POST" -> token(request)
            p == listOf("legic", "files") -> legicFiles(request)
            p == listOf("v1", "reservations", "deep-link") && m == "POST" -> deepLink(request)
            p.firstOrNull() == "v1" -> api(request, userOf(request))
            p.firstOrNull() == "ics" -> hotelServices(request, p.drop(1).joinToString("/"))
            else -> throw HttpError(404, "No such path")
        }
    }

    private fun api(request: Request, userId: String) {
        val p = request.path.drop(1)
        when {
            p == listOf("users", "me") -> send(request, obj("data" to userDocument(user(userId))))
            p.size >= 3 && p[0] == "users" && p[2] == "app_installs" -> appInstall(request, userId, p.drop(3))
            p == listOf("reservations") -> send(request, reservationsDocument(reservationsOf(userId), request.query["include"]))
            p == listOf("reservations", "import") -> importBy(request, userId, "confirmation_id", "confirmation_number")
            p == listOf("reservations", "import_by_loyalty") -> importBy(request, userId, "loyalty_number", "loyalty_number")
            p == listOf("reservations", "import_by_phone", "verification") -> verifyPhone(request)
            p == listOf("reservations", "import_by_phone") -> importByPhone(request, userId)
            p.size == 2 && p[0] == "tasks" -> send(request, taskStatus(p[1]))
            p.size >= 2 && p[0] == "reservations" -> reservationAction(request, reservationOf(userId, p[1]), p.drop(2))
            else -> throw HttpError(404, "No such path")
        }
    }

    private fun reservationAction(request: Request, reservation: JsonObject, action: List<String>) {
        val id = reservation.string("id")!!
        when {
            action.isEmpty() -> send(request, obj("data" to reservationDocument(reservation))
                .also { addIncluded(it, listOf(reservation), request.query["include"]) })
            action == listOf("keys") && request.method == "POST" -> createKey(request, reservation)
            action == listOf("keys") -> listKeys(request, id)
            action.size == 3 && action[0] == "keys" && action[2] == "activate" -> activateKey(request, id, action[1])
            action == listOf("checkin_async") -> startTask(request, reservation, checkIn = true)
            action == listOf("checkin_with_cc_async") -> startTask(request, reservation, checkIn = true, card = request.json())
            action == listOf("checkout_async") -> startTask(request, reservation, checkIn = false)
            action == listOf("expedited_checkin") -> expeditedCheckIn(request, reservation)
            action == listOf("id_verification_data") ->
                send(request, reservation.get("id_verification_data")?.takeIf { it.isJsonObject }
                    ?: throw HttpError(404, "No ID verification data"))
            action == listOf("selfie_match") -> selfieMatch(request, reservation)
            action == listOf("payment_token") -> send(request, obj(
                "token" to "pt-" + UUID.randomUUID(), "public_key" to "pk-" + id, "environment" to "sandbox"
            ))
            else -> throw HttpError(404, "No such path")
        }
    }

    // --- OAuth -------------------------------------------------------------------------------

    /**
     * The sign-in page. A known email (login_hint or the form's email) is sent back to
     * redirect_uri with a one-time code.
     */
    private fun authorize(request: Request) {
        val params = request.query + if (request.method == "POST") request.form() else emptyMap()
        val redirectUri = params["redirect_uri"] ?: throw HttpError(400, "redirect_uri is required")
        if (params["client_id"].isNullOrEmpty()) throw HttpError(400, "client_id is required")
        val email = params["login_hint"] ?: params["email"]
        val user = users.firstOrNull { email != null && it.string("email").equals(email, ignoreCase = true) }
        when {
            user != null -> redirect(request, "$redirectUri?code=${encode(newCode(user.string("id")!!))}")
            email == null -> redirect(request, "/login?next=" + encode(request.exchange.requestURI.toString()))
            else -> loginPage(request, request.exchange.requestURI.toString(), "Unknown email")
        }
    }

    private fun loginPage(request: Request, next: String, message: String = "") = page(request, """
        |<h1>Sign in</h1><form method="post" action="$next"><input name="email" type="email" placeholder="Email"/>
        |<button type="submit">Sign in</button></form><p>$message</p>
        |<a href="/register?next=${encode(next)}">Create an account</a>""".trimMargin())

    /** Sign-in and registration pages; a registration ends at redirect_uri with registered=true. */
    private fun account(request: Request) {
        val next = request.query["next"] ?: throw HttpError(400, "next is required")
        when {
            request.path[0] == "login" -> loginPage(request, next)
            request.method == "GET" -> page(request, """
                |<h1>Create an account</h1><form method="post" action="/register?next=${encode(next)}">
                |<input name="email" type="email" placeholder="Email"/><input name="first_name" placeholder="First name"/>
                |<input name="last_name" placeholder="Last name"/><button type="submit">Register</button></form>""".trimMargin())
            else -> {
                val form = request.form()
                val email = form["email"]?.takeIf { it.contains("@") } ?: throw HttpError(422, "email is required")
                if (users.none { it.string("email").equals(email, ignoreCase = true) }) {
                    users.add(obj("id" to "u-" + ids.incrementAndGet(), "email" to email,
                        "first_name" to form["first_name"], "last_name" to form["last_name"]))
                }
                val redirectUri = parseQuery(next.substringAfter("?", ""))["redirect_uri"] ?: throw HttpError(400, "next has no redirect_uri")
                redirect(request, "$redirectUri?registered=true")
            }
        }
    }

    private fun page(request: Request, body: String) =
        respond(request.exchange, 200, "<html><body>$body</body></html>".toByteArray(), "text/html")

    private fun redirect(request: Request, location: String) {
        request.exchange.responseHeaders.add("Location", location)
        respond(request.exchange, 302, ByteArray(0))
    }

    private fun newCode(userId: String) = ("c-" + UUID.randomUUID()).also { codes[it] = userId }

    /**
     * RFC 6749 answers a refused grant with a JSON body whose error member is invalid_grant; here
     * it goes out as a JSON:API errors document with invalid_grant in detail.
     */
    private fun token(request: Request) {
        val form = request.form()
        // Unlike RFC 6749, which has the server check the client and that redirect_uri matches the
        // one given to authorize, this exchange looks only at grant_type and the code or refresh
        // token.
        val userId = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"])
            "refresh_token" -> refreshTokens.remove(form["refresh_token"])
            else -> null
        } ?: throw HttpError(400, "invalid_grant")
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        // RFC 6749 has the token response carry Cache-Control: no-store and recommends expires_in;
        // respond sets no such header and the body has no expires_in.
        send(request, obj("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer"))
    }

    private fun userOf(request: Request): String {
        val header = request.exchange.requestHeaders.getFirst("Authorization") ?: ""
        // RFC 6750 has a refused bearer request answered with a WWW-Authenticate header, which
        // this 401 lacks; and only the exact prefix "Bearer " is stripped, though HTTP treats the
        // scheme name case-insensitively.
        return accessTokens[header.removePrefix("Bearer ").trim()] ?: throw HttpError(401, "Unauthorized")
    }

    private fun deepLink(request: Request) {
        val body = request.json()
        val reservation = reservations.firstOrNull {
            it.string("invite_code") == body.string("invite_code") && it.string("deep_link_token") == body.string("token")
        } ?: throw HttpError(404, "Unknown invitation")
        if (body.string("client_id").isNullOrEmpty()) throw HttpError(400, "client_id is required")
        send(request, obj("code" to newCode(reservation.string("user_id")!!), "reservation_id" to reservation.string("id")))
    }

    // --- reservations ------------------------------------------------------------------------

    private fun user(userId: String) = users.first { it.string("id") == userId }

    private fun userDocument(user: JsonObject) = obj(
        "id" to user.string("id"), "type" to "user",
        "attributes" to obj("first_name" to user.string("first_name"), "last_name" to user.string("last_name"), "email" to user.string("email"))
    )

    private fun reservationsOf(userId: String) = reservations.filter {
        it.string("user_id") == userId && it.obj("attributes")?.string("state") !in setOf("archived", "canceled")
    }

    private fun reservationOf(userId: String, id: String) =
        reservationsOf(userId).firstOrNull { it.string("id") == id } ?: throw HttpError(404, "No such reservation")

    private fun reservationDocument(reservation: JsonObject) = obj(
        "id" to reservation.string("id"), "type" to "reservation",
        "attributes" to reservation.get("attributes"), "meta" to reservation.get("meta"),
        "relationships" to obj(
            "affiliate" to obj("data" to ref("affiliate", reservation.string("affiliate_id"))),
            "locations" to obj("data" to JsonArray().apply {
                reservation.strings("location_ids").forEach { add(ref("location", it)) }
            })
        )
    )

    private fun reservationsDocument(list: List<JsonObject>, include: String?) =
        obj("data" to JsonArray().apply { list.forEach { add(reservationDocument(it)) } })
            .also { addIncluded(it, list, include) }

    /** The JSON:API `included` list for include=affiliate,locations,locations.location_type. */
    private fun addIncluded(document: JsonObject, list: List<JsonObject>, include: String?) {
        val names = include.orEmpty().split(",").map { it.trim() }.toSet()
        val included = JsonArray()
        if ("affiliate" in names) {
            list.mapNotNull { it.string("affiliate_id") }.distinct().forEach { id ->
                affiliates.firstOrNull { it.string("id") == id }?.let { included.add(resource("affiliate", it)) }
            }
        }
        val locationIds = list.flatMap { it.strings("location_ids") }.distinct()
        val usedLocations = locations.filter { it.string("id") in locationIds }
        if ("locations" in names) {
            usedLocations.forEach { location ->
                included.add(resource("location", location).apply {
                    add("relationships", obj("location_type" to obj("data" to ref("location_type", location.string("location_type_id")))))
                })
            }
        }
        if ("locations.location_type" in names) {
            usedLocations.mapNotNull { it.string("location_type_id") }.distinct().forEach { id ->
                locationTypes.firstOrNull { it.string("id") == id }?.let { included.add(resource("location_type", it)) }
            }
        }
        document.add("included", included)
    }

    private fun resource(type: String, source: JsonObject) =
        obj("id" to source.string("id"), "type" to type, "attributes" to source.get("attributes"))

    private fun ref(type: String, id: String?) = if (id == null) null else obj("id" to id, "type" to type)

    /** Attaches the reservations whose field matches the request and whose guest has its last name. */
    private fun importBy(request: Request, userId: String, field: String, requestField: String) {
        val body = request.json()
        val found = reservations.filter {
            (it.obj("attributes")?.string(field) ?: it.string(field)) == body.string(requestField) &&
                it.obj("attributes")?.string("last_name").equals(body.string("last_name"), ignoreCase = true)
        }
        if (found.isEmpty()) throw HttpError(404, "No matching reservation")
        found.forEach { it.addProperty("user_id", userId) }
        send(request, reservationsDocument(found, null))
    }

    private fun verifyPhone(request: Request) {
        val phone = request.json().string("phone") ?: throw HttpError(422, "phone is required")
        phoneCodes[phone] = (100000 + (Math.random() * 900000).toInt()).toString()
        respond(request.exchange, 204, ByteArray(0))
    }

    private fun importByPhone(request: Request, userId: String) {
        val body = request.json()
        val phone = body.string("phone")
        if (phone == null || phoneCodes[phone] != body.string("verification_code")) {
            throw HttpError(422, "Wrong verification code")
        }
        phoneCodes.remove(phone)
        val found = reservations.filter {
            it.string("phone") == phone &&
                it.obj("attributes")?.string("last_name").equals(body.string("last_name"), ignoreCase = true)
        }
        found.forEach { it.addProperty("user_id", userId) }
        send(request, reservationsDocument(found, null))
    }

    private fun expeditedCheckIn(request: Request, reservation: JsonObject) {
        val config = affiliates.firstOrNull { it.string("id") == reservation.string("affiliate_id") }
            ?.obj("attributes")?.obj("config")
        if (config?.string("expedited_checkin_enabled") != "true" ||
            reservation.obj("attributes")?.string("state") !in setOf("reserved", "pre_checked_in")) {
            throw HttpError(422, "Expedited check-in is not available")
        }
        expeditedRequests.add(request.json().apply { addProperty("reservation_id", reservation.string("id")) })
        respond(request.exchange, 204, ByteArray(0))
    }

    // --- app installs and keys ---------------------------------------------------------------

    private fun appInstall(request: Request, userId: String, rest: List<String>) {
        if (request.path[2] != userId && request.path[2] != "me") throw HttpError(403, "Not this user's install")
        if (rest.isEmpty()) {
            val id = "ai-" + ids.incrementAndGet()
            appInstalls[id] = obj("user_id" to userId, "attributes" to request.json().obj("data")!!.obj("attributes"))
            send(request, obj("data" to obj("id" to id, "type" to "app_install")), 201)
            return
        }
        val id = rest[0]
        val install = appInstalls[id]?.takeIf { it.string("user_id") == userId } ?: throw HttpError(404, "No such app install")
        when {
            rest == listOf(id, "dormakaba_token") -> {
                val token = "dk-" + UUID.randomUUID()
                dormakabaTokens[token] = id
                send(request, obj("token" to token))
            }
            request.method == "DELETE" -> {
                appInstalls.remove(id)
                respond(request.exchange, 204, ByteArray(0))
            }
            request.method == "PATCH" -> {
                val data = request.json().obj("data")!!
                if (data.string("id") != id) throw HttpError(409, "Id in body and path differ")
                data.obj("attributes")!!.entrySet().forEach { (k, v) -> install.obj("attributes")!!.add(k, v) }
                send(request, obj("data" to obj("id" to id, "type" to "app_install")))
            }
            else -> send(request, obj("data" to obj("id" to id, "type" to "app_install")))
        }
    }

    private fun createKey(request: Request, reservation: JsonObject) {
        val attributes = request.json().obj("data")!!.obj("attributes")!!
        val installId = attributes.string("app_installation_id")
        if (installId !in appInstalls) throw HttpError(422, "Unknown app install")
        val state = reservation.obj("attributes")?.string("state")
        if (state != "checked_in") throw HttpError(422, "Keys are issued to checked-in reservations only")
        val id = ids.incrementAndGet().toString()
        keys[id] = obj(
            "reservation_id" to reservation.string("id"), "app_install_id" to installId,
            "status" to "pending", "created" to Instant.now().toString()
        )
        send(request, obj("data" to keyDocument(id)), 201)
    }

    private fun keyDocument(id: String) = obj(
        "id" to id, "type" to "key",
        "attributes" to obj("status" to keys[id]!!.string("status"), "key_retrieval_url" to "$url/v1/keys/$id")
    )

    private fun activateKey(request: Request, reservationId: String, keyId: String) {
        val key = keys[keyId]?.takeIf { it.string("reservation_id") == reservationId } ?: throw HttpError(404, "No such key")
        key.addProperty("status", "active")
        send(request, obj("data" to keyDocument(keyId)))
    }

    private fun listKeys(request: Request, reservationId: String) {
        val list = keys.filter { (_, key) ->
            key.string("reservation_id") == reservationId &&
                key.string("app_install_id") == request.query["app_install_id"] &&
                request.query["status"].let { it.isNullOrEmpty() || it == key.string("status") }
        }
        send(request, obj("data" to JsonArray().apply { list.keys.forEach { add(keyDocument(it)) } }))
    }

    /**
     * The dormakaba key files of the app install that the token registered: one per active key of
     * a reservation at a dormakaba lock, named by the reservation number in dormakaba's form.
     */
    private fun legicFiles(request: Request) {
        val installId = dormakabaTokens[request.query["token"]] ?: throw HttpError(401, "Unknown wallet token")
        val files = JsonArray()
        keys.values.filter { it.string("app_install_id") == installId && it.string("status") == "active" }.forEach { key ->
            val reservation = reservations.first { it.string("id") == key.string("reservation_id") }
            val dormakaba = locations.any {
                it.string("id") in reservation.strings("location_ids") && it.obj("attributes")?.string("lock_type") == "dormakaba_lock"
            }
            if (dormakaba) {
                files.add(obj(
                    "ReservationNumber" to reservation.obj("attributes")!!.string("external_id")!!
                        .filter { it.isLetterOrDigit() }.uppercase(),
                    "TimeStampUTC" to LEGIC_TIME.format(Instant.parse(key.string("created")))
                ))
            }
        }
        send(request, obj("files" to files))
    }

    // --- check-in and check-out tasks --------------------------------------------------------

    /**
     * A check-in succeeds for a reservation that can check in and, when its hotel asks for a card
     * (config cc_on_file) and none is on file, comes with one; a check-out for one that is checked
     * in and can check out.
     */
    private fun startTask(request: Request, reservation: JsonObject, checkIn: Boolean, card: JsonObject? = null) {
        val state = reservation.obj("attributes")?.string("state")
        val meta = reservation.obj("meta") ?: JsonObject()
        val succeeds = if (checkIn) {
            val cardAsked = affiliates.firstOrNull { it.string("id") == reservation.string("affiliate_id") }
                ?.obj("attributes")?.obj("config")?.bool("cc_on_file") == true
            val cardOnFile = reservation.obj("attributes")?.obj("meta_fields")?.bool("cc_on_file") == true
            meta.bool("can_check_in") && state in setOf("reserved", "pre_checked_in") &&
                (!cardAsked || cardOnFile || !card?.string("gateway_token").isNullOrEmpty())
        } else {
            meta.bool("can_check_out") && state == "checked_in"
        }
        val task = Task("t-" + ids.incrementAndGet(), reservation.string("id")!!, checkIn, succeeds)
        tasks[task.id] = task
        send(request, taskDocument(task, "pending"), 202)
    }

    /** Each poll moves the task on: in progress, then its outcome, which changes the reservation. */
    private fun taskStatus(id: String): JsonObject {
        val task = tasks[id] ?: throw HttpError(404, "No such task")
        task.polls++
        val status = when {
            task.polls < 2 -> "in_progress"
            task.succeeds -> "success"
            else -> "error"
        }
        if (task.polls == 2 && task.succeeds) {
            val reservation = reservations.first { it.string("id") == task.reservationId }
            reservation.obj("attributes")!!.addProperty("state", if (task.checkIn) "checked_in" else "checked_out")
            setReservationMeta(task.reservationId, "can_check_in", false)
            setReservationMeta(task.reservationId, "can_check_out", task.checkIn)
        }
        return taskDocument(task, status)
    }

    private fun taskDocument(task: Task, status: String) =
        obj("data" to obj("id" to task.id, "type" to "task", "attributes" to obj("status" to status)))

    /** The face match: a selfie that is a readable picture matches a reservation with ID data. */
    private fun selfieMatch(request: Request, reservation: JsonObject) {
        val picture = runCatching { ImageIO.read(ByteArrayInputStream(request.body)) }.getOrNull()
        val match = picture != null && reservation.obj("id_verification_data") != null
        send(request, obj("is_match" to match, "score" to if (match) 90 else 0))
    }

    // --- the hotel's services (ICS) -----------------------------------------------------------

    private fun hotelServices(request: Request, service: String) {
        when (service) {
            "WSHotel.asmx/GetHotelInformation" -> send(request, obj(
                "logo" to image(ics.obj("hotel")?.string("logo")),
                "homeImages" to JsonArray().apply { ics.obj("hotel")?.strings("homeImages")?.forEach { add(image(it)) } }
            ))
            "WSMyAccount.asmx/GetGuestUser" -> send(request, ics.obj("guest") ?: throw HttpError(404, "No guest in the room"))
            "WSMyAccount.asmx/GetMyAccountOrderHistory" -> {
                val guestId = request.json().string("guestId")
                send(request, obj("requests" to JsonArray().apply {
                    ics.array("requests").filter { it.string("guestId") == guestId }.forEach { add(it) }
                }))
            }
            "WSAdvertisingService.asmx/GetAdvertisings" -> send(request, obj("advertisings" to JsonArray().apply {
                ics.array("advertisings").forEach { ad -> add(ad.deepCopy().apply { addProperty("fullImage", image(ad.string("fullImage"))) }) }
            }))
            "WSAdvertisingService.asmx/SaveAdvertisingImpression" -> {
                adEvents.add("impression " + request.json().string("advertisingId"))
                respond(request.exchange, 204, ByteArray(0))
            }
            "WSAdvertisingService.asmx/SaveAdvertisingAccess" -> {
                adEvents.add("access " + String(request.body))
                respond(request.exchange, 204, ByteArray(0))
            }
            else -> if (service.startsWith("images/")) {
                val file = File("stubs", service).takeIf { it.isFile && !service.contains("..") } ?: throw HttpError(404, "No such picture")
                respond(request.exchange, 200, file.readBytes(), "image/png")
            } else {
                throw HttpError(404, "No such service")
            }
        }
    }

    private fun image(path: String?) = path?.takeIf { it.isNotEmpty() }?.let { "$url/ics/$it" }

    // --- HTTP and JSON helpers -----------------------------------------------------------------

    private fun send(request: Request, body: JsonElement, status: Int = 200) =
        respond(request.exchange, status, Gson().toJson(body).toByteArray())

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "application/json") {
        // Every answer, the JSON:API ones included, is labelled application/json, where the
        // JSON:API spec has servers send application/vnd.api+json.
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun errorDocument(status: Int, detail: String?) =
        Gson().toJson(obj("errors" to JsonArray().apply { add(obj("status" to status.toString(), "detail" to detail)) })).toByteArray()

    companion object {
        private val LEGIC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

        fun start(seed: JsonObject, port: Int = 0) = StandInServer(seed.deepCopy(), port)

        fun start(dataFile: File, port: Int = 0) = start(JsonParser.parseString(dataFile.readText()).asJsonObject, port)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(File(args.getOrElse(0) { "stubs/sample-data.json" }), args.getOrNull(1)?.toInt() ?: 0)
            println("Stand-in back end on ${server.url}")
        }

        private fun parseQuery(query: String): Map<String, String> = query.split("&").filter { it.isNotEmpty() }
            .associate { part -> part.substringBefore("=").decode() to part.substringAfter("=", "").decode() }

        private fun String.decode() = URLDecoder.decode(this, "UTF-8")

        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

        private fun JsonObject.array(name: String) = get(name)?.asJsonArray?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()

        private fun JsonObject.obj(name: String) = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

        private fun JsonObject.string(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString

        private fun JsonObject.bool(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean == true

        private fun JsonObject.strings(name: String) = get(name)?.asJsonArray?.map { it.asString } ?: emptyList()

        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
            pairs.forEach { (key, value) ->
                when (value) {
                    null -> add(key, null)
                    is JsonElement -> add(key, value)
                    is Boolean -> addProperty(key, value)
                    is Number -> addProperty(key, value)
                    else -> addProperty(key, value.toString())
                }
            }
        }
    }
}
