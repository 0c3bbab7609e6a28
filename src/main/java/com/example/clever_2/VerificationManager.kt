/*
 * Looks up a device's verification record on a remote web service by its number and reports a
 * status, days left and dates through a callback. check normalizes the number, answers NEED_ID or
 * a fresh cached entry directly, and otherwise adds a task to a queue that is worked one request
 * at a time. processNext takes the head task and executeRequest sends it asynchronously. The reply
 * goes through parseResponse, pickLatestVerification and buildResult, and the result is delivered
 * on the main thread, cached unless it is ERROR and possibly announced by a notification. 600 ms
 * later scheduleNext starts the next task. The queue and isProcessing are shared across threads
 * under synchronized(queue), and the "vri_cache" preferences hold both results and notification
 * times keyed by MAC and normalized number.
 */
package com.example.clever_2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is used for two preference files, the notification service and the activity intent.
 */
class VerificationManager(private val context: Context) {

    /**
     * daysLeft is 0 when no valid date was parsed; lastChecked is the epoch milliseconds at which
     * the result was made and drives cache expiry.
     */
    data class VerificationResult(
        val mac: String,
        val id: String,
        val status: Status,
        val verificationDate: String?,
        val validDate: String?,
        val daysLeft: Int,
        val lastChecked: Long
    ) {
        enum class Status {
            FOUND, FAILED, NOT_FOUND, NEED_ID, CHECKING, ERROR, EXPIRED, VALID_NO_DATE
        }
    }

    /**
     * One record from the service's items array, with its dates kept as the raw strings received.
     */
    data class ArshinItem(
        val miNumber: String,
        val verificationDate: String?,
        val validDate: String?,
        val applicable: Boolean
    )

    // Очередь запросов для соблюдения ограничения API
    data class VerificationTask(
        val mac: String,
        val miNumber: String,
        val mitNumber: String,
        val callback: (VerificationResult) -> Unit
    )

    /**
     * A connect or read timeout ends in onFailure and so produces an ERROR result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Holds cached results under "vri_" keys and the last notification times under "notified_"
     * keys.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("vri_cache", Context.MODE_PRIVATE)
    /**
     * Bound to the main looper, so every queued callback runs on the main thread and the delays
     * between requests and retries run here too.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read and changed only inside synchronized(queue), since check may be called from any thread
     * while network callbacks come from OkHttp's threads.
     */
    private val queue = mutableListOf<VerificationTask>()
    /**
     * Stays true from the moment a task is queued until processNext finds the queue empty, so only
     * one request chain runs at a time.
     */
    @Volatile private var isProcessing = false

    companion object {
        private const val API_BASE = "https://fgis.gost.ru/fundmetrology/eapi/vri"
        private const val CACHE_DURATION_MS = 30 * 24 * 60 * 60 * 1000L // 30 дней
        private const val TAG = "VerificationManager"
        /**
         * getCached treats an entry whose "v" differs from this value as absent, which forces a
         * new lookup.
         */
        private const val CACHE_VERSION = 2
        const val DEFAULT_MIT_NUMBER = "63259-16"

        internal fun normalizeMiNumber(num: String): String {
            // Keeps only the last four significant digits, for example "A-00123" becomes "123" and
            // then "0123", and "123456" becomes "3456". Input with no digits, or only zeros,
            // becomes "0000".
            return num.replace(Regex("[^0-9]"), "").trimStart('0').padStart(4, '0').takeLast(4)
        }

        internal fun parseRobustDate(dateStr: String?): Date? {
            // A value read back as the text "null" counts as no date.
            if (dateStr.isNullOrEmpty() || dateStr == "null") return null

            // Список возможных паттернов дат
            val patterns = arrayOf(
                "yyyy-MM-dd'T'HH:mm:ssXXX",      // offset                              (+03:00)
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",  // ms + offset                        (.000+03:00)
                "yyyy-MM-dd'T'HH:mm:ss'Z'",      // zero offset (ISO8601, literal Z)    (2018-03-02T00:00:00Z)
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",  // zero offset + ms (ISO8601)          (2018-03-02T00:00:00.000Z)
                "yyyy-MM-dd",                     // ISO короткая дата
                "dd.MM.yyyy"                      // Русская дата
            )

            // The first pattern that parses wins. parse(String) may stop before the end of the
            // text, so the short date patterns come last and do not drop the time and offset of a
            // full timestamp.
            for (pattern in patterns) {
                try {
                    val sdf = SimpleDateFormat(pattern, Locale.US)
                    // A quoted 'Z' matches only the letter, so the zone is set to UTC to read the
                    // time as zero offset. The patterns without an offset use the device's default
                    // zone.
                    if (pattern.contains("'Z'")) {
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                    }
                    val date = sdf.parse(dateStr)
                    if (date != null) {
                        Log.d(TAG, "Parsed '$dateStr' with pattern '$pattern' -> $date")
                        return date
                    }
                } catch (_: Exception) {
                    // A ParseException from one pattern just moves on to the next pattern.
                    continue
                }
            }

            Log.w(TAG, "Failed to parse date string: '$dateStr'")
            return null
        }
        internal fun calculateDaysLeft(validDate: Date?): Int {
            // -999 marks a missing date; callers here pass only non-null dates.
            if (validDate == null) return -999

            // Both ends are cut to local midnight, so only calendar days count: if today is 10
            // March, a valid date of 12 March 23:00 gives 2, today gives 0 and yesterday gives -1.
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

            val target = Calendar.getInstance().apply {
                time = validDate
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

            val diffMs = target - today
            // Rounded, as a day that changes to or from summer time is an hour shorter or longer.
            return Math.round(diffMs / (1000.0 * 60 * 60 * 24)).toInt()
        }

        /**
         * Selects the item matching [requestedId] with the latest verification date.
         * On equal or unparsable dates the earlier item is kept.
         */
        internal fun pickLatestVerification(items: List<ArshinItem>, requestedId: String): ArshinItem? {
            val reqNorm = normalizeMiNumber(requestedId)
            val candidates = items.filter { normalizeMiNumber(it.miNumber) == reqNorm }
            if (candidates.isEmpty()) return null
            var best = candidates[0]
            var bestDate = parseRobustDate(best.verificationDate)
            for (i in 1 until candidates.size) {
                val c = candidates[i]
                val d = parseRobustDate(c.verificationDate)
                // A null bestDate gives way to any parsable date, so an undated first item loses
                // to a dated one. A later undated item never replaces the current choice.
                if (d != null && (bestDate == null || d.after(bestDate))) {
                    best = c
                    bestDate = d
                }
            }
            return best
        }
    }

    /**
     * The callback runs at once on the caller's thread for NEED_ID and for a cache hit, and
     * otherwise later on the main thread. force skips the cache but not the queue.
     */
    fun check(
        mac: String,
        miNumber: String,
        mitNumber: String = DEFAULT_MIT_NUMBER,
        force: Boolean = false,
        callback: (VerificationResult) -> Unit
    ) {
        val normalizedMi = normalizeMiNumber(miNumber)

        // A number with no usable digits gets NEED_ID and no request is sent.
        if (normalizedMi.isEmpty() || normalizedMi.length != 4 || normalizedMi == "0000") {
            callback(VerificationResult(mac, miNumber, VerificationResult.Status.NEED_ID, null, null, 0, System.currentTimeMillis()))
            return
        }

        if (!force) {
            val cached = getCached(mac, normalizedMi)
            // An entry younger than 30 days is served as is, and its expiry notice is still
            // checked. An older entry falls through to a new lookup.
            if (cached != null && (System.currentTimeMillis() - cached.lastChecked) < CACHE_DURATION_MS) {
                callback(cached)
                showNotificationIfNeeded(cached)
                return
            }
        }

        // Запускаем обработку только если очередь ещё не обрабатывается
        val startNow = synchronized(queue) {
            queue.add(VerificationTask(mac, normalizedMi, mitNumber, callback))
            if (isProcessing) false else { isProcessing = true; true }
        }
        if (startNow) processNext()
    }

    fun cancelAll() {
        // Drops the tasks that are waiting. Removing the handler's callbacks also cancels pending
        // 429 retries and the delayed start of the next task.
        synchronized(queue) {
            queue.clear()
        }
        handler.removeCallbacksAndMessages(null)
        isProcessing = false
    }

    /**
     * Each call takes one task. The chain goes on only through scheduleNext after a result, and
     * ends here when the queue is empty.
     */
    private fun processNext() {
        synchronized(queue) {
            if (queue.isEmpty()) {
                isProcessing = false
                return
            }
            isProcessing = true
        }

        val task = synchronized(queue) { queue.removeAt(0) }
        executeRequest(task)
    }

    private fun executeRequest(task: VerificationTask) {
        // The "arshin_api_base" setting points the lookups at another copy of the service
        val base = context.getSharedPreferences("KleverSmartPro", Context.MODE_PRIVATE).getString("arshin_api_base", null) ?: API_BASE
        // Asks for every verification in a wide date range, newest first, at most 10 rows,
        // filtered by type number and device number.
        val url = "$base?mit_number=${task.mitNumber}&mi_number=${task.miNumber}&verification_date_start=2000-01-01&verification_date_end=2099-12-31&sort=verification_date+desc&rows=10"

        val request = Request.Builder()
            .url(url)
            .build()

        // OkHttp runs these callbacks on its own threads, so results are posted to the main-thread
        // handler before callbacks and cache writes.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    task.callback(VerificationResult(task.mac, task.miNumber, VerificationResult.Status.ERROR, null, null, 0, System.currentTimeMillis()))
                    scheduleNext()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Обработка Rate Limit (429): повтор позже, без вызова callback
                if (response.code == 429) {
                    response.close()
                    // The same task is sent again after 2 s without scheduleNext, and isProcessing
                    // stays true, so later tasks wait until it gets a non-429 answer.
                    handler.postDelayed({
                        executeRequest(task)
                    }, 2000)
                    return
                }

                // An empty body, or one that fails to arrive, makes JSONObject throw, which ends as
                // an ERROR result. An ERROR is not cached, so the next check asks the server again.
                val bodyString = try { response.body?.string() ?: "" } catch (_: IOException) { "" }
                val result = parseResponse(bodyString, task.mac, task.miNumber)

                handler.post {
                    task.callback(result)
                    // NOT_FOUND and FAILED are cached like other results, so an unknown device is
                    // not queried again for 30 days unless force is set.
                    if (result.status != VerificationResult.Status.ERROR) cacheResult(result)
                    showNotificationIfNeeded(result)
                    scheduleNext()
                }
            }
        })
    }

    private fun scheduleNext() {
        // Пауза 600 мс между запросами
        handler.postDelayed({ processNext() }, 600L)
    }

    /**
     * Expects an object whose "result" holds an "items" array. A missing "result" or "items" gives
     * an empty list and so NOT_FOUND.
     */
    private fun parseResponse(jsonStr: String, mac: String, requestedId: String): VerificationResult {
        Log.d(TAG, "Response body for $requestedId: $jsonStr")
        try {
            val json = JSONObject(jsonStr)
            val result = json.optJSONObject("result")
            val items = result?.optJSONArray("items") ?: JSONArray()

            val allItems = mutableListOf<ArshinItem>()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // Falls back to the other key spelling. If neither is present, optString gives an
                // empty string, which parseRobustDate treats as no date.
                val verificationDate = if (item.has("verification_date")) item.optString("verification_date") else item.optString("vrfDate")
                val validDate = if (item.has("valid_date")) item.optString("valid_date") else item.optString("validDate")

                Log.d(TAG, "Item $i raw dates: ver='$verificationDate', valid='$validDate'")

                // An item without "mi_number" normalizes to "0000" and never matches, since check
                // rejects that number. A missing "applicability" reads as false and later gives
                // FAILED.
                allItems.add(ArshinItem(
                    miNumber = item.optString("mi_number"),
                    verificationDate = verificationDate,
                    validDate = validDate,
                    applicable = item.optBoolean("applicability", false)
                ))
            }

            val bestDeviceItem = pickLatestVerification(allItems, requestedId)

            return bestDeviceItem?.let { buildResult(it, mac, requestedId) }
                ?: VerificationResult(mac, requestedId, VerificationResult.Status.NOT_FOUND, null, null, 0, System.currentTimeMillis())

        } catch (e: Exception) {
            Log.e(TAG, "Error parsing response", e)
            return VerificationResult(mac, requestedId, VerificationResult.Status.ERROR, null, null, 0, System.currentTimeMillis())
        }
    }

    private fun buildResult(item: ArshinItem, mac: String, requestedId: String): VerificationResult {
        val validDate = parseRobustDate(item.validDate)
        val daysLeft = if (validDate != null) calculateDaysLeft(validDate) else 0

        // The checks run in order, so a record that is not applicable is FAILED whatever its dates
        // are. An applicable one whose valid date was 5 days ago is EXPIRED with daysLeft -5, and
        // one with no parsable valid date is VALID_NO_DATE with daysLeft 0.
        val status = when {
            !item.applicable -> VerificationResult.Status.FAILED
            validDate == null -> VerificationResult.Status.VALID_NO_DATE
            daysLeft < 0 -> VerificationResult.Status.EXPIRED
            else -> VerificationResult.Status.FOUND
        }

        return VerificationResult(
            mac = mac,
            id = requestedId,
            status = status,
            verificationDate = item.verificationDate,
            validDate = validDate?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) },
            daysLeft = daysLeft,
            lastChecked = System.currentTimeMillis()
        )
    }

    /**
     * Returns null for a missing entry, another cache version, bad JSON or an unknown status name.
     * The id is normalized only to build the key, and the returned result carries the id as passed
     * in.
     */
    fun getCached(mac: String, id: String): VerificationResult? {
        val normalizedId = normalizeMiNumber(id)
        val key = "vri_${mac}_${normalizedId}"
        val jsonStr = prefs.getString(key, null) ?: return null
        return try {
            val json = JSONObject(jsonStr)
            val v = json.optInt("v", 0)
            if (v != CACHE_VERSION) {
                return null
            }
            val validDate = if (json.isNull("validDate")) null else json.optString("validDate")
            // The days left are counted again from the stored date, so a FOUND entry that has
            // run out since it was checked reads EXPIRED.
            val daysLeft = parseRobustDate(validDate)?.let { calculateDaysLeft(it) } ?: json.getInt("daysLeft")
            val status = VerificationResult.Status.valueOf(json.getString("status"))
            VerificationResult(
                mac = mac,
                id = id,
                status = if (status == VerificationResult.Status.FOUND && daysLeft < 0) VerificationResult.Status.EXPIRED else status,
                verificationDate = if (json.isNull("verDate")) null else json.optString("verDate"),
                validDate = validDate,
                daysLeft = daysLeft,
                lastChecked = json.getLong("lastChecked")
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun cacheResult(result: VerificationResult) {
        val normalizedId = normalizeMiNumber(result.id)
        // Uses the same key format as getCached, so a result read back from here replaces the
        // older one for that device and number.
        val key = "vri_${result.mac}_${normalizedId}"
        val json = JSONObject().apply {
            put("v", CACHE_VERSION)
            put("status", result.status.name)
            // put with a null value leaves the key out, and isNull in getCached reads an absent
            // key as null.
            put("verDate", result.verificationDate)
            put("validDate", result.validDate)
            put("daysLeft", result.daysLeft)
            put("lastChecked", result.lastChecked)
        }
        // apply() writes in the background, so a getCached right after still sees the new value
        // through the same preferences object.
        prefs.edit().putString(key, json.toString()).apply()
    }

    private fun showNotificationIfNeeded(result: VerificationResult) {
        val appPrefs = context.getSharedPreferences("KleverSmartPro", Context.MODE_PRIVATE)
        val notifyEnabled = appPrefs.getBoolean("notify_verification_expiry", true)

        if (!notifyEnabled) return
        if (result.status != VerificationResult.Status.FOUND) return
        // Only FOUND results with 0 to 30 days left qualify. EXPIRED and the other statuses never
        // notify.
        if (result.daysLeft < 0 || result.daysLeft >= 31) return

        val key = "notified_${result.mac}_${normalizeMiNumber(result.id)}"
        val lastNotified = prefs.getLong(key, 0)
        val now = System.currentTimeMillis()

        // Allows at most one notice per device and number every three days: with 10 days left and
        // a notice 2 days ago, nothing is sent. The time is recorded even if sendPushNotification
        // skips posting for lack of permission.
        if (now - lastNotified > 3 * 24 * 60 * 60 * 1000) {
            sendPushNotification(result)
            prefs.edit().putLong(key, now).apply()
        }
    }

    private fun sendPushNotification(result: VerificationResult) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every call keeps it present. Android treats creating an
            // existing channel id as an update.
            val channel = NotificationChannel("vri_alerts", "Поверка приборов", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Уведомления об истекающих сроках поверки"
            notificationManager.createNotificationChannel(channel)
        }

        val devName = "Прибор ID: ${result.id}"
        val body = "Поверка действительна ещё ${result.daysLeft} дн. (до ${result.validDate})"

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Both the request code and the notification id come from the MAC's hash, so a newer
        // notice for the same MAC replaces the earlier one, even for a different number.
        val pendingIntent = PendingIntent.getActivity(
            context,
            result.mac.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "vri_alerts")
            .setSmallIcon(R.drawable.ic_devices)
            .setContentTitle("Скоро истекает срок поверки")
            .setContentText("$devName. $body")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // From Android 13 on, posting needs the runtime notification permission. Without it the
        // notice is dropped silently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(result.mac.hashCode(), notification)
        }
    }
}
