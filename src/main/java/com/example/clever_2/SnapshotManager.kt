/*
 * Keeps device memory snapshots as binary files in a private directory, next to a JSON index that
 * lists each file's name, device id and display time. Saving writes the bytes and then rewrites
 * the whole index, and deleting rewrites it without the removed entry. Both rebuild the list
 * through getSavedSnapshots, so every rewrite drops entries whose file is missing or empty. The
 * sharing methods expose a file through FileProvider and send it to a mail app, a messenger or the
 * system chooser.
 */
package com.example.clever_2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object SnapshotManager {
    private const val TAG = "SnapshotManager"
    private const val SNAPSHOTS_DIR_NAME = "snapshots"
    private const val INDEX_FILE_NAME = "snapshots_index.json"

    data class SnapshotMeta(
        val fileName: String,
        val deviceId: String,
        val timestampFormatted: String
    )

    /**
     * Creates the directory on first use, so callers that build paths inside it need no separate
     * setup.
     */
    private fun getSnapshotsDir(context: Context): File {
        val dir = File(context.filesDir, SNAPSHOTS_DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getIndexFile(context: Context): File {
        return File(getSnapshotsDir(context), INDEX_FILE_NAME)
    }

    /**
     * Returns an empty list when no index exists. If reading or parsing fails, the error is logged
     * and the entries collected up to that point are returned instead of an exception.
     */
    fun getSavedSnapshots(context: Context): List<SnapshotMeta> {
        val result = mutableListOf<SnapshotMeta>()
        try {
            val indexFile = getIndexFile(context)
            if (!indexFile.exists()) return emptyList()

            val content = indexFile.readText(Charsets.UTF_8)
            val array = JSONArray(content)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val fileName = obj.optString("fileName")
                // Проверяем, существует ли файл на диске и не пуст ли он
                val file = File(getSnapshotsDir(context), fileName)
                if (file.exists() && file.length() > 0) {
                    result.add(
                        SnapshotMeta(
                            fileName = fileName,
                            deviceId = obj.optString("deviceId", "Клевер"),
                            timestampFormatted = obj.optString("timestampFormatted", "")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading snapshots index", e)
        }
        // Индекс хранится от новых к старым
        return result
    }

    @Throws(IOException::class)
    fun saveSnapshot(context: Context, deviceId: String, bytes: ByteArray): SnapshotMeta {
        val dir = getSnapshotsDir(context)
        // The raw stamp tells one device's files apart down to the millisecond, while the index
        // stores the formatted stamp for display. Both stamps use the default locale.
        val timestampRaw = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(Date())
        val timestampFormatted = SimpleDateFormat("dd.MM.yyyy 'в' HH:mm", Locale.getDefault()).format(Date())
        val fileName = "Snapshot_${deviceId}_${timestampRaw}.bin"

        // Сохраняем сами байты в файл
        val file = File(dir, fileName)
        // The bytes are written before the index is touched, so an IOException here reaches the
        // caller with the index unchanged.
        file.writeBytes(bytes)

        val meta = SnapshotMeta(fileName, deviceId, timestampFormatted)

        // Обновляем индекс
        try {
            // Building the list through getSavedSnapshots prunes stale entries, so each save also
            // cleans the index.
            val savedList = getSavedSnapshots(context).toMutableList()
            savedList.add(0, meta) // Добавляем в начало списка, чтобы первыми стояли самые свежие

            val array = JSONArray()
            for (item in savedList) {
                val obj = JSONObject()
                obj.put("fileName", item.fileName)
                obj.put("deviceId", item.deviceId)
                obj.put("timestampFormatted", item.timestampFormatted)
                array.put(obj)
            }

            // If the index update fails, the error is only logged and the save still returns meta.
            // The file then exists on disk but getSavedSnapshots does not list it.
            getIndexFile(context).writeText(array.toString(2), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating snapshots index", e)
        }

        return meta
    }

    /**
     * Returns true once the index is rewritten, whether or not the file existed. It returns false
     * only when an exception is thrown.
     */
    fun deleteSnapshot(context: Context, fileName: String): Boolean {
        return try {
            val file = File(getSnapshotsDir(context), fileName)
            if (file.exists()) {
                file.delete()
            }

            val savedList = getSavedSnapshots(context).filter { it.fileName != fileName }
            val array = JSONArray()
            for (item in savedList) {
                val obj = JSONObject()
                obj.put("fileName", item.fileName)
                obj.put("deviceId", item.deviceId)
                obj.put("timestampFormatted", item.timestampFormatted)
                array.put(obj)
            }
            getIndexFile(context).writeText(array.toString(2), Charsets.UTF_8)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting snapshot $fileName", e)
            false
        }
    }

    /**
     * The authority must match a FileProvider declared by the app whose paths cover the snapshots
     * directory. Otherwise getUriForFile throws, and each caller's catch handles that.
     */
    private fun getFileUri(context: Context, fileName: String): Uri {
        val file = File(getSnapshotsDir(context), fileName)
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    /**
     * EXTRA_EMAIL takes a string array. The chooser lets the user pick any app that accepts the
     * attachment, and the read grant lets that app open the content URI.
     */
    fun sendEmailBiomer(context: Context, meta: SnapshotMeta) {
        try {
            val fileUri = getFileUri(context, meta.fileName)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
                putExtra(Intent.EXTRA_SUBJECT, "Снимок памяти прибора Клевер ${meta.deviceId}")
                putExtra(Intent.EXTRA_TEXT, "Здравствуйте!\n\nНаправляю файл снимка памяти EEPROM прибора Клевер ${meta.deviceId} от ${meta.timestampFormatted}.")
                putExtra(Intent.EXTRA_STREAM, fileUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Отправить на support@vendor.example"))
        } catch (e: Exception) {
            Log.e(TAG, "Error sending email", e)
        }
    }

    /**
     * setPackage limits the intent to the Telegram app. If that app cannot handle it,
     * startActivity throws. The catch then tries the support web link, ignoring any failure, and
     * still offers the general chooser.
     */
    fun sendTelegramBiomer(context: Context, meta: SnapshotMeta) {
        try {
            val fileUri = getFileUri(context, meta.fileName)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                setPackage("org.telegram.messenger")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/vendor_support"))
                context.startActivity(intent)
            } catch (ex: Exception) {
                // Ignore
            }
            shareSnapshotGeneral(context, meta)
        }
    }

    fun sendWhatsAppBiomer(context: Context, meta: SnapshotMeta) {
        try {
            val fileUri = getFileUri(context, meta.fileName)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                // Apart from this extra and its target package, this method follows the same
                // fallback path as sendTelegramBiomer.
                putExtra("jid", "70000000000@s.whatsapp.net")
                setPackage("com.whatsapp")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send/?phone=70000000000"))
                context.startActivity(intent)
            } catch (ex: Exception) {
                // Ignore
            }
            shareSnapshotGeneral(context, meta)
        }
    }

    /**
     * No intent here carries the file to this service. The profile link is opened, and then the
     * general chooser always shares the file, whether or not the link opened.
     */
    fun sendMaxBiomer(context: Context, meta: SnapshotMeta) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://max.ru/u/VENDOR_PROFILE_ID"))
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening MAX link", e)
        }
        shareSnapshotGeneral(context, meta)
    }

    /**
     * The messenger methods use this as their fallback. It sets no recipient, so the chooser
     * offers every app that accepts a binary stream.
     */
    fun shareSnapshotGeneral(context: Context, meta: SnapshotMeta) {
        try {
            val fileUri = getFileUri(context, meta.fileName)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Поделиться снимком памяти (.bin)"))
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing snapshot general", e)
        }
    }
}
