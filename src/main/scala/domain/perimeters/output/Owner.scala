/*
 * Row and JSON types for parcel owners. An OwnerGroup ties a communal account in a city to a
 * groupid, and private and company owners belong to a group through groupId. The namedParser
 * macros map columns by field name, so each query feeding them must select columns of those names.
 * The Group variants add the group's account and city, taken from a join. Owner bundles both kinds
 * for the owner-search answer and has only a JSON format.
 */
package domain.perimeters.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{Macro, RowParser}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class OwnerGroup(groupId: Int, communalAccount: String, cityCode: String)

object OwnerGroup {
  implicit val format: Format[OwnerGroup] = Jsonx.formatCaseClass[OwnerGroup]
  implicit val parser: RowParser[OwnerGroup] = Macro.namedParser[OwnerGroup]
}

case class PrivateOwner(id: Int, groupId: Int, name: String, birthdate: Option[DateTime])

object PrivateOwner {
  implicit val format: Format[PrivateOwner] = Jsonx.formatCaseClass[PrivateOwner]
  implicit val parser: RowParser[PrivateOwner] = Macro.namedParser[PrivateOwner]
}

case class CompanyOwner(id: Int, groupId: Int, name: String)

object CompanyOwner {
  implicit val format: Format[CompanyOwner] = Jsonx.formatCaseClass[CompanyOwner]
  implicit val parser: RowParser[CompanyOwner] = Macro.namedParser[CompanyOwner]
}

/** A private owner with the communal account and city of its group. */
case class PrivateOwnerGroup(id: Int, groupId: Int, name: String, birthdate: Option[DateTime], communalAccount: String, cityCode: String)

object PrivateOwnerGroup {
  implicit val format: Format[PrivateOwnerGroup] = Jsonx.formatCaseClass[PrivateOwnerGroup]
  implicit val parser: RowParser[PrivateOwnerGroup] = Macro.namedParser[PrivateOwnerGroup]
}

/** A company owner with the communal account and city of its group. */
case class CompanyOwnerGroup(id: Int, groupId: Int, name: String, communalAccount: String, cityCode: String)

object CompanyOwnerGroup {
  implicit val format: Format[CompanyOwnerGroup] = Jsonx.formatCaseClass[CompanyOwnerGroup]
  implicit val parser: RowParser[CompanyOwnerGroup] = Macro.namedParser[CompanyOwnerGroup]
}

case class Owner(privateOwners: Seq[PrivateOwnerGroup], companyOwners: Seq[CompanyOwnerGroup])

object Owner {
  implicit val format: Format[Owner] = Jsonx.formatCaseClass[Owner]
}
