// Stand-in for the maker's sandre code DAO (not served): reads the sandre_code table of the same database.
package fr.aquasys.daeau.referentials.sandreCode.dao

import anorm._
import javax.inject.Inject
import play.api.db.Database

case class SandreCode(field: String, code: Int, name: String)

class SandreCodeDao @Inject()(database: Database) {
  def findByCode(field: String, code: Int): Option[SandreCode] = database.withConnection { implicit c =>
    SQL"select field, code, name from sandre_code where field = $field and code = $code".as(Macro.namedParser[SandreCode].singleOpt)
  }
}
