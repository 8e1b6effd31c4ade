// Stand-in for the maker's IAEau chain server (not to be had here): a small HTTP server on this machine that takes
// the HYPE chain request of dao.iaeau.IAEauDao and answers one IAEauResult computed from the posted data rows.
package iaeau

import java.net.InetSocketAddress

import com.sun.net.httpserver.HttpServer
import fr.aquasys.daeau.iaeau.model.{IAEauResult, IAVal}
import play.api.libs.json.{JsArray, Json}

object IAEauChainServer {

  /**
   * One row of 12 values from (date, measure) pairs in the order sent: 0 the Mann-Kendall S statistic, 1 Kendall's
   * tau, 2 the slope and 3 the intercept of the linear regression of measure on date; 4 to 11 absent (no break).
   */
  def hype(points: Seq[(Double, Double)]): Seq[IAVal] = {
    val n = points.size
    val s = (for (i <- 0 until n; j <- i + 1 until n) yield math.signum(points(j)._2 - points(i)._2)).sum
    val tau = if (n > 1) Some(s / (n * (n - 1) / 2.0)) else None
    val (meanDate, meanMeasure) = (points.map(_._1).sum / n, points.map(_._2).sum / n)
    val variance = points.map(p => math.pow(p._1 - meanDate, 2)).sum
    val slope = if (variance > 0) Some(points.map(p => (p._1 - meanDate) * (p._2 - meanMeasure)).sum / variance) else None
    Seq(Some(s), tau, slope, slope.map(meanMeasure - _ * meanDate)).map(IAVal) ++ Seq.fill(8)(IAVal(None))
  }

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", exchange => {
      val rows = (Json.parse(exchange.getRequestBody.readAllBytes()) \ "data").as[Seq[JsArray]]
      val answer = Json.toBytes(Json.toJson(Seq(IAEauResult(Seq(hype(rows.map(row => (row(1).as[Double], row(3).as[Double]))))))))
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, answer.length)
      exchange.getResponseBody.write(answer)
      exchange.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = println(s"IAEau chain stand-in on port ${start(args.headOption.fold(9100)(_.toInt)).getAddress.getPort}")
}
