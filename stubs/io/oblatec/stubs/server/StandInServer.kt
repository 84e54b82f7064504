/*
 * Stand-in for the Oblatec ad server, so tests and the example run on loopback with no outside
 * service: app config (GET config?app_key=), bids answered with VAST (POST bid), the ad's media
 * made in code (GET media/<id>.wav, media/<id>.png, media/verification.js), the click-through page
 * (GET landing) and tracking (POST track). Plain JDK HttpServer; no Android classes.
 */
package io.oblatec.stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves on 127.0.0.1:[port] (0 picks a free port). Bids only for [placements] (base IDs, before
 * any "*instance"); the ads of [audioOnly] placements come without a companion image. Accepts app
 * keys of digits only, and when [appKeys] is not empty only those.
 */
class StandInServer(
    port: Int = 8089,
    private val placements: Set<String>,
    private val appKeys: Set<String> = emptySet(),
    private val audioOnly: Set<String> = emptySet(),
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val events = CopyOnWriteArrayList<String>()
    private val bids = CopyOnWriteArrayList<JsonObject>()

    val port: Int get() = server.address.port

    /** Names of the events received on `track`, in order. */
    val trackedEvents: List<String> get() = events.toList()

    /** The bid requests received, in order. */
    val bidRequests: List<JsonObject> get() = bids.toList()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
    }

    fun start() = server.start()

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val get = exchange.requestMethod == "GET"
        val base = "http://${exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"}/"
        log("${exchange.requestMethod} ${exchange.requestURI}")
        try {
            when {
                get && path == "config" -> config(exchange, base)
                !get && path == "bid" -> bid(exchange, base)
                !get && path == "track" -> track(exchange)
                get && path.startsWith("media/") && path.endsWith(".wav") ->
                    send(exchange, 200, "audio/wav", StandInMedia.wav(AUDIO_DURATION_MS))
                get && path.startsWith("media/") && path.endsWith(".png") -> {
                    val query = query(exchange)
                    val image = StandInMedia.png(
                        path, query["w"]?.toIntOrNull() ?: 320, query["h"]?.toIntOrNull() ?: 50,
                    )
                    send(exchange, 200, "image/png", image)
                }
                get && path == "media/verification.js" ->
                    send(exchange, 200, "application/javascript", "// stand-in verification script\n".toByteArray())
                get && path == "landing" -> send(
                    exchange, 200, "text/html",
                    "<html><body><h1>Stand-in advertiser page</h1></body></html>".toByteArray(),
                )
                else -> sendError(exchange, 404, "Unknown endpoint $path")
            }
        } catch (e: Exception) {
            log("Bad request: $e")
            sendError(exchange, 400, "Bad request: ${e.message}")
        }
    }

    private fun config(exchange: HttpExchange, base: String) {
        val key = query(exchange)["app_key"].orEmpty()
        if (key.isEmpty() || !key.all(Char::isDigit) || (appKeys.isNotEmpty() && key !in appKeys)) {
            sendError(exchange, 401, "App key \"$key\" is not registered")
            return
        }
        val config = """
            {"sdk_request_retries_ttl":2,"display_cached_interval_ms":120000,
             "reward_popup_timeout_ms":8000,"min_reward_volume_level":0.3,
             "reward_endlevel_popup":"${base}media/endlevel_popup.png?w=320&h=50",
             "reward_inlevel_popup":"${base}media/inlevel_popup.png?w=120&h=120",
             "request_retries":[{"delay":1000,"name":"config","retries":3}]}
        """.trimIndent()
        send(exchange, 200, "application/json", config.toByteArray())
    }

    /** Bids the ad type's price unless the placement is unknown or the floor is above it (204). */
    private fun bid(exchange: HttpExchange, base: String) {
        val body = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        bids.add(body)
        val placement = body.getAsJsonObject("placement")
        val request = body.getAsJsonObject("request")
        val placementId = placement.get("placement_id").asString
        val requestId = request.get("request_id").asString
        val floor = request.get("auction_floor").asInt
        val price = if (placement.get("ad_type").asString == "rewarded") REWARDED_PRICE else STANDARD_PRICE
        if (placementId.substringBefore("*") !in placements || floor > price) {
            log("No bid for $placementId (floor $floor, price $price)")
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val placementConfig = JsonObject().apply { addProperty("transaction_id", UUID.randomUUID().toString()) }
        exchange.responseHeaders.add(PLACEMENT_CONFIG_HEADER, placementConfig.toString())
        send(exchange, 200, "application/xml", vast(base, placementId, requestId, price).toByteArray())
    }

    private fun track(exchange: HttpExchange) {
        val body = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        val event = body.get("event").asString
        log("Tracked $event: ${body.get("payload")?.asString}")
        events.add(event)
        send(exchange, 200, "application/json", "{}".toByteArray())
    }

    private fun vast(base: String, placementId: String, requestId: String, price: Int): String {
        val media = "${base}media/${URLEncoder.encode(requestId, "UTF-8")}"
        val landing = "${base}landing?placement=${URLEncoder.encode(placementId, "UTF-8")}"
        val duration = String.format(
            "%02d:%02d:%02d.%03d", AUDIO_DURATION_MS / 3_600_000, AUDIO_DURATION_MS / 60_000 % 60,
            AUDIO_DURATION_MS / 1000 % 60, AUDIO_DURATION_MS % 1000,
        )
        val image = if (placementId.substringBefore("*") in audioOnly) "" else "<Companion width=\"320\" height=\"50\">" +
            "<StaticResource creativeType=\"image/png\"><![CDATA[$media.png?w=320&h=50]]></StaticResource>" +
            "<CompanionClickThrough><![CDATA[$landing]]></CompanionClickThrough></Companion>"
        val label = placementId.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val html = "<html><body style=\"margin:0\"><a href=\"$landing\" style=\"display:block;width:320px;" +
            "height:50px;background:#2a7;color:#fff;font:16px sans-serif;text-align:center;line-height:50px;" +
            "text-decoration:none\">Stand-in ad for $label</a></body></html>"
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <VAST version="4.1">
              <Ad id="${UUID.randomUUID()}">
                <InLine>
                  <AdSystem>StandInServer</AdSystem>
                  <AdTitle>Stand-in ad</AdTitle>
                  <Pricing model="CPM" currency="USD">$price</Pricing>
                  <AdVerifications>
                    <Verification vendor="standin-verifier">
                      <JavaScriptResource apiFramework="omid" browserOptional="true"><![CDATA[${base}media/verification.js]]></JavaScriptResource>
                      <VerificationParameters><![CDATA[request=$requestId]]></VerificationParameters>
                    </Verification>
                  </AdVerifications>
                  <Creatives>
                    <Creative>
                      <Linear>
                        <Duration>$duration</Duration>
                        <MediaFiles>
                          <MediaFile delivery="progressive" type="audio/wav"><![CDATA[$media.wav]]></MediaFile>
                        </MediaFiles>
                        <VideoClicks><ClickThrough><![CDATA[$landing]]></ClickThrough></VideoClicks>
                      </Linear>
                    </Creative>
                    <Creative>
                      <CompanionAds>
                        $image
                        <Companion width="320" height="50">
                          <HTMLResource><![CDATA[$html]]></HTMLResource>
                        </Companion>
                      </CompanionAds>
                    </Creative>
                  </Creatives>
                  <Extensions>
                    <Extension type="tracking">
                      <TrackingEventPayload><![CDATA[placement=$placementId;request=$requestId;price=$price]]></TrackingEventPayload>
                    </Extension>
                  </Extensions>
                </InLine>
              </Ad>
            </VAST>
        """.trimIndent()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    /** The refusal body the SDK reads as an app config error. */
    private fun sendError(exchange: HttpExchange, code: Int, message: String) {
        val body = JsonObject().apply {
            addProperty("error_code", code)
            addProperty("error", message)
        }
        send(exchange, code, "application/json", body.toString().toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun log(message: String) = println("[StandInServer] $message")

    companion object {
        const val AUDIO_DURATION_MS = 10_000L
        const val STANDARD_PRICE = 1500
        const val REWARDED_PRICE = 2500
        const val PLACEMENT_CONFIG_HEADER = "X-Placement-Config"
    }
}

/** Usage: StandInServer [port] [placement,placement...] [appKey,appKey...] [audio-only placement,placement...] */
fun main(args: Array<String>) {
    fun set(index: Int) = args.getOrNull(index)?.split(",")?.filter { it.isNotEmpty() }?.toSet()
    val server = StandInServer(
        port = args.getOrNull(0)?.toInt() ?: 8089,
        placements = set(1) ?: setOf("1001"),
        appKeys = set(2) ?: emptySet(),
        audioOnly = set(3) ?: emptySet(),
    )
    server.start()
    println("StandInServer listening on http://127.0.0.1:${server.port}/")
}
