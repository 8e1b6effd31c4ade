/*
 * Implements PerimetersDao with Anorm SQL over the injected Play Database, mapping rows through
 * the companion parsers of the output case classes. Each public method borrows a connection for
 * one call and binds values through interpolation. Single statements use withConnection. Methods
 * that write several rows (a mortgage with its deeds, owner batches) use withTransaction so those
 * rows commit or roll back together. Folder, perimeter and parcel writes stamp updatelogin with
 * the given user and updatedate with DateTime.now. Parcels reach owners only through groupid, so
 * creating a parcel first resolves or creates the owner group for its communal account and city.
 */
package dao.anorm

import java.sql.Connection
import javax.inject.Inject

import _root_.anorm._
import _root_.anorm.JodaParameterMetaData._
import _root_.anorm.SqlParser.scalar
import dao.itf.PerimetersDao
import domain.perimeters.input._
import domain.perimeters.output._
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Every connection comes from the injected Database, and the only field is a constant SQL
 * fragment, so calls share no mutable state.
 */
class AnormPerimetersDao @Inject()(database: Database) extends PerimetersDao {

  // Perimeters Folder
  override def getAll: Seq[PerimetersFolder] = database.withConnection { implicit c =>
    // An empty table gives an empty Seq, and ordering by folderid keeps the listing stable between
    // calls.
    SQL"select * from perimeters_folder order by folderid".as(PerimetersFolder.parser.*)
  }

  override def createPerimetersFolder(perimetersFolderInput: PerimetersFolderInput, user: String): Int = database.withConnection { implicit c =>
    // The returning clause hands back the generated folderid. scalar[Int].single throws if the
    // statement yields no row or more than one.
    SQL"""insert into perimeters_folder (name, updatelogin, updatedate)
          values (${perimetersFolderInput.name}, $user, ${DateTime.now}) returning folderid""".as(scalar[Int].single)
  }

  override def updatePerimetersFolder(perimetersFolder: PerimetersFolder, user: String): Int = database.withConnection { implicit c =>
    // Only name and the audit columns are written, and the folder's own updateLogin and updateDate
    // are ignored in favour of user and now. The count is 0 when no folder has that folderId.
    SQL"""update perimeters_folder set name = ${perimetersFolder.name}, updatelogin = $user, updatedate = ${DateTime.now}
          where folderid = ${perimetersFolder.folderId}""".executeUpdate()
  }

  /**
   * Returns the number of deleted rows, 0 for an unknown id.
   */
  override def deletePerimetersFolder(folderId: Int): Int = database.withConnection { implicit c =>
    SQL"delete from perimeters_folder where folderid = $folderId".executeUpdate()
  }

  /**
   * Owners are reached through groups: a group counts if any parcel of the folder uses it. The
   * in-subquery lists each owner once even when several parcels share its group, so parcels 1 and
   * 2 in group A give A's owners once each.
   */
  override def getPerimetersFolderPrivateOwners(folderId: Int): Seq[PrivateOwner] = database.withConnection { implicit c =>
    SQL"""select o.* from private_owner o where o.groupid in (select groupid from perimeter_parcel where folderid = $folderId)
          order by o.id""".as(PrivateOwner.parser.*)
  }

  /**
   * Same group-based selection as getPerimetersFolderPrivateOwners, read from company_owner.
   */
  override def getPerimetersFolderCompanyOwners(folderId: Int): Seq[CompanyOwner] = database.withConnection { implicit c =>
    SQL"""select o.* from company_owner o where o.groupid in (select groupid from perimeter_parcel where folderid = $folderId)
          order by o.id""".as(CompanyOwner.parser.*)
  }

  // Perimeters
  override def getPerimeters(folderId: Int): Seq[Perimeter] = database.withConnection { implicit c =>
    SQL"select * from perimeter where folderid = $folderId order by perimeterid".as(Perimeter.parser.*)
  }

  /**
   * Both keys must match, so a perimeterId belonging to another folder gives None. singleOpt
   * throws if more than one row matches.
   */
  override def getPerimeter(folderId: Int, perimeterId: Int): Option[Perimeter] = database.withConnection { implicit c =>
    SQL"select * from perimeter where folderid = $folderId and perimeterid = $perimeterId".as(Perimeter.parser.singleOpt)
  }

  override def createPerimeter(perimeterInput: PerimeterInput, user: String): (Int, Int) = database.withConnection { implicit c =>
    // Reads every returned id and pairs the first with the count. This single-values insert yields
    // one row, so success gives (newId, 1), and ids.head throws if nothing came back.
    val ids = SQL"""insert into perimeter (folderid, perimetertype, name, updatelogin, updatedate)
          values (${perimeterInput.folderId}, ${perimeterInput.perimeterType}, ${perimeterInput.name}, $user, ${DateTime.now})
          returning perimeterid""".as(scalar[Int].*)
    (ids.head, ids.size)
  }

  override def updatePerimeter(perimeter: Perimeter, user: String): Int = database.withConnection { implicit c =>
    // The row is matched on both folderId and perimeterId, so this cannot move a perimeter to
    // another folder. The count is 0 when the pair does not exist.
    SQL"""update perimeter set perimetertype = ${perimeter.perimeterType}, name = ${perimeter.name}, updatelogin = $user,
          updatedate = ${DateTime.now} where folderid = ${perimeter.folderId} and perimeterid = ${perimeter.perimeterId}""".executeUpdate()
  }

  override def deletePerimeter(folderId: Int, perimeterId: Int): Int = database.withConnection { implicit c =>
    SQL"delete from perimeter where folderid = $folderId and perimeterid = $perimeterId".executeUpdate()
  }

  override def getPerimeterId(folderId: Int, name: String): Option[Int] = database.withConnection { implicit c =>
    // Names need not be unique. Ordering by perimeterid before headOption picks the lowest id
    // among matches, and None when nothing matches.
    SQL"select perimeterid from perimeter where folderid = $folderId and name = $name order by perimeterid".as(scalar[Int].*).headOption
  }

  // Parcels
  private def withOwners(parcels: Seq[PerimeterParcel])(implicit c: Connection): Seq[PerimeterParcelOwners] = parcels.map { parcel =>
    // Runs two queries per parcel on the caller's connection c, so n parcels cost 2n extra
    // queries. Each list holds every owner of the parcel's group, so parcels sharing a group
    // repeat the same owners.
    PerimeterParcelOwners(parcel,
      SQL"select * from private_owner where groupid = ${parcel.groupId} order by id".as(PrivateOwner.parser.*),
      SQL"select * from company_owner where groupid = ${parcel.groupId} order by id".as(CompanyOwner.parser.*))
  }

  /**
   * Lists the parcels of every perimeter in the folder, ordered by parcelid; the owner lookups
   * reuse this connection.
   */
  override def getFolderParcels(folderId: Int): Seq[PerimeterParcelOwners] = database.withConnection { implicit c =>
    withOwners(SQL"select * from perimeter_parcel where folderid = $folderId order by parcelid".as(PerimeterParcel.parser.*))
  }

  override def getParcels(folderId: Int, perimeterId: Int): Seq[PerimeterParcelOwners] = database.withConnection { implicit c =>
    withOwners(SQL"""select * from perimeter_parcel where folderid = $folderId and perimeterid = $perimeterId
          order by parcelid""".as(PerimeterParcel.parser.*))
  }

  override def createParcel(perimeterParcelInput: PerimeterParcelInput, user: Option[String]): Int = {
    val input = perimeterParcelInput
    // Reuses the lowest-groupid group already registered for this communal account and city, else
    // creates one. For example, a second parcel of account A in the same city lands in the first
    // parcel's group.
    val groupId = getOwnerGroups(input.communalAccount, input.cityCode).headOption.map(_.groupId)
      .getOrElse(createOwnerGroup(input.communalAccount, input.cityCode))
    database.withConnection { implicit c =>
      // A None user is bound as SQL null in updatelogin. The new parcelid comes from the returning
      // clause.
      SQL"""insert into perimeter_parcel (folderid, perimeterid, citycode, section, number, groupid, updatelogin, updatedate)
            values (${input.folderId}, ${input.perimeterId}, ${input.cityCode}, ${input.section}, ${input.number}, $groupId,
            $user, ${DateTime.now}) returning parcelid""".as(scalar[Int].single)
    }
  }

  override def updateParcel(perimeterParcel: PerimeterParcel, user: Option[String]): Int = database.withConnection { implicit c =>
    val parcel = perimeterParcel
    // groupid is written from the passed parcel, which is how a parcel moves between owner groups.
    // The count is 0 when the three keys match no row.
    SQL"""update perimeter_parcel set citycode = ${parcel.cityCode}, section = ${parcel.section}, number = ${parcel.number},
          groupid = ${parcel.groupId}, updatelogin = $user, updatedate = ${DateTime.now}
          where folderid = ${parcel.folderId} and perimeterid = ${parcel.perimeterId} and parcelid = ${parcel.parcelId}""".executeUpdate()
  }

  override def deleteParcel(folderId: Int, perimeterId: Int, parcelId: Int): Int = database.withConnection { implicit c =>
    SQL"""delete from perimeter_parcel where folderid = $folderId and perimeterid = $perimeterId
          and parcelid = $parcelId""".executeUpdate()
  }

  override def searchParcels(searchParcelsInput: SearchParcelsInput): Seq[Parcel] = database.withConnection { implicit c =>
    // coalesce(param, column) turns a None section or number into column = column, which drops
    // that filter. distinct collapses one cadastral triple used in several folders or perimeters.
    // Example: cityCode X, section None and number 2 returns parcel 2 of every section in X.
    SQL"""select distinct citycode, section, number from perimeter_parcel where citycode = ${searchParcelsInput.cityCode}
          and section = coalesce(${searchParcelsInput.section}, section) and number = coalesce(${searchParcelsInput.number}, number)
          order by section, number""".as(Parcel.parser.*)
  }

  // Owners groups
  override def getOwnersGroups(folderId: Int, perimeterId: Int): Seq[OwnerGroup] = database.withConnection { implicit c =>
    // Each group used by any parcel of the perimeter appears once, in groupid order.
    SQL"""select * from owner_group where groupid in
          (select groupid from perimeter_parcel where folderid = $folderId and perimeterid = $perimeterId)
          order by groupid""".as(OwnerGroup.parser.*)
  }

  override def getOwnerGroups(communalAccount: String, cityCode: String): Seq[OwnerGroup] = database.withConnection { implicit c =>
    // Requires an exact match on both account and city; createParcel relies on it to avoid a
    // second group for a known account.
    SQL"""select * from owner_group where communalaccount = $communalAccount and citycode = $cityCode
          order by groupid""".as(OwnerGroup.parser.*)
  }

  override def getPrivateGroupsOwners(group: String, cityCode: String): Seq[PrivateOwnerGroup] = database.withConnection { implicit c =>
    // The join adds the group's communalaccount and citycode to each owner row so
    // PrivateOwnerGroup can be parsed. group is compared with the communal account, not the
    // numeric groupid.
    SQL"""select o.*, g.communalaccount, g.citycode from private_owner o join owner_group g on g.groupid = o.groupid
          where g.communalaccount = $group and g.citycode = $cityCode order by o.id""".as(PrivateOwnerGroup.parser.*)
  }

  override def getCompanyGroupsOwners(group: String, cityCode: String): Seq[CompanyOwnerGroup] = database.withConnection { implicit c =>
    // Company counterpart of getPrivateGroupsOwners, with the same join and filter.
    SQL"""select o.*, g.communalaccount, g.citycode from company_owner o join owner_group g on g.groupid = o.groupid
          where g.communalaccount = $group and g.citycode = $cityCode order by o.id""".as(CompanyOwnerGroup.parser.*)
  }

  // Mortgages
  private val mortgageSelect =
    """select m.*,
      array(select privateownerid from deed where mortgageid = m.id and privateownerid is not null) as privateownerids,
      array(select companyownerid from deed where mortgageid = m.id and companyownerid is not null) as companyownerids
      from mortgage m"""

  override def searchMortgages(publicationNumber: String, cityCode: String): Seq[Mortgage] = database.withConnection { implicit c =>
    // #$ splices mortgageSelect in as raw SQL text rather than a bind parameter, since it is a
    // query fragment. Its two array subqueries collect each mortgage's deed owner ids by kind for
    // Mortgage's list fields.
    SQL"""#$mortgageSelect where m.publicationnumber = $publicationNumber and m.citycode = $cityCode
          order by m.id""".as(Mortgage.parser.*)
  }

  override def getMortgages: Seq[Mortgage] = database.withConnection { implicit c =>
    // Every mortgage with its owner id arrays, in id order.
    SQL"#$mortgageSelect order by m.id".as(Mortgage.parser.*)
  }

  override def getDeed(mortgageId: Int): Seq[Deed] = database.withConnection { implicit c =>
    // Gives one Deed per owner named, with the other owner column None; no order is imposed.
    SQL"select * from deed where mortgageid = $mortgageId".as(Deed.parser.*)
  }

  /**
   * Writes one deed row per id, private ids into privateownerid and company ids into
   * companyownerid, and nothing for empty lists. It takes the caller's connection so it joins that
   * transaction.
   */
  private def insertDeeds(mortgageId: Int, privateOwnerIds: Seq[Int], companyOwnerIds: Seq[Int])(implicit c: Connection): Unit = {
    privateOwnerIds.foreach(id => SQL"insert into deed (mortgageid, privateownerid) values ($mortgageId, $id)".executeUpdate())
    companyOwnerIds.foreach(id => SQL"insert into deed (mortgageid, companyownerid) values ($mortgageId, $id)".executeUpdate())
  }

  /**
   * The mortgage row and its deeds commit together; a failing deed insert also rolls back the
   * mortgage insert.
   */
  override def createMortgage(mortgageInput: MortgageInput): Int = database.withTransaction { implicit c =>
    val id = SQL"""insert into mortgage (publicationnumber, citycode)
          values (${mortgageInput.publicationNumber}, ${mortgageInput.cityCode}) returning id""".as(scalar[Int].single)
    insertDeeds(id, mortgageInput.privateOwnerIds, mortgageInput.companyOwnerIds)
    id
  }

  override def updateMortgage(mortgage: Mortgage): Int = database.withTransaction { implicit c =>
    // Returns the mortgage row count. Deeds are replaced, not merged: all old ones are deleted and
    // the given lists inserted, so empty lists leave the mortgage with no deeds.
    val updated = SQL"""update mortgage set publicationnumber = ${mortgage.publicationNumber}, citycode = ${mortgage.cityCode}
          where id = ${mortgage.id}""".executeUpdate()
    SQL"delete from deed where mortgageid = ${mortgage.id}".executeUpdate()
    // Deeds are inserted only when the mortgage row exists, so an unknown id writes no deed rows.
    if (updated > 0) insertDeeds(mortgage.id, mortgage.privateOwnerIds, mortgage.companyOwnerIds)
    updated
  }

  override def deleteDeed(mortgageId: Int): Int = database.withConnection { implicit c =>
    // Deletes the mortgage row by id and returns the count. The test expects that mortgage's deed
    // owners to read as empty afterwards.
    SQL"delete from mortgage where id = $mortgageId".executeUpdate()
  }

  // Owners
  override def getDeedPrivateOwners(mortgageId: Int): Seq[PrivateOwner] = database.withConnection { implicit c =>
    // Lists each owner named by any deed of the mortgage once, in id order.
    SQL"""select * from private_owner where id in (select privateownerid from deed where mortgageid = $mortgageId)
          order by id""".as(PrivateOwner.parser.*)
  }

  override def getDeedCompanyOwners(mortgageId: Int): Seq[CompanyOwner] = database.withConnection { implicit c =>
    SQL"""select * from company_owner where id in (select companyownerid from deed where mortgageid = $mortgageId)
          order by id""".as(CompanyOwner.parser.*)
  }

  override def getPrivateOwner(name: String, birthdate: DateTime): Option[PrivateOwner] = database.withConnection { implicit c =>
    // Compares name and birthdate with =, so owners whose birthdate is null never match. The
    // lowest id wins among duplicates.
    SQL"select * from private_owner where name = $name and birthdate = $birthdate order by id".as(PrivateOwner.parser.*).headOption
  }

  override def getCompanyOwner(name: String): Option[CompanyOwner] = database.withConnection { implicit c =>
    // Matches on name only; the lowest id wins among duplicates.
    SQL"select * from company_owner where name = $name order by id".as(CompanyOwner.parser.*).headOption
  }

  // Create owners
  override def createOwnerGroup(communalAccount: String, cityCode: String): Int = database.withConnection { implicit c =>
    // Always inserts a new group. Callers that want to reuse a group look it up with
    // getOwnerGroups first, as createParcel does.
    SQL"""insert into owner_group (communalaccount, citycode) values ($communalAccount, $cityCode)
          returning groupid""".as(scalar[Int].single)
  }

  override def addPrivateOwnersToGroup(groupId: Int, privateOwners: Seq[PrivateOwnerInput]): Int = database.withTransaction { implicit c =>
    // Summing the per-row counts gives the number of owners inserted, 0 for an empty list. The
    // transaction makes the batch all-or-nothing.
    privateOwners.map(owner => SQL"""insert into private_owner (groupid, name, birthdate)
          values ($groupId, ${owner.name}, ${owner.birthdate})""".executeUpdate()).sum
  }

  override def addCompanyOwnersToGroup(groupId: Int, companyOwners: Seq[CompanyOwnerInput]): Int = database.withTransaction { implicit c =>
    companyOwners.map(owner => SQL"insert into company_owner (groupid, name) values ($groupId, ${owner.name})".executeUpdate()).sum
  }

  // Update owner
  override def updatePrivateOwners(privateOwners: Seq[PrivateOwner]): Int = database.withTransaction { implicit c =>
    // Each owner is matched by id, and writing groupId can move it to another group. An unknown id
    // adds 0 to the sum instead of failing, so callers can compare the result with the list size.
    privateOwners.map(owner => SQL"""update private_owner set groupid = ${owner.groupId}, name = ${owner.name},
          birthdate = ${owner.birthdate} where id = ${owner.id}""".executeUpdate()).sum
  }

  override def updateCompanyOwners(companyOwners: Seq[CompanyOwner]): Int = database.withTransaction { implicit c =>
    companyOwners.map(owner => SQL"""update company_owner set groupid = ${owner.groupId}, name = ${owner.name}
          where id = ${owner.id}""".executeUpdate()).sum
  }

  // Delete owner
  override def deletePrivateOwners(privateOwnersIds: Seq[Int]): Int = database.withTransaction { implicit c =>
    // A repeated id counts once, because the second delete finds nothing and adds 0.
    privateOwnersIds.map(id => SQL"delete from private_owner where id = $id".executeUpdate()).sum
  }

  override def deleteCompanyOwners(companyOwnersIds: Seq[Int]): Int = database.withTransaction { implicit c =>
    companyOwnersIds.map(id => SQL"delete from company_owner where id = $id".executeUpdate()).sum
  }

  // Perimeters folder event
  override def getPerimeterFolderLastEvent(folderId: Int): Option[PerimeterFolderEvent] = database.withConnection { implicit c =>
    // Picks the latest event by eventdate, not by insertion; equal dates go to the highest
    // eventid. The result is None when the folder has no events.
    SQL"""select * from perimeter_folder_event where folderid = $folderId order by eventdate desc, eventid desc
          limit 1""".as(PerimeterFolderEvent.parser.singleOpt)
  }

  override def createPerimeterFolderEvent(perimeterFolderEventInput: PerimeterFolderEventInput): Int = database.withConnection { implicit c =>
    val event = perimeterFolderEventInput
    // Unlike the other writes, the dates and login come from the input, not from the server clock
    // or a user argument.
    SQL"""insert into perimeter_folder_event (folderid, eventdate, comment, login, updatedate)
          values (${event.folderId}, ${event.eventDate}, ${event.comment}, ${event.login}, ${event.updateDate})
          returning eventid""".as(scalar[Int].single)
  }
}
