/*
 * Tests IAEauDao.getHype against a local HTTP chain server, whose address goes into
 * IAEAU_CHAIN_URL before any test resolves the DAO. The server computes in the order the rows
 * arrive, so the date-ordered expectations hold only if the rows reach it sorted by date.
 */
package dao.iaeau

import domain.iaeau.{HypeData, HypeResult}
import fr.aquasys.daeau.iaeau.model.IAVal
import fr.aquasys.rabbitmq.util.LogUtil
import iaeau.IAEauChainServer
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.ws.WSClient

/** getHype against the stand-in of the IAEau chain, with the WSClient and LogUtil of the application. */
class IAEauDaoTest {
  // Reading the port forces the lazy server to start once per JVM, on a free port, before either
  // test runs.
  System.setProperty("IAEAU_CHAIN_URL", s"http://localhost:${IAEauDaoTest.server.getAddress.getPort}/chain/")
  private val injector = controllers.PerimetersModuleControllerTest.app.injector
  private implicit val logUtil: LogUtil = injector.instanceOf[LogUtil]
  private implicit val ws: WSClient = injector.instanceOf[WSClient]

  private def measure(millis: Long, value: Double) = HypeData("BSS", None, 1340, 1, new DateTime(millis), value, 162, 1)

  @Test def getHypeGivesTheTrendAndRegressionOfTheMeasuresInDateOrder(): Unit = {
    // Dates are deliberately shuffled to check the ordering.
    val data = Seq(measure(3000, 5), measure(1000, 3), measure(0, 1), measure(2000, 2))
    val results = injector.instanceOf[IAEauDao].getHype("tester", 7, data)
    assertEquals(Seq("MANN_KENDALL", "LINEAR_REGRESSION"), results.map(_.statisticsType))
    // In date order the measures are 1, 3, 2, 5: S = 5 - 1, tau = 4 / 6, measure = 0.0011 * date + 1.1.
    Seq(4.0, 2.0 / 3, 0.0011, 1.1).zip(results.flatMap(r => Seq(r.result1.get, r.coefficient1.get))).foreach { case (expected, actual) =>
      // Exact equality is unsafe for 2/3 and the fitted slope, hence the tolerance.
      assertEquals(expected, actual, 1e-9)
    }
    // No measures gives no results.
    assertEquals(Seq(), injector.instanceOf[IAEauDao].getHype("tester", 7, Seq()))
  }

  @Test def hypeResultsReadTheirPositionsAndAreAbsentWithoutTheirDecidingValue(): Unit = {
    // Each position holds its own index, so each expected field shows which slot it came from;
    // slots 6 and 11 hold epoch millis for the break dates.
    val values = (0 to 11).map(i => IAVal(Some(if (i == 6 || i == 11) 1.6e12 + i else i.toDouble)))
    assertEquals(Seq(
      Some(HypeResult("MANN_KENDALL", 7, Some(0), Some(1))),
      Some(HypeResult("LINEAR_REGRESSION", 7, Some(2), Some(3))),
      Some(HypeResult("AVERAGE_RUPTURE", 7, Some(4), None, Some(new DateTime(1600000000006L)), Some(5))),
      Some(HypeResult("TREND_RUPTURE", 7, Some(7), Some(8), Some(new DateTime(1600000000011L)), Some(9), Some(10)))
    ), IAEauDaoTest.readers.map(_(values, 7)))
    // Blanking these slots makes every reader return None.
    val deciding = Seq(0, 2, 6, 11)
    assertEquals(Seq(None, None, None, None), IAEauDaoTest.readers.map(_(values.indices.map(i => if (deciding.contains(i)) IAVal(None) else values(i)), 7)))
  }
}

object IAEauDaoTest {
  /**
   * Port 0 asks the system for any free port.
   */
  lazy val server = IAEauChainServer.start(0)
  val readers: Seq[(Seq[IAVal], Double) => Option[HypeResult]] = Seq(HypeResult.mannKendallResult, HypeResult.linearRegressionResult,
    HypeResult.averageBreakResult, HypeResult.trendBreakResult)
}
