/*
 * Converts notebook entries into JSON array text. Each entry becomes one object, in list order,
 * with each field stored under a key named like that field.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.NotebookEntry
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

class SerializeNotebookEntriesUseCase @Inject constructor() {

    operator fun invoke(entries: List<NotebookEntry>): String {
        val array = JSONArray()
        // JSONObject.put with a null value removes the key, so a missing optional field such as
        // farmName is absent from the object rather than written as null.
        entries.forEach { notebook ->
            array.put(
                JSONObject().apply {
                    put("id", notebook.id)
                    put("time", notebook.time)
                    put("cal", notebook.cal)
                    put("deviceId", notebook.deviceId)
                    put("rawData", notebook.rawData)
                    put("comment", notebook.comment)
                    put("timestamp", notebook.timestamp)
                    put("farmName", notebook.farmName)
                    put("cowId", notebook.cowId)
                    put("sampleType", notebook.sampleType)
                    put("milkYield", notebook.milkYield)
                    put("tagsJson", notebook.tagsJson)
                }
            )
        }
        // An empty list gives "[]".
        return array.toString()
    }
}
