package domain.perimeters.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{Macro, RowParser}
import play.api.libs.json.Format

/** A mortgage and the owners that its deed names. */
case class Mortgage(id: Int, publicationNumber: String, cityCode: String, privateOwnerIds: List[Int], companyOwnerIds: List[Int])

object Mortgage {
  implicit val format: Format[Mortgage] = Jsonx.formatCaseClass[Mortgage]
  implicit val parser: RowParser[Mortgage] = Macro.namedParser[Mortgage]
}

/** One deed row: a mortgage naming one private or one company owner. */
case class Deed(mortgageId: Int, privateOwnerId: Option[Int], companyOwnerId: Option[Int])

object Deed {
  implicit val format: Format[Deed] = Jsonx.formatCaseClass[Deed]
  implicit val parser: RowParser[Deed] = Macro.namedParser[Deed]
}
