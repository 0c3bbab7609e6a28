/*
 * Sends a group comparison request to one of two repository aggregations, chosen by the grouping
 * mode, and returns the repository's result as it is.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.analytics.GroupStats
import com.example.clever_2.core.model.analytics.Metric
import com.example.clever_2.core.model.repository.AnalyticsRepository
import javax.inject.Inject

class GetGroupComparisonUseCase @Inject constructor(
    private val repo: AnalyticsRepository
) {
    enum class GroupBy { FARM, SAMPLE_TYPE }

    data class Params(
        val from: Long,
        val to: Long,
        val metric: Metric,
        val groupBy: GroupBy,
        val farm: String? = null
    )

    suspend operator fun invoke(params: Params): Result<List<GroupStats>> =
        when (params.groupBy) {
            GroupBy.FARM ->
                repo.groupByFarm(params.from, params.to, params.metric)
            /**
             * Only this branch passes the farm filter, so with FARM grouping the farm field of
             * Params has no effect.
             */
            GroupBy.SAMPLE_TYPE ->
                repo.groupBySampleType(params.from, params.to, params.farm, params.metric)
        }
}
