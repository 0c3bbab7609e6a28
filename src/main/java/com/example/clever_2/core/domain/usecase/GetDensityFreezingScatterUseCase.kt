/*
 * Fetches density-versus-freezing-point scatter points for a time range from the analytics
 * repository, optionally narrowed to a farm and a cow. It returns the points together with the
 * fixed norm ranges of both metrics and the number of points outside them. The outlier check reads
 * x against the density norm and y against the freezing-point norm, so the metric order in the
 * repository call must stay in step with it.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.analytics.Metric
import com.example.clever_2.core.model.analytics.MetricNorms
import com.example.clever_2.core.model.analytics.NormRange
import com.example.clever_2.core.model.analytics.ScatterPoint
import com.example.clever_2.core.model.repository.AnalyticsRepository
import javax.inject.Inject

class GetDensityFreezingScatterUseCase @Inject constructor(
    private val repo: AnalyticsRepository,
) {
    data class Params(
        val from: Long,
        val to: Long,
        val farm: String? = null,
        val cow: String? = null,
    )

    data class ScatterData(
        val points: List<ScatterPoint>,
        val densityNorm: NormRange?,
        val freezingNorm: NormRange?,
        val outlierCount: Int,
    )

    suspend operator fun invoke(p: Params): kotlin.Result<ScatterData> {
        /**
         * A failed repository result passes through map unchanged; norms and counts are computed
         * only on success.
         */
        return repo.scatterForMetrics(
            p.from,
            p.to,
            p.farm,
            p.cow,
            Metric.DENSITY,
            Metric.FREEZING_POINT,
        ).map { pts ->
            val nd = MetricNorms.DENSITY
            val nf = MetricNorms.FREEZING_POINT
            // A point is an outlier if either present coordinate falls outside its norm
            val out = pts.count { pt ->
                (pt.x?.let { !nd.isInside(it) } ?: false) ||
                (pt.y?.let { !nf.isInside(it) } ?: false)
            }
            ScatterData(
                points = pts,
                densityNorm = nd,
                freezingNorm = nf,
                outlierCount = out
            )
        }
    }
}
