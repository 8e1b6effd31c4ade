// Stand-in for the maker's fr.aquasys.utils library (not served): the members this module calls.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

object CommonReadUtil {
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]
  val idsRead: Reads[Seq[Int]] = (JsPath \ "ids").read[Seq[Int]]
}

object DateUtil {
  def getDateWithHourMini(date: DateTime): String = date.toString("dd/MM/yyyy HH:mm")
}

/** Dates travel in JSON as epoch milliseconds. */
object DateTimeFormatUtil {
  implicit val dateTimeFormat: Format[DateTime] =
    Format(Reads.of[Long].map(new DateTime(_)), Writes(date => JsNumber(date.getMillis)))
}
