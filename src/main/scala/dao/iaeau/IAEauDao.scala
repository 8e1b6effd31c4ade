/*
 * Sends a qualitometer's measures to a remote processing chain over HTTP and turns its reply into
 * HypeResult values. getHype builds a JSON request naming the chain and its input column layout,
 * posts it through the implicit WSClient, blocks for the reply and validates it as IAEauResult.
 * Each data entry of the first result can yield up to four analyses, and only those that are
 * present are kept. Empty input, an unreadable reply and any caught exception all end in an empty
 * sequence.
 */
package dao.iaeau

import javax.inject.Singleton

import domain.iaeau.{HypeData, HypeResult}
import fr.aquasys.daeau.iaeau.model.IAEauResult
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateTimeFormatUtil._
import play.api.libs.json.Json
import play.api.libs.ws.WSClient
import utils.IAEauConstants

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class IAEauDao {
  def getHype(user: String, qualitometerId: Double, hypeDatas: Seq[HypeData])
             (implicit logUtil: LogUtil, ws: WSClient): Seq[HypeResult] = {
    // With no measures, no request is sent at all.
    if(hypeDatas.nonEmpty) {
      try {
        val url = IAEauConstants.IAEAU_CHAIN_URL + "CONFORMITE_QUALITE"
        val content = Json.obj(
          "sieauUser" -> user,
          "batchCode" -> "SIEAU",
          "sieauInstance" -> System.getenv("APPLICATION_NAME"),
          "chainCode" -> "HYPE",
          "overrideInputNodes" -> Json.arr(1), //identifiant de la configuration commençant à 1 (ordre de la liste inputs)
          "outputsToTake" -> Json.arr(2), // identifiant des sorties SIEau à traiter
          "inputs" -> Json.arr(
            Json.obj(
              "id" -> 1, //identifiant de la configuration à commencer à 1
              "idFormat" -> "hypeData",
              "dataColumns" -> Json.arr(
                Json.obj(
                  "column" -> 1,
                  "name" -> "BSS_CODE",
                  "dataFormat" -> "text"),
                Json.obj(
                  "column" -> 3,
                  "name" -> "SAMPLE_DATE",
                  "dataFormat" -> "timestamp"),
                Json.obj(
                  "column" -> 10,
                  "name" -> "REMARK_CODE",
                  "dataFormat" -> "integer"),
                Json.obj(
                  "column" -> 8,
                  "name" -> "ANALYSIS_RESULT",
                  "dataFormat" -> "number"),
                Json.obj(
                  "column" -> 7,
                  "name" -> "PARAMETER_CODE",
                  "dataFormat" -> "integer"),
                Json.obj(
                  "column" -> 42,
                  "name" -> "NAME_UNIT",
                  "dataFormat" -> "text"),
                Json.obj(
                  "column" -> 41,
                  "name" -> "NAME_PARAMETER",
                  "dataFormat" -> "text")
              )
            )),
          "data" -> Json.toJson(
            hypeDatas.sortBy(_.measureDate.toDate).map { hd =>
              // Rows are sorted by measure date, so the chain receives them in time order. Each
              // row puts the measure date second, the measure fourth and the parameter code fifth,
              // and the other positions hold fixed literals.
              Json.arr("BSS",hd.measureDate,"1", hd.measure, hd.parameterCode, "unit", "param")
            })
        )
        // The calling thread blocks until the reply arrives or five minutes pass. A timeout
        // throws, and the catch below handles it.
        val result = Await.result(ws.url(url).withHeaders(("Authorization", "token")).post(content), 5.minutes).json
        // A reply that does not read as a sequence of IAEauResult is logged and gives an empty
        // result.
        result.validate[Seq[IAEauResult]].fold(err => {
          logUtil.error(err.toString())
          Seq()
        }, read => {

          // Only the first result is read. An empty list makes head throw, and the catch also
          // turns that into an empty sequence.
          read.head.data.flatMap(res => {
            val mannKendall = HypeResult.mannKendallResult(res, qualitometerId)
            val linearRegression = HypeResult.linearRegressionResult(res, qualitometerId)
            val averageBreak = HypeResult.averageBreakResult(res, qualitometerId)
            val trendBreak = HypeResult.trendBreakResult(res, qualitometerId)
            // Each builder returns an Option, so one entry yields between zero and four results,
            // always in this order.
            Seq(mannKendall, linearRegression, averageBreak, trendBreak).filter(_.nonEmpty).map(_.get)
          })
        })
      } catch {
        // Any Exception here, whether from the network, a timeout or parsing, is logged and ends
        // in an empty sequence.
        case e: Exception => logUtil.error(e.getMessage)
          Seq()
      }
    } else {
      Seq()
    }
  }
}
