/*
 * Shows a clickable list of Bluetooth devices whose rows are built entirely in code: each row is a
 * vertical LinearLayout with a bold title and a smaller grey subtitle. The adapter keeps no list
 * of its own, so every bind, count and click calls the devices supplier again. Signal percent, id
 * lookup and display name come from the other injected functions. Callers change what the supplier
 * returns and then call updateItems so the RecyclerView rebinds every row.
 */
package com.example.clever_2

import android.bluetooth.BluetoothDevice
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DevicePickerAdapter(
    private val devices: () -> List<BluetoothDevice>,
    private val percentOf: (String) -> Int,
    private val getAutoId: (String) -> String?,
    private val translateNameWithId: (String, String) -> String,
    var onItemClick: ((BluetoothDevice) -> Unit)? = null
) : RecyclerView.Adapter<DevicePickerAdapter.ViewHolder>() {

    /**
     * Creates the two text views once per holder and adds them to the row, so binding only has to
     * set text.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cast needs onCreateViewHolder to pass a LinearLayout; any other view type would
         * throw ClassCastException here.
         */
        val layout: LinearLayout = view as LinearLayout
        val title = TextView(view.context).apply {
            setTextColor(Color.parseColor("#1967D2"))
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
        }
        val subtitle = TextView(view.context).apply {
            setTextColor(Color.parseColor("#5F6368"))
            textSize = 12f
        }

        init {
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(48, 24, 48, 24)
            layout.addView(title)
            layout.addView(subtitle)
            layout.setOnClickListener {
                // Read at click time rather than captured at bind, so a recycled holder reports
                // the row it shows now; NO_POSITION means the row is being removed or not yet laid
                // out.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick?.invoke(devices()[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = LinearLayout(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            isClickable = true
            isFocusable = true
            val typedValue = TypedValue()
            // Resolves the theme's selectableItemBackground so a tapped row shows the platform
            // press feedback; isClickable and isFocusable above let the row take those states.
            parent.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            setBackgroundResource(typedValue.resourceId)
        }
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices()[position]
        val percent = percentOf(device.address)
        // A device with no reported name gets a fixed placeholder, which then also goes through
        // the adapter check and the id lookup.
        val rawName = device.name ?: "Неизвестный прибор"
        val isAdapter = DeviceNaming.isBiomerAdapter(rawName)
        val id = getAutoId(rawName)
        
        // A missing id is passed as an empty string, so translateNameWithId always receives two
        // non-null arguments.
        val userFacingName = translateNameWithId(rawName, id ?: "")
        
        holder.title.text = "📡 $userFacingName"
        // Only rows whose raw name passes isBiomerAdapter show the MAC address; other rows show
        // just the signal, for example "Сигнал: 72%".
        holder.subtitle.text = if (isAdapter) {
            "MAC: ${device.address} | Сигнал: $percent%"
        } else {
            "Сигнал: $percent%"
        }
    }

    override fun getItemCount(): Int = devices().size

    /**
     * Rebinds every row at once, with no per-item change animations, after the supplier's list has
     * changed.
     */
    fun updateItems() {
        notifyDataSetChanged()
    }
}
