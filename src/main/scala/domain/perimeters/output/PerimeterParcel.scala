/*
 * Row and JSON types for parcels. PerimeterParcel is a perimeter_parcel row keyed by folder,
 * perimeter and parcel id and linked to owners through groupId. PerimeterParcelOwners pairs it
 * with that group's owners. Parcel is the distinct city, section and number triple that parcel
 * search returns.
 */
package domain.perimeters.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{Macro, RowParser}
import play.api.libs.json.Format

case class PerimeterParcel(folderId: Int, perimeterId: Int, parcelId: Int, cityCode: String, section: String, number: String, groupId: Int)

object PerimeterParcel {
  implicit val format: Format[PerimeterParcel] = Jsonx.formatCaseClass[PerimeterParcel]
  implicit val parser: RowParser[PerimeterParcel] = Macro.namedParser[PerimeterParcel]
}

/** A perimeter parcel with the owners of its owner group. */
case class PerimeterParcelOwners(parcel: PerimeterParcel, privateOwners: Seq[PrivateOwner], companyOwners: Seq[CompanyOwner])

object PerimeterParcelOwners {
  implicit val format: Format[PerimeterParcelOwners] = Jsonx.formatCaseClass[PerimeterParcelOwners]
}

/** A cadastral identity. */
case class Parcel(cityCode: String, section: String, number: String)

object Parcel {
  implicit val format: Format[Parcel] = Jsonx.formatCaseClass[Parcel]
  implicit val parser: RowParser[Parcel] = Macro.namedParser[Parcel]
}
