/*
 * Case classes for the JSON request bodies of the perimeters routes, each with an implicit Format
 * built by Jsonx so a body can be validated and read or written. The tests accept bodies that
 * leave out Option fields, which then read as None. A body missing any other field fails to
 * validate. DateTime fields use the formats imported from DateTimeFormatUtil, and the test sends
 * them as epoch milliseconds.
 */
package domain.perimeters.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PerimetersFolderInput(name: String)

object PerimetersFolderInput {
  implicit val format: Format[PerimetersFolderInput] = Jsonx.formatCaseClass[PerimetersFolderInput]
}

/**
 * perimeterType is required here although Perimeter holds it as an Option. The test expects a body
 * without it to answer code 400.
 */
case class PerimeterInput(folderId: Int, perimeterType: Int, name: Option[String])

object PerimeterInput {
  implicit val format: Format[PerimeterInput] = Jsonx.formatCaseClass[PerimeterInput]
}

/**
 * createPerimeterFolderEvent stores all five fields as given, including both dates.
 */
case class PerimeterFolderEventInput(folderId: Int, eventDate: DateTime, comment: String, login: String, updateDate: DateTime)

object PerimeterFolderEventInput {
  implicit val format: Format[PerimeterFolderEventInput] = Jsonx.formatCaseClass[PerimeterFolderEventInput]
}

case class PerimetersParcelsInput(folderId: Int, perimeterId: Int)

object PerimetersParcelsInput {
  implicit val format: Format[PerimetersParcelsInput] = Jsonx.formatCaseClass[PerimetersParcelsInput]
}

case class PerimetersParcelInput(folderId: Int, perimeterId: Int, parcelId: Int)

object PerimetersParcelInput {
  implicit val format: Format[PerimetersParcelInput] = Jsonx.formatCaseClass[PerimetersParcelInput]
}

/**
 * communalAccount is not a perimeter_parcel column; it selects or creates the owner group of the
 * new parcel.
 */
case class PerimeterParcelInput(folderId: Int, perimeterId: Int, cityCode: String, section: String, number: String, communalAccount: String)

object PerimeterParcelInput {
  implicit val format: Format[PerimeterParcelInput] = Jsonx.formatCaseClass[PerimeterParcelInput]
}

/**
 * A None section or number matches any value in the parcel search.
 */
case class SearchParcelsInput(cityCode: String, section: Option[String], number: Option[String])

object SearchParcelsInput {
  implicit val format: Format[SearchParcelsInput] = Jsonx.formatCaseClass[SearchParcelsInput]
}

case class MortgageInput(publicationNumber: String, cityCode: String, privateOwnerIds: List[Int], companyOwnerIds: List[Int])

object MortgageInput {
  implicit val format: Format[MortgageInput] = Jsonx.formatCaseClass[MortgageInput]
}

/**
 * birthdate may be absent, and it is then stored as null.
 */
case class PrivateOwnerInput(name: String, birthdate: Option[DateTime])

object PrivateOwnerInput {
  implicit val format: Format[PrivateOwnerInput] = Jsonx.formatCaseClass[PrivateOwnerInput]
}

case class CompanyOwnerInput(name: String)

object CompanyOwnerInput {
  implicit val format: Format[CompanyOwnerInput] = Jsonx.formatCaseClass[CompanyOwnerInput]
}
