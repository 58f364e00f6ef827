/*
 * Wraps one OkHttpClient for calls to the app's server and turns each response into a
 * Result<String>. get and post move to the IO dispatcher and stamp the platform and app version
 * into the headers, and also into the query string or JSON body. They then hand the request to
 * executeWithRetry, which retries only when the call throws, while any HTTP response ends it at
 * once. When an activity is passed, failures also raise an ErrorHelper popup on it; with null,
 * only the Result reports them.
 */
package com.belnovo.truckmanager.managers

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.helpers.ErrorType
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject

class HttpManager private constructor(context: Context) {

    private val platform = "android"
    /**
     * A null versionName falls back to "0.0.0", so the header and parameter are always sent.
     */
    private val appVersion = context.packageManager
        .getPackageInfo(context.packageName, 0)
        .versionName ?: "0.0.0"

    // Настройка OkHttpClient с таймаутами
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply {
            // Headers and bodies carry tokens, so they are logged only in a debuggable build.
            level = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        })
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    // GET-запрос
    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        params: Map<String, String> = emptyMap(),
        context: AppCompatActivity?
    ): Result<String> = withContext(Dispatchers.IO) {
        // Passing a null context makes the call silent: the Result still comes back, but no popup
        // is shown.
        val finalUrl = buildUrlWithParams(url, params)
        val request = buildRequest(finalUrl, headers, "GET")
        executeWithRetry(request, context)
    }

    // POST-запрос
    suspend fun post(
        url: String,
        jsonBody: String,
        headers: Map<String, String> = emptyMap(),
        context: AppCompatActivity?
    ): Result<String> = withContext(Dispatchers.IO) {
        val enrichedJson = enrichJsonBody(jsonBody)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = enrichedJson.toRequestBody(mediaType)

        val request = buildRequest(url, headers, "POST", body)
        executeWithRetry(request, context)
    }

    private fun buildRequest(
        url: String,
        headers: Map<String, String>,
        method: String,
        body: RequestBody? = null
    ): Request {
        val builder = Request.Builder()
            .url(url)
            .addHeader("Platform", platform)
            .addHeader("App-Version", appVersion)

        headers.forEach { (key, value) ->
            builder.addHeader(key, value)
        }

        // An unknown method, or POST with a null body, leaves the builder's default, so the
        // request goes out as a GET.
        when (method.uppercase()) {
            "GET" -> builder.get()
            "POST" -> if (body != null) builder.post(body)
        }

        return builder.build()
    }

    private fun buildUrlWithParams(baseUrl: String, userParams: Map<String, String>): String {
        // Caller parameters come first and the fixed ones follow, so ".../init?a=1" with {b=2}
        // becomes "?a=1&b=2&Platform=android&App-Version=..."; a caller key of the same name is
        // sent twice, not replaced.
        val builder = Uri.parse(baseUrl).buildUpon()
        userParams.forEach { (key, value) ->
            builder.appendQueryParameter(key, value)
        }
        builder.appendQueryParameter("Platform", platform)
        builder.appendQueryParameter("App-Version", appVersion)
        return builder.build().toString()
    }

    private fun enrichJsonBody(json: String): String {
        // put overwrites any Platform or App-Version the caller already set; a body that is not a
        // JSON object throws and is sent exactly as given.
        return try {
            val obj = JSONObject(json)
            obj.put("Platform", platform)
            obj.put("App-Version", appVersion)
            obj.toString()
        } catch (_: Exception) {
            json
        }
    }

    private fun executeWithRetry(
        request: Request,
        context: AppCompatActivity?
    ): Result<String> {
        var lastException: Exception? = null
        val maxRetries = 3

        // Повтор только при исключениях, всего до maxRetries попыток
        for (attempt in 0 until maxRetries) {
            try {
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful && responseBody != null) {
                    // Проверка на код технических работ в "message"
                    try {
                        val json = JSONObject(responseBody)
                        // getJSONObject throws when "message" is missing or not an object, and the
                        // catch below turns that into success; a body that is not JSON at all also
                        // ends as success.
                        val message = json.getJSONObject("message")
                        if (message != null) {
                            val type = message.optString("type")
                            val msg = message.optString("message")
                            val key = message.optString("message_key")
                            if (type == "maintenance") {
                                // Вызов showErrorPopup с текстом по message_key
                                if (context != null) {
                                    // message_key is looked up as a string resource name;
                                    // getIdentifier yields 0 when no such resource exists, and the
                                    // server's own text is shown instead.
                                    val resId =
                                        context.resources.getIdentifier(key, "string", context.packageName)
                                    val resolvedMessage =
                                        if (resId != 0) context.getString(resId) else msg

                                    ErrorHelper.showErrorPopup(context, ErrorType.MAINTENANCE, resolvedMessage)
                                }
                                return Result.failure(IOException("Game in maintenance: $msg"))
                            }
                            // Any other "message" object, whatever its type, counts as a server
                            // error even though the HTTP status was successful.
                            if (context != null) {
                                ErrorHelper.showErrorPopup(context, ErrorType.SERVER_ERROR,
                                    "URL: ${request.url}, HTTP ${response.code}: $responseBody")
                            }
                            return Result.failure(
                                IOException("URL: ${request.url}, HTTP ${response.code}: $responseBody")
                            )
                        }
                    } catch (_: JSONException) { /* Игнорируем парсинг ошибки */ }

                    return Result.success(responseBody)
                } else {
                    if (context != null) {
                        // 502 and 503 show a generic server-down popup without details; every
                        // other non-success status, or a success with no body, shows the URL, code
                        // and body.
                        if (response.code == 502 || response.code == 503) {
                            // Сервер недоступен
                            ErrorHelper.showErrorPopup(context, ErrorType.SERVER_DOWN)
                        } else {
                            // Любая другая ошибка
                            ErrorHelper.showErrorPopup(context, ErrorType.SERVER_ERROR,
                                "URL: ${request.url}, HTTP ${response.code}: $responseBody")
                        }
                    }
                    return Result.failure(IOException("HTTP ${response.code}: $responseBody"))
                }
            } catch (e: Exception) {
                // Anything thrown inside the attempt, including a timeout or a failure while
                // reading the body, starts the next attempt; only the last exception is kept.
                lastException = e
            }
        }

        // lastException is set whenever the loop runs out, so the fallback IOException is reached
        // only if maxRetries were zero.
        return Result.failure(
            lastException ?: IOException("Unknown network error")
        )
    }

    companion object {
        @Volatile
        private var instance: HttpManager? = null

        fun init(context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // The application context is kept, so the long-lived singleton holds no
                        // activity; repeat calls are ignored.
                        instance = HttpManager(context.applicationContext)
                    }
                }
            }
        }

        fun getInstance(): HttpManager {
            return instance ?: throw IllegalStateException("HttpManager must be initialized first.")
        }
    }
}
