/*
 * Receives each analytics axis and updates the chart controls to match it. A timestamp axis
 * selects timeline mode and hides the group-by field. A tag axis selects comparison mode, shows
 * the group-by field and moves the spinner to that axis. Each check is skipped when the control
 * already holds the target value, so no selection is re-applied.
 */
package com.example.clever_2

import android.view.View
import android.widget.Spinner
import com.example.clever_2.core.model.analytics.AnalyticsAxis
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.flow.FlowCollector

internal class AnalyticsAxisCollector(
    private val chipGroupMetrics: ChipGroup,
    private val toggleChartMode: MaterialButtonToggleGroup,
    private val layoutGroupBy: TextInputLayout,
    private val groupAxes: List<AnalyticsAxis.TagAxis>,
    private val spinnerGroupBy: Spinner,
    private val activity: AnalyticsActivity
) : FlowCollector<AnalyticsAxis> {
    override suspend fun emit(value: AnalyticsAxis) {
        // Tag axes allow only one metric chip; any other axis allows several. This runs for every
        // axis, including subtypes that match neither branch below.
        chipGroupMetrics.isSingleSelection = value is AnalyticsAxis.TagAxis
        if (value is AnalyticsAxis.TimestampAxis) {
            if (toggleChartMode.checkedButtonId != R.id.btnModeTimeline) {
                toggleChartMode.check(R.id.btnModeTimeline)
            }
            layoutGroupBy.visibility = View.GONE
        } else if (value is AnalyticsAxis.TagAxis) {
            if (toggleChartMode.checkedButtonId != R.id.btnModeComparison) {
                toggleChartMode.check(R.id.btnModeComparison)
            }
            layoutGroupBy.visibility = View.VISIBLE
            // Matches by key; for groupAxes keys [farm, cow] and value.key cow the index is 1.
            // When no key matches, the result is -1 and the spinner is left as it is.
            val targetIndex = groupAxes.indexOfFirst { it.key == value.key }
            if (targetIndex >= 0 && spinnerGroupBy.selectedItemPosition != targetIndex) {
                // The activity's flag is raised only around this programmatic selection, so code
                // that reads it can tell the change did not come from the user.
                activity.isUpdatingSpinners = true
                spinnerGroupBy.setSelection(targetIndex)
                activity.isUpdatingSpinners = false
            }
        }
    }
}
