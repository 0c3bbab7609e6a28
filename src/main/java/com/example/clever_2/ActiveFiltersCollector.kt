/*
 * Rebuilds the filter chip row each time the view model's active filters emit. A leading chip
 * shows the filter count; a tap opens the filter sheet and a long press shows a hint toast. One
 * closable chip per filter follows, and closing it asks the view model to remove that filter by
 * its key. The call suspends for as long as the flow keeps emitting, so it must run inside a
 * coroutine.
 */
package com.example.clever_2

import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

internal suspend fun AnalyticsActivity.collectActiveFilters(chipGroup: ChipGroup) {
    viewModel.activeFilters.collect { filters ->
        chipGroup.removeAllViews()
        // Leading chip opens the filter sheet; one closable chip per active filter follows
        val addButton = Chip(this@collectActiveFilters).apply {
            text = "Фильтры (${filters.size})"
            chipIcon = ContextCompat.getDrawable(
                this@collectActiveFilters,
                android.R.drawable.ic_menu_sort_by_size
            )
            isCheckable = false
            setOnClickListener { showFiltersBottomSheet() }
            setOnLongClickListener {
                Toast.makeText(
                    this@collectActiveFilters,
                    "Нажмите, чтобы добавить фильтр по ферме, корове, типу пробы...",
                    Toast.LENGTH_LONG
                ).show()
                // Returning true consumes the long press.
                true
            }
        }
        chipGroup.addView(addButton)
        filters.forEach { filter ->
            val chip = Chip(this@collectActiveFilters).apply {
                // For a filter labelled "Farm" with values [A, B], joinToString's default
                // separator gives "Farm: A, B".
                text = "${filter.tagLabel}: ${filter.selectedValues.joinToString()}"
                isCloseIconVisible = true
                setOnCloseIconClickListener { viewModel.removeFilter(filter.tagKey) }
            }
            chipGroup.addView(chip)
        }
    }
}
