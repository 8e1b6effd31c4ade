/*
 * Turns a flat sequence of IAVal outputs into typed trend-statistics results for one qualitometer.
 * Each factory reads fixed positions: indices 0–1 for MANN_KENDALL, 2–3 for LINEAR_REGRESSION, 4–6
 * for AVERAGE_RUPTURE and 7–11 for TREND_RUPTURE. Each returns None when the single position it
 * checks holds no value.
 */
package domain.iaeau

import fr.aquasys.daeau.iaeau.model.IAVal
import org.joda.time.DateTime

case class HypeResult(
  statisticsType: String,
  qualitometerId: Double,
  result1: Option[Double] = None,
  coefficient1: Option[Double] = None,
  breakDate: Option[DateTime] = None,
  result2: Option[Double] = None,
  coefficient2: Option[Double] = None)

object HypeResult{
  def mannKendallResult(iaResult: Seq[IAVal], qualitometerId: Double): Option[HypeResult] = {
    // The sequence needs at least two entries. Only the result slot is checked, so a missing
    // coefficient still yields Some with coefficient1 set to None.
    if (iaResult.head.value.isDefined){
      val result1 = iaResult.head.value
      val coeff1 = iaResult(1).value
      Some(HypeResult("MANN_KENDALL", qualitometerId, result1, coeff1))
    }else
      None
  }

  def linearRegressionResult(iaResult: Seq[IAVal], qualitometerId: Double): Option[HypeResult] = {
    if (iaResult(2).value.isDefined){
      val result1 = iaResult(2).value
      val coeff1 = iaResult(3).value
      Some(HypeResult("LINEAR_REGRESSION", qualitometerId, result1, coeff1))
    }else
      None
  }

  def averageBreakResult(iaResult: Seq[IAVal], qualitometerId: Double): Option[HypeResult] = {
    if (iaResult(6).value.isDefined){
      val result1 = iaResult(4).value
      val result2 = iaResult(5).value
      // Index 6 holds the break instant as epoch milliseconds in a Double, and toLong truncates
      // it: 1.5e12 becomes 1500000000000 ms.
      val breakDate = new DateTime(iaResult(6).value.get.toLong)
      Some(HypeResult("AVERAGE_RUPTURE", qualitometerId, result1, breakDate = Some(breakDate), result2 = result2))
    }else
      None
  }

  def trendBreakResult(iaResult: Seq[IAVal], qualitometerId: Double): Option[HypeResult] = {
    if (iaResult(11).value.isDefined){
      val result1 = iaResult(7).value
      val coeff1 = iaResult(8).value
      val result2 = iaResult(9).value
      val coeff2 = iaResult(10).value
      val breakDate = new DateTime(iaResult(11).value.get.toLong)
      Some(HypeResult("TREND_RUPTURE", qualitometerId, result1, coeff1, Some(breakDate), result2, coeff2))
    }else
      None
  }

}
