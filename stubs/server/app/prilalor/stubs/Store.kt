/*
 * Reads the seed JSON once when constructed and keeps it all in memory: each reference list comes
 * from the seed array under its key (empty when that key holds no array), while farmers and expert
 * queries are copied into mutable Farmer and Query objects, with absent or null text fields stored
 * as "". Construction then walks the whole seed and records, in seededFiles, every string that
 * starts with "/files/", with that prefix removed. Lookups by id or mobile number scan their list
 * and return the first match.
 */
package app.prilalor.stubs

// Part of the stand-in for the app's backend and weather service (see BackendServer.kt): the
// in-memory state, loaded from stubs/seed.json and changed by the requests.

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.charset.StandardCharsets

internal class Farmer(
    val id: Int,
    var name: String,
    val mobileNumber: String,
    var vendorId: Int
) {
    var city = ""
    var address = ""
    var country = ""
    var zipcode = ""
    var latitude = ""
    var longitude = ""
    var locality = ""
    var deviceToken = ""
    val crops = ArrayList<Int>()
    val wishlist = LinkedHashSet<Int>()
}

internal class Query(
    val id: Int,
    val farmerId: Int,
    val vendorId: String,
    val cropId: Int,
    val description: String,
    val createdAt: String
) {
    var areaUnit = ""
    var farmArea = ""
    var noDefectivePlants = ""
    var irrigationType = ""
    var cropVariety = ""
    var soilId = ""

    // File references as "/files/<name>"; the answer turns them into URLs.
    val images = ArrayList<String>()
    val videos = ArrayList<String>()
    val audios = ArrayList<String>()

    // Seeded expert replies: {reply, created_at, replied_by{name}}.
    val replies = ArrayList<JsonObject>()
}

internal class SoilTest(
    val id: Int,
    val farmerId: Int,
    val name: String,
    val mobileNumber: String,
    val file: String,
    val createdAt: String
)

internal class Store(seedFile: File) {

    private val seed: JsonObject =
        JsonParser.parseString(seedFile.readText(StandardCharsets.UTF_8)).asJsonObject

    val vendors = objects("vendors")
    val cropCategories = objects("crop_categories")
    val crops = objects("crops")
    val varieties = objects("varieties")
    val qualities = objects("qualities")
    val mandiRates = objects("mandi_rates")
    val soils = objects("soils")
    val advertisements = objects("advertisements")
    val productCategories = objects("product_categories")
    val productSubCategories = objects("product_sub_categories")
    val products = objects("products")
    val payments = objects("payments")
    val cities = objects("weather")

    /** Condition name → {id, main, description{en, hi}, icon without its d/n suffix}. */
    val weatherConditions: JsonObject = seed.getAsJsonObject("weather_conditions")

    /** Per crop id: plantation_chart, crop_economics, kits, diseases, detail, symptoms. */
    val cropInfo: Map<Int, JsonObject> = objects("crop_info").associateBy { it.get("crop_id").asInt }

    /** The three notification lists under their endpoint's key: news, trainings, weather. */
    val notifications: Map<String, List<JsonObject>> =
        seed.getAsJsonObject("notifications").entrySet().associate { (key, list) ->
            key to list.asJsonArray.map { it.asJsonObject }
        }

    val farmers = ArrayList<Farmer>()
    val queries = ArrayList<Query>()
    val soilTests = ArrayList<SoilTest>()

    /** mobile number → the last OTP sent to it. */
    val otps = HashMap<String, String>()

    /** access token → farmer id. */
    val tokens = HashMap<String, Int>()

    /** Uploaded files by the name they are served under. */
    val uploads = HashMap<String, Upload>()

    /** Every "/files/<name>" the seed names; these are served as placeholders. */
    val seededFiles = HashSet<String>()

    init {
        for (element in seed.getAsJsonArray("farmers")) {
            val f = element.asJsonObject
            val farmer = Farmer(f.get("id").asInt, f.get("name").asString, f.get("mobile_number").asString, f.get("vendor_id").asInt)
            farmer.city = text(f, "city")
            farmer.address = text(f, "address")
            farmer.country = text(f, "country")
            farmer.zipcode = text(f, "zipcode")
            farmer.latitude = text(f, "latitude")
            farmer.longitude = text(f, "longitude")
            farmer.locality = text(f, "locality")
            f.getAsJsonArray("crops")?.forEach { farmer.crops.add(it.asInt) }
            f.getAsJsonArray("wishlist")?.forEach { farmer.wishlist.add(it.asInt) }
            farmers.add(farmer)
        }
        for (element in seed.getAsJsonArray("expert_queries")) {
            val q = element.asJsonObject
            val query = Query(
                q.get("id").asInt, q.get("farmer_id").asInt, text(q, "vendor_id"), q.get("crop_id").asInt,
                text(q, "description"), text(q, "created_at")
            )
            query.areaUnit = text(q, "area_unit")
            query.farmArea = text(q, "farm_area")
            query.noDefectivePlants = text(q, "no_defective_plants")
            query.irrigationType = text(q, "irrigation_type")
            query.cropVariety = text(q, "crop_varity")
            query.soilId = text(q, "soil_id")
            q.getAsJsonArray("images")?.forEach { query.images.add(it.asString) }
            q.getAsJsonArray("videos")?.forEach { query.videos.add(it.asString) }
            q.getAsJsonArray("audios")?.forEach { query.audios.add(it.asString) }
            q.getAsJsonArray("replies")?.forEach { query.replies.add(it.asJsonObject) }
            queries.add(query)
        }
        collectFiles(seed)
    }

    fun vendor(id: String): JsonObject? = vendors.firstOrNull { it.get("id").asString == id.trim() }

    fun crop(id: Int): JsonObject? = crops.firstOrNull { it.get("id").asInt == id }

    fun farmerByMobile(mobile: String): Farmer? = farmers.firstOrNull { it.mobileNumber == mobile }

    fun farmer(id: Int): Farmer? = farmers.firstOrNull { it.id == id }

    private fun objects(key: String): List<JsonObject> =
        (seed.get(key) as? JsonArray)?.map { it.asJsonObject } ?: emptyList()

    private fun text(o: JsonObject, key: String): String {
        val value = o.get(key)
        return if (value == null || value.isJsonNull) "" else value.asString
    }

    private fun collectFiles(element: JsonElement) {
        when {
            element.isJsonObject -> element.asJsonObject.entrySet().forEach { collectFiles(it.value) }
            element.isJsonArray -> element.asJsonArray.forEach { collectFiles(it) }
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                val s = element.asString
                if (s.startsWith(FILES_PREFIX)) seededFiles.add(s.removePrefix(FILES_PREFIX))
            }
        }
    }

    companion object {
        /** How the seed and the stored queries name a file this server serves. */
        const val FILES_PREFIX = "/files/"
    }
}
