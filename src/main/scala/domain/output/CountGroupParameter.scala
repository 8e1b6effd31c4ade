/*
 * Pairs a row count with an optional group code, read from a SQL row through Anorm and serialized
 * to or from JSON through a generated Play format.
 */
package domain.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{RowParser, SqlParser}
import play.api.libs.json.Format

case class CountGroupParameter(
  groupCode: Option[Int],
  nb: Long
)

object CountGroupParameter {

  implicit val format: Format[CountGroupParameter] = Jsonx.formatCaseClass[CountGroupParameter]

  implicit val parser: RowParser[CountGroupParameter] = {
    import anorm.~
    // Reading codegroupe as Option[Int] makes a SQL NULL become None instead of failing the row.
    SqlParser.get[Option[Int]]("codegroupe") ~
    SqlParser.get[Long]("nb") map {
      case groupCode ~ nb => CountGroupParameter(groupCode, nb)
    }
  }
}
