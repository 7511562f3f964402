package app.prilalor.stubs

// Part of the stand-in for the app's backend and weather service (see BackendServer.kt): the
// OpenWeather-shaped current weather and 5-step forecast, computed from the seed's cities.

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Seed cities hold temperatures in °C and wind in m/s; units picks what is answered, as the real
 * service does: metric (°C, m/s), imperial (°F, mph), anything else standard (K, m/s).
 * Descriptions stay {en, hi} objects here; the server localises them by the lang parameter.
 */
internal class Weather(private val store: Store) {

    class Answer(val code: Int, val body: JsonObject)

    fun current(request: ParsedRequest): Answer {
        val city = find(request) ?: return failure(request)
        val units = request.field("units")
        val now = Instant.now().epochSecond
        val current = city.getAsJsonObject("current")
        val answer = JsonObject()
        answer.add("coord", city.get("coord"))
        answer.add("weather", conditions(current, now, city))
        answer.addProperty("base", "stations")
        answer.add("main", main(current, units))
        answer.addProperty("visibility", current.get("visibility").asInt)
        answer.add("wind", wind(current, units))
        answer.add("clouds", clouds(current))
        answer.addProperty("dt", now)
        val sys = JsonObject()
        sys.addProperty("country", city.get("country").asString)
        sys.addProperty("sunrise", sunTime(city, "sunrise"))
        sys.addProperty("sunset", sunTime(city, "sunset"))
        answer.add("sys", sys)
        answer.addProperty("timezone", city.get("timezone").asInt)
        answer.addProperty("id", city.get("id").asInt)
        answer.addProperty("name", city.get("name").asString)
        answer.addProperty("cod", 200)
        return Answer(200, answer)
    }

    /**
     * The seed's forecast steps are laid on the 3-hour UTC slots that follow now, as the real
     * service lays its list.
     */
    fun forecast(request: ParsedRequest): Answer {
        val city = find(request) ?: return failure(request)
        val units = request.field("units")
        val step = 3 * 3600L
        val first = (Instant.now().epochSecond / step + 1) * step
        val list = JsonArray()
        city.getAsJsonArray("forecast").forEachIndexed { i, element ->
            val entry = element.asJsonObject
            val dt = first + i * step
            val item = JsonObject()
            item.addProperty("dt", dt)
            item.add("main", main(entry, units))
            item.add("weather", conditions(entry, dt, city))
            item.add("clouds", clouds(entry))
            item.add("wind", wind(entry, units))
            item.addProperty("visibility", 10000)
            item.addProperty("dt_txt", DT_TXT.format(Instant.ofEpochSecond(dt)))
            list.add(item)
        }
        val cityInfo = JsonObject()
        cityInfo.addProperty("id", city.get("id").asInt)
        cityInfo.addProperty("name", city.get("name").asString)
        cityInfo.add("coord", city.get("coord"))
        cityInfo.addProperty("country", city.get("country").asString)
        cityInfo.addProperty("timezone", city.get("timezone").asInt)
        cityInfo.addProperty("sunrise", sunTime(city, "sunrise"))
        cityInfo.addProperty("sunset", sunTime(city, "sunset"))
        val answer = JsonObject()
        answer.addProperty("cod", "200")
        answer.addProperty("message", 0)
        answer.addProperty("cnt", list.size())
        answer.add("list", list)
        answer.add("city", cityInfo)
        return Answer(200, answer)
    }

    /**
     * q is "city" or "city,country"; the city matches case-insensitively, the country code too
     * when given.
     */
    private fun find(request: ParsedRequest): JsonObject? {
        if (request.field("appid").isEmpty() || request.field("q").isEmpty()) return null
        val parts = request.field("q").split(',').map { it.trim() }
        return store.cities.firstOrNull { city ->
            city.get("name").asString.equals(parts[0], true) &&
                (parts.size < 2 || parts[1].isEmpty() || city.get("country").asString.equals(parts[1], true))
        }
    }

    private fun failure(request: ParsedRequest): Answer {
        val body = JsonObject()
        return when {
            request.field("appid").isEmpty() -> {
                body.addProperty("cod", 401)
                body.addProperty("message", "Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.")
                Answer(401, body)
            }
            request.field("q").isEmpty() -> {
                body.addProperty("cod", "400")
                body.addProperty("message", "Nothing to geocode")
                Answer(400, body)
            }
            else -> {
                body.addProperty("cod", "404")
                body.addProperty("message", "city not found")
                Answer(404, body)
            }
        }
    }

    private fun main(entry: JsonObject, units: String): JsonObject {
        val main = JsonObject()
        for (key in listOf("temp", "feels_like", "temp_min", "temp_max")) {
            main.addProperty(key, temperature(entry.get(key).asDouble, units))
        }
        main.addProperty("pressure", entry.get("pressure").asInt)
        main.addProperty("humidity", entry.get("humidity").asInt)
        return main
    }

    private fun temperature(celsius: Double, units: String): Double = when (units) {
        "metric" -> round(celsius)
        "imperial" -> round(celsius * 9 / 5 + 32)
        else -> round(celsius + 273.15)
    }

    private fun wind(entry: JsonObject, units: String): JsonObject {
        val seeded = entry.getAsJsonObject("wind")
        val speed = seeded.get("speed").asDouble
        val wind = JsonObject()
        wind.addProperty("speed", if (units == "imperial") round(speed * 2.23694) else round(speed))
        wind.addProperty("deg", seeded.get("deg").asInt)
        return wind
    }

    private fun clouds(entry: JsonObject): JsonObject {
        val clouds = JsonObject()
        clouds.addProperty("all", entry.get("clouds").asInt)
        return clouds
    }

    /**
     * One weather[] entry from the seed's condition table; the icon ends in "d" when the time
     * falls between the city's local sunrise and sunset and "n" otherwise.
     */
    private fun conditions(entry: JsonObject, time: Long, city: JsonObject): JsonArray {
        val condition = store.weatherConditions.getAsJsonObject(entry.get("condition").asString)
        val local = Instant.ofEpochSecond(time).atZone(ZoneOffset.ofTotalSeconds(city.get("timezone").asInt)).toLocalTime()
        val day = !local.isBefore(LocalTime.parse(city.get("sunrise").asString)) &&
            local.isBefore(LocalTime.parse(city.get("sunset").asString))
        val item = JsonObject()
        item.addProperty("id", condition.get("id").asInt)
        item.addProperty("main", condition.get("main").asString)
        item.add("description", condition.get("description"))
        item.addProperty("icon", condition.get("icon").asString + if (day) "d" else "n")
        val array = JsonArray()
        array.add(item)
        return array
    }

    /**
     * Today's sunrise or sunset in the city's own time zone (seeded as "HH:mm"), as epoch seconds.
     */
    private fun sunTime(city: JsonObject, key: String): Long {
        val zone = ZoneOffset.ofTotalSeconds(city.get("timezone").asInt)
        val today = Instant.now().atZone(zone).toLocalDate()
        return today.atTime(LocalTime.parse(city.get(key).asString)).atZone(zone).toEpochSecond()
    }

    private fun round(value: Double): Double = BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toDouble()

    companion object {
        private val DT_TXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"))
    }
}
