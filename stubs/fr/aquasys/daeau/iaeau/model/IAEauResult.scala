// Stand-in for the maker's IAEau model (not served): a chain result is rows of optional values.
package fr.aquasys.daeau.iaeau.model

import play.api.libs.json.{Format, Json}

case class IAVal(value: Option[Double])

object IAVal {
  implicit val format: Format[IAVal] = Json.format[IAVal]
}

case class IAEauResult(data: Seq[Seq[IAVal]])

object IAEauResult {
  implicit val format: Format[IAEauResult] = Json.format[IAEauResult]
}
