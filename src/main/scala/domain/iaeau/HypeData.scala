/*
 * Holds one analysis measurement taken at a station and gives it a Play JSON format derived from
 * its fields.
 */
package domain.iaeau

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class HypeData(
             stationCode: String,
             stationTypeCode: Option[String],
             parameterCode: Int,
             analysisNumber: Long,
             measureDate: DateTime,
             measure: Double,
             unitCode: Int,
             remarkCode: Int
             )

object HypeData{
  /**
   * The Jsonx macro needs an implicit JSON format in scope for every field type, DateTime
   * included, when this line compiles.
   */
  implicit val format: Format[HypeData] = Jsonx.formatCaseClass[HypeData]
}
