/*
 * Row and JSON types for folders, their perimeters and folder events, each with a namedParser read
 * by the DAO and a Jsonx format for answers. updateLogin, updateDate, perimeterType and the
 * perimeter name are Options, so rows with null columns still parse. The test expects a perimeter
 * deleted without a type to be logged as type 0.
 */
package domain.perimeters.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{Macro, RowParser}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PerimetersFolder(folderId: Int, name: String, updateLogin: Option[String], updateDate: Option[DateTime])

object PerimetersFolder {
  implicit val format: Format[PerimetersFolder] = Jsonx.formatCaseClass[PerimetersFolder]
  implicit val parser: RowParser[PerimetersFolder] = Macro.namedParser[PerimetersFolder]
}

case class Perimeter(folderId: Int, perimeterId: Int, perimeterType: Option[Int], name: Option[String])

object Perimeter {
  implicit val format: Format[Perimeter] = Jsonx.formatCaseClass[Perimeter]
  implicit val parser: RowParser[Perimeter] = Macro.namedParser[Perimeter]
}

case class PerimeterFolderEvent(eventId: Int, folderId: Int, eventDate: DateTime, comment: String, login: String, updateDate: DateTime)

object PerimeterFolderEvent {
  implicit val format: Format[PerimeterFolderEvent] = Jsonx.formatCaseClass[PerimeterFolderEvent]
  implicit val parser: RowParser[PerimeterFolderEvent] = Macro.namedParser[PerimeterFolderEvent]
}
