package app.prilalor.stubs

// Stand-in for outside code: the app's backend (/webservices/v1/<endpoint>) and the OpenWeather
// service (/data/2.5/weather and /data/2.5/forecast), neither of which can be reached here. One
// small HTTP server on 127.0.0.1 answers every endpoint the app calls with the forms it sends and
// the JSON it reads, doing the work for real on in-memory state seeded from stubs/seed.json:
// OTPs are random and logged (the SMS gateway's part), tokens are issued and checked, crops,
// queries, uploads, soil tests and wishlists are stored, sums are computed. Files the answers
// name are served from /files/<name>. Plain JDK (com.sun.net.httpserver) and Gson only.

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendServer(seed: File = File("stubs/seed.json")) {

    private val store = Store(seed)
    private val weather = Weather(store)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var port = 0

    val backendUrl: String
        get() = "http://127.0.0.1:$port/webservices/v1/"

    val weatherUrl: String
        get() = "http://127.0.0.1:$port/data/2.5/"

    private val filesUrl: String
        get() = "http://127.0.0.1:$port/files/"

    /**
     * Binds 127.0.0.1 on the given port (0 picks a free one) and returns the port bound.
     */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "backend-stub").apply { isDaemon = true }
        }
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
        this.port = http.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /**
     * The SMS gateway's part: the last OTP sent to this mobile number, or null if none was sent.
     */
    fun otpFor(mobile: String): String? = synchronized(lock) { store.otps[mobileOf(mobile)] }

    /**
     * The farmer registered under this mobile number, with the profile sign-up sent, or null.
     */
    internal fun farmer(mobile: String): Farmer? = synchronized(lock) { store.farmerByMobile(mobileOf(mobile)) }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    private class Reply(val code: Int, val type: String, val bytes: ByteArray)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val request = ParsedRequest.read(exchange)
            synchronized(lock) { route(request) }
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, obj("status" to false, "message" to "Server error: ${e.message}"), "en")
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        val head = exchange.requestMethod.equals("HEAD", true)
        exchange.sendResponseHeaders(reply.code, if (head || reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (!head) exchange.responseBody.use { it.write(reply.bytes) }
        exchange.close()
    }

    private fun route(request: ParsedRequest): Reply {
        val path = request.path
        return when {
            path.startsWith(BACKEND_PATH) -> backend(path.removePrefix(BACKEND_PATH).trimEnd('/'), request)
            path == WEATHER_PATH + "weather" -> weatherReply(weather.current(request), request)
            path == WEATHER_PATH + "forecast" -> weatherReply(weather.forecast(request), request)
            path.startsWith(FILES_PATH) -> file(URLDecoder.decode(path.removePrefix(FILES_PATH), StandardCharsets.UTF_8))
            else -> json(404, obj("status" to false, "message" to "Not found"), "en")
        }
    }

    /**
     * The real OpenWeather service accepts many lang codes. Here every value other than "hi" gets
     * the English text.
     */
    private fun weatherReply(answer: Weather.Answer, request: ParsedRequest): Reply =
        json(answer.code, answer.body, if (request.field("lang") == "hi") "hi" else "en")

    /**
     * Writes the answer with every {en, hi} text reduced to the chosen language and every
     * "/files/<name>" turned into this server's URL for it.
     */
    private fun json(code: Int, body: JsonElement, lang: String): Reply =
        Reply(code, "application/json; charset=utf-8", gson.toJson(out(body, lang)).toByteArray(StandardCharsets.UTF_8))

    private fun out(element: JsonElement, lang: String): JsonElement = when {
        element is JsonObject && isLocalized(element) ->
            (element.get(lang) ?: element.get("en") ?: element.get("hi"))!!
        element is JsonObject -> JsonObject().also { copy ->
            element.entrySet().forEach { (key, value) -> copy.add(key, out(value, lang)) }
        }
        element is JsonArray -> JsonArray().also { copy -> element.forEach { copy.add(out(it, lang)) } }
        element is JsonPrimitive && element.isString && element.asString.startsWith(Store.FILES_PREFIX) ->
            JsonPrimitive(filesUrl + element.asString.removePrefix(Store.FILES_PREFIX))
        else -> element
    }

    private fun isLocalized(o: JsonObject): Boolean =
        o.size() > 0 && o.entrySet().all { (key, value) -> (key == "en" || key == "hi") && value.isJsonPrimitive }

    /** One seed value as text in the chosen language. */
    private fun text(element: JsonElement?, lang: String): String {
        if (element == null || element.isJsonNull) return ""
        val value = out(element, lang)
        return if (value.isJsonPrimitive) value.asString else value.toString()
    }

    /**
     * Uploads are served with their stored bytes; files the seed names are served as
     * placeholders by their extension.
     */
    private fun file(name: String): Reply {
        store.uploads[name]?.let { upload ->
            val type = if (upload.contentType.contains('*')) typeOf(name) else upload.contentType
            return Reply(200, type, upload.bytes)
        }
        if (name !in store.seededFiles) return json(404, obj("status" to false, "message" to "File not found"), "en")
        return when (name.substringAfterLast('.', "").lowercase()) {
            "png", "jpg", "jpeg", "gif", "webp" -> Reply(200, "image/png", PNG)
            "mp4" -> Reply(200, "video/mp4", byteArrayOf(0, 0, 0, 0x18) + "ftypmp42".toByteArray())
            "aac" -> Reply(200, "audio/aac", byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x80.toByte(), 0x01, 0x1F, 0xFC.toByte()))
            "pdf" -> Reply(200, "application/pdf", "%PDF-1.4\n%%EOF\n".toByteArray())
            else -> Reply(200, "application/octet-stream", name.toByteArray())
        }
    }

    /** The type served for an upload whose declared type has a wildcard subtype. */
    private fun typeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        "aac" -> "audio/aac"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    // ---------------------------------------------------------------------------------------
    // Backend endpoints

    private fun backend(name: String, request: ParsedRequest): Reply {
        val lang = if (request.header("X-localization")?.trim() == "hi") "hi" else "en"
        when (name) {
            "verifyVendor" -> return json(200, verifyVendor(request, lang), lang)
            "getVendorSettings" -> return json(200, vendorAnswer(request.field("vendor_id"), lang), lang)
            "requestOtp" -> return json(200, requestOtp(request, lang), lang)
            "login" -> return json(200, login(request, lang), lang)
            "register" -> return json(200, register(request, lang), lang)
        }
        if (name !in AUTHORIZED) {
            return json(404, obj("status" to false, "message" to "Unknown endpoint: $name"), lang)
        }
        val me = authorized(request)
            ?: return json(401, obj("status" to false, "message" to "Unauthenticated."), lang)
        val answer = when (name) {
            "getVendor" -> getVendor(request, me, lang)
            "getWhatsNew" -> whatsNew(me.vendorId.toString(), lang)
            "getAdvertisements" -> ok(msg(lang, "Advertisements", "विज्ञापन"), "result" to store.advertisements)
            "getCrops" -> ok(msg(lang, "Crops", "फसलें"), "result" to store.crops.map { cropChoice(it, me) })
            "setUserCrops" -> setUserCrops(request, me, lang)
            "getUserCrops" -> getUserCrops(request, me, lang)
            "getCropCategories", "getCategories" -> ok(msg(lang, "Crop categories", "फसल श्रेणियाँ"),
                "result" to store.cropCategories.map { obj("id" to it.get("id"), "title" to it.get("title"), "item_image" to it.get("item_image")) })
            "getCropsList" -> getCropsList(request, me, lang)
            "getCropsMandiRates" -> getCropsMandiRates(request, lang)
            "getCropVarieties" -> ok(msg(lang, "Varieties", "किस्में"), "result" to store.varieties
                .filter { it.get("crop_id").asString == request.field("crop_id") }
                .map { obj("id" to it.get("id"), "title" to it.get("title")) })
            "getQualities" -> ok(msg(lang, "Qualities", "गुणवत्ता"),
                "result" to store.qualities.map { obj("id" to it.get("id"), "title" to it.get("title")) })
            "getPlantationChart" -> {
                // The app reads the first chart and economics row of every 200 answer, so a crop
                // without them is answered as not found.
                if (request.field("crop_id").toIntOrNull()?.let { store.cropInfo[it] } == null) {
                    return json(404, fail(msg(lang, "No information for this crop yet",
                        "इस फसल की जानकारी अभी उपलब्ध नहीं है")), lang)
                }
                cropInfo(request, lang) { info ->
                    obj("crop_economics" to info!!.get("crop_economics"), "plantation_chart" to info.get("plantation_chart"))
                }
            }
            "getKits" -> cropInfo(request, lang) { info ->
                if (info == null) obj("diseases" to JsonArray(), "kits" to JsonArray())
                else obj("diseases" to info.get("diseases"), "kits" to info.get("kits"))
            }
            "getCrop" -> cropInfo(request, lang) { info -> info?.get("detail") }
            "getSymptoms" -> cropInfo(request, lang) { info -> info?.get("symptoms") ?: JsonArray() }
            "requestExpertAdvice" -> requestExpertAdvice(request, me, lang)
            "getExpertAdvices" -> getExpertAdvices(request, me, lang)
            "getExpertAdvice" -> getExpertAdvice(request, me, lang)
            "getSoils" -> ok(msg(lang, "Soil types", "मिट्टी के प्रकार"),
                "result" to store.soils.map { obj("id" to it.get("id"), "title" to it.get("title")) })
            "requestSoilTesting" -> requestSoilTesting(request, me, lang)
            "getPayments" -> getPayments(request, me, lang)
            "getNewsNotification" -> notifications("news", lang)
            "getTraningsNotification" -> notifications("trainings", lang)
            "getWeatherNotification" -> notifications("weather", lang)
            "getAllNotification" -> getAllNotification(request, me, lang)
            "getWhatsNewVendor" -> whatsNew(request.field("vendor_id").ifEmpty { me.vendorId.toString() }, lang)
            "getProductCategories" -> getProductCategories(request, me, lang)
            "getProductSubCategories" -> getProductSubCategories(request, me, lang)
            "getProducts" -> getProducts(request, me, lang)
            "addWishlist" -> addWishlist(request, me, lang)
            else -> getWishlistProducts(me, lang)
        }
        return json(200, answer, lang)
    }

    /**
     * The farmer whose token follows "Bearer " in the Authorization header, or null.
     */
    private fun authorized(request: ParsedRequest): Farmer? {
        val header = request.header("Authorization")?.trim() ?: return null
        val token = if (header.startsWith("Bearer ", true)) header.substring(7).trim() else header
        return store.tokens[token]?.let { store.farmer(it) }
    }

    // Vendor ---------------------------------------------------------------------------------

    private fun verifyVendor(request: ParsedRequest, lang: String): JsonObject {
        val code = request.field("code")
        if (code.isEmpty()) return fail(msg(lang, "Please enter the vendor code", "कृपया विक्रेता कोड डालें"))
        val vendor = store.vendors.firstOrNull { it.get("code").asString.equals(code, true) }
            ?: return fail(msg(lang, "Invalid vendor code", "अमान्य विक्रेता कोड"))
        return ok(msg(lang, "Vendor verified", "विक्रेता सत्यापित"), "vendor" to vendorJson(vendor))
    }

    private fun getVendor(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val answer = vendorAnswer(request.field("vendor_id"), lang)
        if (answer.get("status").asBoolean) {
            me.vendorId = request.field("vendor_id").toInt()
            if (request.field("device_token").isNotEmpty()) me.deviceToken = request.field("device_token")
        }
        return answer
    }

    private fun vendorAnswer(vendorId: String, lang: String): JsonObject {
        val vendor = store.vendor(vendorId) ?: return fail(msg(lang, "Vendor not found", "विक्रेता नहीं मिला"))
        return ok(msg(lang, "Vendor details", "विक्रेता विवरण"), "vendor" to vendorJson(vendor))
    }

    private fun vendorJson(vendor: JsonObject): JsonObject {
        val version = obj("app.prilalor" to vendor.get("app_version"))
        return obj(
            "vendor_id" to vendor.get("id"),
            "app_title" to vendor.get("app_title"),
            "app_logo" to vendor.get("app_logo"),
            "app_splash_screen" to vendor.get("app_splash_screen"),
            "app_address_image" to vendor.get("app_address_image"),
            "whats_new" to vendor.get("whats_new"),
            "settings" to obj(
                "app_version" to version,
                "debugAppVersion" to version,
                "introduction_video" to vendor.get("introduction_video"),
                "terms_and_conditions" to vendor.get("terms_and_conditions")
            )
        )
    }

    private fun vendorDetails(vendor: JsonObject): JsonObject = obj(
        "vendor_id" to vendor.get("id"),
        "name" to vendor.get("name"),
        "mobile_number" to vendor.get("mobile_number"),
        "address" to vendor.get("address"),
        "city" to vendor.get("city"),
        "zipcode" to vendor.get("zipcode"),
        "app_logo" to vendor.get("app_logo")
    )

    private fun whatsNew(vendorId: String, lang: String): JsonObject {
        val vendor = store.vendor(vendorId) ?: return fail(msg(lang, "Vendor not found", "विक्रेता नहीं मिला"))
        return ok(msg(lang, "What's new", "नया क्या है"),
            "result" to vendor.get("whats_new"), "notification_image" to vendor.get("whats_new_image"))
    }

    // OTP, sign-up and login -----------------------------------------------------------------

    /**
     * With only mobile_number: an OTP for a registered farmer, isNon_exist for anyone else. With
     * the profile fields (name, city, …): registers the farmer (or updates the profile) and
     * sends an OTP.
     */
    private fun requestOtp(request: ParsedRequest, lang: String): JsonObject {
        val mobile = mobileOf(request.field("mobile_number"))
        if (!mobile.matches(MOBILE)) {
            return fail(msg(lang, "Please enter a valid 10 digit mobile number", "कृपया 10 अंकों का सही मोबाइल नंबर डालें"), "isNon_exist" to false)
        }
        if (request.has("name")) {
            if (request.field("name").isEmpty()) {
                return fail(msg(lang, "Please enter your name", "कृपया अपना नाम डालें"), "isNon_exist" to false)
            }
            saveProfile(request, mobile)
        } else if (store.farmerByMobile(mobile) == null) {
            return fail(msg(lang, "This mobile number is not registered. Please sign up.",
                "यह मोबाइल नंबर पंजीकृत नहीं है। कृपया पंजीकरण करें।"), "isNon_exist" to true)
        }
        sendOtp(mobile)
        return ok(msg(lang, "OTP sent to $mobile", "$mobile पर ओटीपी भेजा गया"), "isNon_exist" to false)
    }

    private fun login(request: ParsedRequest, lang: String): JsonObject {
        val mobile = mobileOf(request.field("mobile_number"))
        val farmer = store.farmerByMobile(mobile)
            ?: return fail(msg(lang, "This mobile number is not registered. Please sign up.",
                "यह मोबाइल नंबर पंजीकृत नहीं है। कृपया पंजीकरण करें।"))
        checkOtp(mobile, request.field("otp"), lang)?.let { return fail(it) }
        if (request.field("device_token").isNotEmpty()) farmer.deviceToken = request.field("device_token")
        return loggedIn(farmer, msg(lang, "Login successful", "लॉगिन सफल"))
    }

    /**
     * Sign-up in one step: the OTP sent to the number by requestOtp plus the profile fields.
     */
    private fun register(request: ParsedRequest, lang: String): JsonObject {
        val mobile = mobileOf(request.field("mobile_number"))
        if (!mobile.matches(MOBILE)) {
            return fail(msg(lang, "Please enter a valid 10 digit mobile number", "कृपया 10 अंकों का सही मोबाइल नंबर डालें"))
        }
        if (request.field("name").isEmpty()) return fail(msg(lang, "Please enter your name", "कृपया अपना नाम डालें"))
        checkOtp(mobile, request.field("otp"), lang)?.let { return fail(it) }
        return loggedIn(saveProfile(request, mobile), msg(lang, "Registration successful", "पंजीकरण सफल"))
    }

    /** The failure message, or null when the OTP is the last one sent to the number. */
    private fun checkOtp(mobile: String, otp: String, lang: String): String? = when {
        otp.isEmpty() -> msg(lang, "Please enter the OTP", "कृपया ओटीपी डालें")
        store.otps[mobile] != otp -> msg(lang, "Invalid OTP", "अमान्य ओटीपी")
        else -> null
    }

    private fun saveProfile(request: ParsedRequest, mobile: String): Farmer {
        val farmer = store.farmerByMobile(mobile)
            ?: Farmer((store.farmers.maxOfOrNull { it.id } ?: 0) + 1, request.field("name"), mobile,
                store.vendors.first().get("id").asInt).also { store.farmers.add(it) }
        farmer.name = request.field("name")
        farmer.city = request.field("city")
        farmer.address = request.field("address")
        farmer.country = request.field("country")
        farmer.zipcode = request.field("zipcode")
        farmer.latitude = request.field("latitude")
        farmer.longitude = request.field("longitude")
        farmer.locality = request.field("locality")
        if (request.field("device_token").isNotEmpty()) farmer.deviceToken = request.field("device_token")
        return farmer
    }

    private fun sendOtp(mobile: String) {
        val otp = String.format("%04d", random.nextInt(10000))
        store.otps[mobile] = otp
        println("[sms] to $mobile: Your code is: $otp")
    }

    private fun loggedIn(farmer: Farmer, message: String): JsonObject {
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        store.tokens[token] = farmer.id
        return ok(message, "access_token" to token,
            "user" to obj("id" to farmer.id, "name" to farmer.name, "mobile_number" to farmer.mobileNumber))
    }

    /** The number as stored: digits only, without a leading +91 / 91 / 0 in front of 10 digits. */
    private fun mobileOf(text: String): String {
        val digits = text.filter { it.isDigit() }
        return if (digits.length > 10) digits.takeLast(10) else digits
    }

    // Crops and mandi rates ------------------------------------------------------------------

    private fun cropChoice(crop: JsonObject, me: Farmer): JsonObject {
        val mine = crop.get("id").asInt in me.crops
        return obj(
            "id" to crop.get("id"), "crop" to crop.get("crop"), "image" to crop.get("image"),
            "bg_color" to crop.get("bg_color"), "selected" to mine, "selectedCrop" to if (mine) 1 else 0
        )
    }

    private fun setUserCrops(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val sent = request.values("crop_id[]") + request.values("crop_id")
        val ids = sent.filter { it.isNotEmpty() }.map { it.toIntOrNull() }
        if (ids.isEmpty()) return fail(msg(lang, "Please select at least one crop", "कृपया कम से कम एक फसल चुनें"))
        if (ids.any { it == null || store.crop(it) == null }) return fail(msg(lang, "Unknown crop", "अज्ञात फसल"))
        me.crops.clear()
        me.crops.addAll(ids.filterNotNull().distinct())
        return ok(msg(lang, "Your crops have been saved", "आपकी फसलें सहेज ली गई हैं"),
            "result" to me.crops.mapNotNull { store.crop(it) }.map { cropChoice(it, me) })
    }

    /**
     * The farmer's crops (every crop when all_crops=1), filtered by category_id and crop_id when
     * sent, cut to limit when it is a number; each with its latest mandi rate.
     */
    private fun getUserCrops(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        var list = if (request.field("all_crops") == "1") store.crops else me.crops.mapNotNull { store.crop(it) }
        val categoryId = request.field("category_id")
        val cropId = request.field("crop_id")
        if (categoryId.isNotEmpty()) list = list.filter { it.get("category_id").asString == categoryId }
        if (cropId.isNotEmpty()) list = list.filter { it.get("id").asString == cropId }
        request.field("limit").toIntOrNull()?.let { limit -> if (limit >= 0) list = list.take(limit) }
        val result = list.map { crop ->
            val id = crop.get("id").asInt
            obj(
                "id" to id, "crop" to crop.get("crop"), "image" to crop.get("image"),
                "bg_color" to crop.get("bg_color"), "selected" to if (id in me.crops) "1" else "0",
                "mandi_rate" to latestRate(id)
            )
        }
        return ok(if (result.isEmpty()) msg(lang, "No crops found", "कोई फसल नहीं मिली") else msg(lang, "Your crops", "आपकी फसलें"),
            "result" to result)
    }

    /**
     * The crop's rate on its latest date: the lowest min_price and highest max_price quoted
     * across the mandis that day, the date as yyyy/MM/dd. Null when the crop has no rates.
     */
    private fun latestRate(cropId: Int): JsonObject? {
        val rows = store.mandiRates.filter { it.get("crop_id").asInt == cropId }
        val latest = rows.maxOfOrNull { it.get("date").asString } ?: return null
        val day = rows.filter { it.get("date").asString == latest }
        return obj(
            "max_price" to day.maxOf { it.get("max_price").asInt },
            "min_price" to day.minOf { it.get("min_price").asInt },
            "date" to LocalDate.parse(latest).format(SLASH_DATE)
        )
    }

    private fun getCropsList(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val categoryId = request.field("category_id")
        val list = store.crops.filter { categoryId.isEmpty() || it.get("category_id").asString == categoryId }
        val result = list.map {
            obj("id" to it.get("id"), "crop" to it.get("crop"), "image" to it.get("image"), "bg_color" to it.get("bg_color"),
                "selected" to if (it.get("id").asInt in me.crops) 1 else 0)
        }
        if (result.isEmpty()) return fail(msg(lang, "No crops in this category", "इस श्रेणी में कोई फसल नहीं"), "result" to result)
        return ok(msg(lang, "Crops", "फसलें"), "result" to result)
    }

    /**
     * Rates filtered by crop_id, date (yyyy-MM-dd), variety_id and quality_id; an empty filter
     * matches any. Newest first.
     */
    private fun getCropsMandiRates(request: ParsedRequest, lang: String): JsonObject {
        val date = request.field("date")
        if (date.isNotEmpty()) {
            try {
                LocalDate.parse(date)
            } catch (e: DateTimeParseException) {
                return fail(msg(lang, "The date must be yyyy-MM-dd", "तारीख yyyy-MM-dd रूप में होनी चाहिए"), "result" to JsonArray())
            }
        }
        val filters = listOf("crop_id" to request.field("crop_id"), "date" to date,
            "variety_id" to request.field("variety_id"), "quality_id" to request.field("quality_id"))
        val rows = store.mandiRates
            .filter { row -> filters.all { (key, value) -> value.isEmpty() || row.get(key).asString == value } }
            .sortedWith(compareByDescending<JsonObject> { it.get("date").asString }.thenBy { it.get("id").asInt })
        val result = rows.map { row ->
            val variety = store.varieties.firstOrNull { it.get("id").asString == row.get("variety_id").asString }
            val quality = store.qualities.firstOrNull { it.get("id").asString == row.get("quality_id").asString }
            obj(
                "id" to row.get("id"), "crop_id" to row.get("crop_id"), "mandi_name" to row.get("mandi_name"),
                "min_price" to row.get("min_price"), "max_price" to row.get("max_price"),
                "variety_id" to row.get("variety_id"), "variety_title" to variety?.get("title"),
                "quality_id" to row.get("quality_id"), "quality_title" to quality?.get("title"),
                "remark" to row.get("remark"), "date" to row.get("date")
            )
        }
        return ok(if (result.isEmpty()) msg(lang, "No mandi rates found", "कोई मंडी भाव नहीं मिला") else msg(lang, "Mandi rates", "मंडी भाव"),
            "result" to result)
    }

    /**
     * The crop-knowledge endpoints: status false (with the empty shape) for a crop the seed has
     * nothing on.
     */
    private fun cropInfo(request: ParsedRequest, lang: String, result: (JsonObject?) -> JsonElement?): JsonObject {
        val cropId = request.field("crop_id").toIntOrNull()
        val info = cropId?.let { store.cropInfo[it] }
        if (cropId == null || store.crop(cropId) == null) {
            return fail(msg(lang, "Unknown crop", "अज्ञात फसल"), "result" to result(null))
        }
        if (info == null) {
            return fail(msg(lang, "No information for this crop yet", "इस फसल की जानकारी अभी उपलब्ध नहीं है"), "result" to result(null))
        }
        return ok(msg(lang, "Crop information", "फसल की जानकारी"), "result" to result(info))
    }

    // Expert advice and soil testing ---------------------------------------------------------

    private fun requestExpertAdvice(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val cropId = request.field("crop_id").toIntOrNull()
        if (cropId == null || store.crop(cropId) == null) return fail(msg(lang, "Please select a crop", "कृपया फसल चुनें"))
        if (request.field("description").isEmpty()) {
            return fail(msg(lang, "Please describe the problem", "कृपया समस्या का विवरण लिखें"))
        }
        val id = (store.queries.maxOfOrNull { it.id } ?: 0) + 1
        val query = Query(id, me.id, request.field("vendor_id"), cropId, request.field("description"), now())
        query.areaUnit = request.field("area_unit")
        query.farmArea = request.field("farm_area")
        query.noDefectivePlants = request.field("no_defective_plants")
        query.irrigationType = request.field("irrigation_type")
        query.cropVariety = request.field("crop_varity")
        query.soilId = request.field("soil_id")
        for ((part, upload) in request.files.entries.sortedBy { indexOf(it.key) }) {
            val target = when {
                part.startsWith("userfile") -> query.images
                part.startsWith("useraudio") -> query.audios
                part.startsWith("uservideo") -> query.videos
                else -> null
            } ?: continue
            target.add(saveUpload("query${id}_${part.filter { it.isLetterOrDigit() }}", upload))
        }
        store.queries.add(query)
        return ok(msg(lang, "Your question has been sent to our experts", "आपका प्रश्न विशेषज्ञों को भेज दिया गया है"),
            "query_id" to id)
    }

    /** The farmer's queries, oldest first; only those for vendor_id when it is sent. */
    private fun getExpertAdvices(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val vendorId = request.field("vendor_id")
        val result = store.queries
            .filter { it.farmerId == me.id && (vendorId.isEmpty() || it.vendorId == vendorId) }
            .sortedBy { it.id }
            .map { obj("id" to it.id, "description" to it.description, "created_at" to it.createdAt, "crop" to cropBrief(it.cropId)) }
        return ok(if (result.isEmpty()) msg(lang, "No questions yet", "अभी कोई प्रश्न नहीं") else msg(lang, "Your questions", "आपके प्रश्न"),
            "result" to result)
    }

    private fun getExpertAdvice(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val query = store.queries.firstOrNull { it.id.toString() == request.field("query_id") && it.farmerId == me.id }
            ?: return fail(msg(lang, "Question not found", "प्रश्न नहीं मिला"), "result" to null)
        return ok(msg(lang, "Question details", "प्रश्न का विवरण"), "result" to obj(
            "id" to query.id,
            "crop" to cropBrief(query.cropId),
            "description" to query.description,
            "area_unit" to query.areaUnit,
            "farm_area" to query.farmArea,
            "no_defective_plants" to query.noDefectivePlants,
            "irrigation_type" to query.irrigationType,
            "crop_varity" to query.cropVariety,
            "soil_id" to query.soilId,
            "created_at" to query.createdAt,
            "images" to query.images,
            "videos" to query.videos,
            "audios" to query.audios,
            "replies" to query.replies
        ))
    }

    private fun cropBrief(cropId: Int): JsonObject {
        val crop = store.crop(cropId)
        return obj("id" to cropId, "title" to crop?.get("crop"), "image" to crop?.get("image"))
    }

    private fun requestSoilTesting(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val name = request.field("name")
        val mobile = request.field("mobile_number")
        val upload = request.files["userfile"]
        when {
            name.isEmpty() -> return fail(msg(lang, "Please enter your name", "कृपया अपना नाम डालें"))
            mobile.isEmpty() -> return fail(msg(lang, "Please enter your mobile number", "कृपया मोबाइल नंबर डालें"))
            upload == null || upload.bytes.isEmpty() -> return fail(msg(lang, "Please attach a file", "कृपया फाइल जोड़ें"))
        }
        val id = (store.soilTests.maxOfOrNull { it.id } ?: 0) + 1
        store.soilTests.add(SoilTest(id, me.id, name, mobile, saveUpload("soiltest$id", upload!!), now()))
        return ok(msg(lang, "Your soil test request has been received", "आपका मिट्टी परीक्षण अनुरोध प्राप्त हो गया है"),
            "request_id" to id)
    }

    /** Keeps the bytes and returns the "/files/<name>" they are served under. */
    private fun saveUpload(prefix: String, upload: Upload): String {
        val name = prefix + "_" + upload.fileName.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        store.uploads[name] = upload
        return Store.FILES_PREFIX + name
    }

    /** The number inside a part name such as userfile[2]; parts without one sort first. */
    private fun indexOf(part: String): Int = Regex("\\[(\\d+)]").find(part)?.groupValues?.get(1)?.toInt() ?: -1

    // Payments -------------------------------------------------------------------------------

    /**
     * The farmer's ledger (for vendor_id when sent), oldest first. Each row's remaining amount
     * and the totals are computed: payable = purchase − discount − paid + extra.
     */
    private fun getPayments(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val vendorId = request.field("vendor_id")
        val rows = store.payments
            .filter { it.get("farmer_id").asInt == me.id && (vendorId.isEmpty() || it.get("vendor_id").asString == vendorId) }
            .sortedWith(compareBy<JsonObject> { it.get("date").asString }.thenBy { it.get("id").asInt })
        var purchase = BigDecimal.ZERO
        var discount = BigDecimal.ZERO
        var paid = BigDecimal.ZERO
        var extra = BigDecimal.ZERO
        val payments = rows.map { row ->
            val p = row.get("purchase_amount").asBigDecimal
            val d = row.get("discount_amount").asBigDecimal
            val pd = row.get("paid_amount").asBigDecimal
            val e = row.get("extra_amount").asBigDecimal
            purchase += p
            discount += d
            paid += pd
            extra += e
            obj(
                "id" to row.get("id"),
                "vendor" to store.vendor(row.get("vendor_id").asString)?.get("name"),
                "date" to row.get("date"),
                "created_at" to row.get("created_at"),
                "purchase_amount" to money(p),
                "discount_amount" to money(d),
                "paid_amount" to money(pd),
                "extra_amount" to money(e),
                "remaining_amount" to money(p - d - pd + e),
                "remark" to row.get("remark"),
                "bill" to row.get("bill")
            )
        }
        return ok(if (payments.isEmpty()) msg(lang, "No transactions yet", "अभी कोई लेन-देन नहीं") else msg(lang, "Transactions", "लेन-देन"),
            "result" to obj(
                "payments" to payments,
                "total_amounts" to obj(
                    "purchase_amount" to number(purchase),
                    "discount_amount" to number(discount),
                    "paid_amount" to number(paid),
                    "extra_amount" to number(extra),
                    "payable_amount" to number(purchase - discount - paid + extra)
                )
            ))
    }

    private fun money(value: BigDecimal): String = number(value).toPlainString()

    private fun number(value: BigDecimal): BigDecimal {
        val plain = value.stripTrailingZeros()
        return if (plain.scale() < 0) plain.setScale(0) else plain
    }

    // Notifications --------------------------------------------------------------------------

    private fun notifications(list: String, lang: String): JsonObject {
        val result = store.notifications[list].orEmpty()
            .map { obj("id" to it.get("id"), "image" to it.get("image"), "title" to it.get("title"),
                "content" to it.get("content"), "created_at" to it.get("created_at")) }
        return ok(if (result.isEmpty()) msg(lang, "No notifications", "कोई सूचना नहीं") else msg(lang, "Notifications", "सूचनाएँ"),
            "result" to result)
    }

    /** The three lists, each rendered as one HTML page for the tabbed WebView screen. */
    private fun getAllNotification(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val vendorId = request.field("vendor_id").ifEmpty { me.vendorId.toString() }
        store.vendor(vendorId) ?: return fail(msg(lang, "Vendor not found", "विक्रेता नहीं मिला"))
        fun page(list: String): String = store.notifications[list].orEmpty().joinToString("<hr/>") {
            "<h3>" + text(it.get("title"), lang) + "</h3><p><small>" + text(it.get("created_at"), lang) +
                "</small></p>" + text(it.get("content"), lang)
        }
        return ok(msg(lang, "Notifications", "सूचनाएँ"),
            "notification_news_and_schemes" to page("news"),
            "notification_tranings" to page("trainings"),
            "notification_weather" to page("weather"))
    }

    // Product catalogue and wishlist ---------------------------------------------------------

    private fun vendorFor(request: ParsedRequest, me: Farmer): JsonObject? =
        store.vendor(request.field("vendor_id").ifEmpty { me.vendorId.toString() })

    private fun getProductCategories(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val vendor = vendorFor(request, me) ?: return fail(msg(lang, "Vendor not found", "विक्रेता नहीं मिला"))
        val result = store.productCategories.filter { it.get("vendor_id").asString == vendor.get("id").asString }
            .map { obj("id" to it.get("id"), "title" to it.get("title"), "image" to it.get("image")) }
        val answer = if (result.isEmpty()) fail(msg(lang, "No categories found", "कोई श्रेणी नहीं मिली"))
        else ok(msg(lang, "Product categories", "उत्पाद श्रेणियाँ"))
        answer.add("result", toJson(result))
        answer.add("vendor_details", vendorDetails(vendor))
        return answer
    }

    private fun getProductSubCategories(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val vendor = vendorFor(request, me) ?: return fail(msg(lang, "Vendor not found", "विक्रेता नहीं मिला"))
        val result = store.productSubCategories.filter { it.get("category_id").asString == request.field("category_id") }
            .map { obj("id" to it.get("id"), "title" to it.get("title"), "image" to it.get("image")) }
        val answer = if (result.isEmpty()) fail(msg(lang, "No sub-categories found", "कोई उप-श्रेणी नहीं मिली"))
        else ok(msg(lang, "Product sub-categories", "उत्पाद उप-श्रेणियाँ"))
        answer.add("result", toJson(result))
        answer.add("vendor_details", vendorDetails(vendor))
        return answer
    }

    /** The vendor's products; category_id and sub_category_id of "0" or "" match all. */
    private fun getProducts(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val vendor = vendorFor(request, me) ?: return fail(msg(lang, "Vendor not found", "विक्रेता नहीं मिला"))
        val categoryId = request.field("category_id")
        val subCategoryId = request.field("sub_category_id")
        val result = store.products
            .filter { it.get("vendor_id").asString == vendor.get("id").asString }
            .filter { categoryId.isEmpty() || categoryId == "0" || it.get("category_id").asString == categoryId }
            .filter { subCategoryId.isEmpty() || subCategoryId == "0" || it.get("sub_category_id").asString == subCategoryId }
            .map { productJson(it, me) }
        val answer = if (result.isEmpty()) fail(msg(lang, "No products found", "कोई उत्पाद नहीं मिला"))
        else ok(msg(lang, "Products", "उत्पाद"))
        answer.add("result", toJson(result))
        answer.add("vendor_details", vendorDetails(vendor))
        return answer
    }

    private fun productJson(product: JsonObject, me: Farmer): JsonObject {
        val category = store.productCategories.firstOrNull { it.get("id").asString == product.get("category_id").asString }
        val sub = store.productSubCategories.firstOrNull { it.get("id").asString == product.get("sub_category_id").asString }
        return obj(
            "id" to product.get("id"),
            "title" to product.get("title"),
            "category_id" to product.get("category_id"),
            "category_name" to (category?.get("title") ?: ""),
            "sub_category_id" to product.get("sub_category_id"),
            "sub_category_name" to (sub?.get("title") ?: ""),
            "amount" to money(product.get("amount").asBigDecimal),
            "short_detail" to product.get("short_detail"),
            "full_detail" to product.get("full_detail"),
            "product_image" to product.get("product_image"),
            "is_wishlist" to if (product.get("id").asInt in me.wishlist) "1" else "0"
        )
    }

    private fun addWishlist(request: ParsedRequest, me: Farmer, lang: String): JsonObject {
        val productId = request.field("product_id").toIntOrNull()
        if (productId == null || store.products.none { it.get("id").asInt == productId }) {
            return fail(msg(lang, "Product not found", "उत्पाद नहीं मिला"))
        }
        return when (request.field("action")) {
            "1" -> {
                me.wishlist.add(productId)
                ok(msg(lang, "Added to your wishlist", "आपकी पसंद सूची में जोड़ा गया"), "is_wishlist" to "1")
            }
            "0" -> {
                me.wishlist.remove(productId)
                ok(msg(lang, "Removed from your wishlist", "आपकी पसंद सूची से हटाया गया"), "is_wishlist" to "0")
            }
            else -> fail(msg(lang, "Invalid action", "अमान्य क्रिया"))
        }
    }

    private fun getWishlistProducts(me: Farmer, lang: String): JsonObject {
        val result = me.wishlist.mapNotNull { id -> store.products.firstOrNull { it.get("id").asInt == id } }
            .map { productJson(it, me) }
        val answer = if (result.isEmpty()) fail(msg(lang, "Your wishlist is empty", "आपकी पसंद सूची खाली है"))
        else ok(msg(lang, "Your wishlist", "आपकी पसंद सूची"))
        answer.add("result", toJson(result))
        store.vendor(me.vendorId.toString())?.let { answer.add("vendor_details", vendorDetails(it)) }
        return answer
    }

    // ---------------------------------------------------------------------------------------
    // JSON helpers

    private fun msg(lang: String, en: String, hi: String): String = if (lang == "hi") hi else en

    private fun ok(message: String, vararg fields: Pair<String, Any?>): JsonObject =
        obj("status" to true, "message" to message, *fields)

    private fun fail(message: String, vararg fields: Pair<String, Any?>): JsonObject =
        obj("status" to false, "message" to message, *fields)

    private fun obj(vararg fields: Pair<String, Any?>): JsonObject {
        val o = JsonObject()
        for ((key, value) in fields) o.add(key, toJson(value))
        return o
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Iterable<*> -> JsonArray().also { array -> value.forEach { array.add(toJson(it)) } }
        else -> JsonPrimitive(value.toString())
    }

    private fun now(): String = LocalDateTime.now(ZONE).format(TIMESTAMP)

    companion object {
        private const val BACKEND_PATH = "/webservices/v1/"
        private const val WEATHER_PATH = "/data/2.5/"
        private const val FILES_PATH = "/files/"
        private val MOBILE = Regex("\\d{10}")
        private val ZONE = ZoneId.of("Asia/Kolkata")
        private val TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val SLASH_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd")

        /** Every endpoint that needs "Bearer <token>" of a logged-in farmer. */
        private val AUTHORIZED = setOf(
            "getVendor", "getWhatsNew", "getAdvertisements", "getCrops", "setUserCrops", "getUserCrops",
            "getCropCategories", "getCategories", "getCropsList", "getCropsMandiRates", "getCropVarieties",
            "getQualities", "getPlantationChart", "getKits", "getCrop", "getSymptoms", "requestExpertAdvice",
            "getExpertAdvices", "getExpertAdvice", "getSoils", "requestSoilTesting", "getPayments",
            "getNewsNotification", "getTraningsNotification", "getWeatherNotification", "getAllNotification",
            "getWhatsNewVendor", "getProductCategories", "getProductSubCategories", "getProducts",
            "addWishlist", "getWishlistProducts"
        )

        /** A valid 1×1 PNG, served for every seeded image. */
        private val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
    }
}

/**
 * Runs the server on its own: args[0] is the port (default 8080), the seed is stubs/seed.json
 * under the working directory. Prints both base URLs and blocks until the process is stopped.
 */
fun main(args: Array<String>) {
    val server = BackendServer()
    val port = server.start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println("Backend: ${server.backendUrl}")
    println("Weather: ${server.weatherUrl}")
    println("Listening on 127.0.0.1:$port; OTPs are printed here as they are sent.")
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        server.stop()
        stopped.countDown()
    })
    stopped.await()
}
