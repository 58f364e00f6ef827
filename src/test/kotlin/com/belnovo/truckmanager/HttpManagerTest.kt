/*
 * Robolectric tests of HttpManager against a local MockWebServer. Each test signs the app in,
 * queues responses and calls get or post directly. The tests check which error popup each failure
 * shows, that only thrown failures are retried, that response content stays out of the log, and
 * that requests carry the platform and app version.
 */
package com.belnovo.truckmanager

import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.helpers.ErrorType
import com.belnovo.truckmanager.managers.HttpManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpManagerTest {
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = AppHost.signIn()
        server.start()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Queues the given responses in order and runs one blocking get. Each attempt of the call
     * takes the next response in the queue.
     */
    private fun get(vararg responses: MockResponse): Result<String> {
        responses.forEach { server.enqueue(it) }
        return runBlocking { HttpManager.getInstance().get(server.url("/api/x").toString(), context = activity) }
    }

    /** The popup that a call showed, as its type and lines; it is closed for the next call. */
    private fun shown(): Pair<ErrorType?, List<String>> {
        // Waits for the popup's view to exist. Dismissing the popup afterwards lets the next call
        // show its own.
        AppHost.idleUntil { AppHost.popup(activity)?.view != null }
        val popup = ErrorHelper.currentErrorType to AppHost.popupLines(activity)
        ErrorHelper.dismissErrorPopup()
        AppHost.idle()
        return popup
    }

    private fun maintenance(key: String) = MockResponse().setBody(JSONObject().put("message", JSONObject()
        .put("type", "maintenance").put("message", "Back at noon").put("message_key", key)).toString())

    @Test
    fun maintenanceMessageShowsTheMaintenancePopup() {
        // A maintenance message fails the call even with a 200 status. A known message_key is
        // shown from string resources, and an unknown one falls back to the server's own text.
        assertTrue(get(maintenance("maintenance_msg_2")).isFailure)
        val (type, lines) = shown()
        assertEquals(ErrorType.MAINTENANCE, type)
        assertTrue(lines.contains(activity.getString(R.string.maintenance_msg_2)))
        get(maintenance("no_such_key"))
        assertTrue(shown().second.contains("Back at noon"))
    }

    @Test
    fun failuresShowServerDownOrServerError() {
        // 502 and 503 map to SERVER_DOWN, and 500 maps to SERVER_ERROR. A message of any other
        // type, such as update, also maps to SERVER_ERROR.
        assertTrue(get(MockResponse().setResponseCode(502)).isFailure)
        assertEquals(ErrorType.SERVER_DOWN, shown().first)
        get(MockResponse().setResponseCode(503))
        assertEquals(ErrorType.SERVER_DOWN, shown().first)
        get(MockResponse().setResponseCode(500))
        assertEquals(ErrorType.SERVER_ERROR, shown().first)
        assertTrue(get(MockResponse().setBody("""{"message":{"type":"update"}}""")).isFailure)
        assertEquals(ErrorType.SERVER_ERROR, shown().first)
        // A body without a message object is returned as it is.
        assertEquals("""{"data":1}""", get(MockResponse().setBody("""{"data":1}""")).getOrThrow())
    }

    @Test
    fun onlyExceptionsAreRetried() {
        // An unreadable status line fails the call with an exception that OkHttp does not retry itself.
        val dropped = MockResponse().setStatus("HTTP/1.1 ???")
        // Two dropped responses and then a good one give three requests and a success.
        assertEquals("ok", get(dropped, dropped, MockResponse().setBody("ok")).getOrThrow())
        assertEquals(3, server.requestCount)
        // With three drops the call fails and the fourth queued response is left unused. That adds
        // three requests, six in all.
        assertTrue(get(dropped, dropped, dropped, MockResponse().setBody("late")).isFailure)
        assertEquals(6, server.requestCount)
        get(MockResponse().setResponseCode(500), MockResponse().setBody("late"))
        // One more call makes a single request, seven in all.
        assertEquals(7, server.requestCount)
    }

    @Test
    fun releaseBuildLogsNoRequestContent() {
        // Collects every java.util.logging message from the root logger while one call runs. The
        // token in the response must appear in none of them.
        val logged = mutableListOf<String>()
        val handler = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        java.util.logging.Logger.getLogger("").addHandler(handler)
        try {
            get(MockResponse().setBody("""{"data":{"access_token":"secret-token"}}"""))
        } finally {
            java.util.logging.Logger.getLogger("").removeHandler(handler)
        }
        assertTrue(logged.none { it.contains("secret-token") })
    }

    @Test
    fun callsCarryPlatformAndAppVersion() {
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("{}"))
        runBlocking {
            HttpManager.getInstance().post(server.url("/p").toString(), """{"a":1}""", context = null)
            HttpManager.getInstance().post(server.url("/p").toString(), "[1]", context = null)
        }
        // The first post, with a JSON-object body, gets Platform and App-Version both as headers
        // and as added body fields. The array body of the second post is sent unchanged.
        val enriched = server.takeRequest()
        assertEquals("android", enriched.getHeader("Platform"))
        assertEquals("24.1.1", enriched.getHeader("App-Version"))
        val body = JSONObject(enriched.body.readUtf8())
        assertEquals(1, body.getInt("a"))
        assertEquals("android", body.getString("Platform"))
        assertEquals("24.1.1", body.getString("App-Version"))
        assertEquals("[1]", server.takeRequest().body.readUtf8())
        get(MockResponse().setBody("{}"))
        // A get carries the same two values as query parameters.
        val query = server.takeRequest().requestUrl!!
        assertEquals("android", query.queryParameter("Platform"))
        assertEquals("24.1.1", query.queryParameter("App-Version"))
    }
}
