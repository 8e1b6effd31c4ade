/*
 * Declares the persistence contract for perimeter folders, the perimeters inside them, their land
 * parcels, owner groups, mortgages with their deeds and owners, and folder events. Most lookups
 * are keyed by a folder id, narrowed by a perimeter id where needed. Owners are reached either
 * through an owner group, keyed by communal account and city code, or through a mortgage's deed.
 * Folder and perimeter writes carry the acting user's name, parcel writes take it as optional, and
 * mortgage, owner and event writes take none.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.anorm.AnormPerimetersDao
import domain.perimeters.input._
import domain.perimeters.output._
import org.joda.time.DateTime

/**
 * When this trait is injected and no explicit binding is configured, Guice uses
 * AnormPerimetersDao, so a module can bind another implementation instead.
 */
@ImplementedBy(classOf[AnormPerimetersDao])
trait PerimetersDao {

  // Perimeters Folder
  def getAll: Seq[PerimetersFolder]
  def createPerimetersFolder(perimetersFolderInput: PerimetersFolderInput, user: String): Int
  def updatePerimetersFolder(perimetersFolder: PerimetersFolder, user: String): Int
  def deletePerimetersFolder(folderId: Int): Int
  def getPerimetersFolderPrivateOwners(folderId: Int): Seq[PrivateOwner]
  def getPerimetersFolderCompanyOwners(folderId: Int): Seq[CompanyOwner]

  // Perimeters
  def getPerimeters(folderId: Int): Seq[Perimeter]
  def getPerimeter(folderId: Int, perimeterId: Int): Option[Perimeter]
  /**
   * Unlike every other create method here, which returns a single Int, this one returns a pair of
   * integers, so callers must read both values.
   */
  def createPerimeter(perimeterInput: PerimeterInput, user: String): (Int, Int)
  def updatePerimeter(perimeter: Perimeter, user: String): Int
  def deletePerimeter(folderId: Int, perimeterId: Int): Int
  /**
   * Resolves a perimeter name only within the given folder and yields None when nothing matches.
   */
  def getPerimeterId(folderId: Int, name: String): Option[Int]

  // Parcels
  def getFolderParcels(folderId: Int): Seq[PerimeterParcelOwners]
  def getParcels(folderId: Int, perimeterId: Int): Seq[PerimeterParcelOwners]
  def createParcel(perimeterParcelInput: PerimeterParcelInput, user : Option[String]): Int
  def updateParcel(perimeterParcel: PerimeterParcel, user : Option[String]): Int
  def deleteParcel(folderId: Int, perimeterId: Int, parcelId: Int): Int
  def searchParcels(searchParcelsInput: SearchParcelsInput): Seq[Parcel]

  // Owners groups
  def getOwnersGroups(folderId: Int, perimeterId: Int): Seq[OwnerGroup]
  def getOwnerGroups(communalAccount: String, cityCode: String) : Seq[OwnerGroup]
  def getPrivateGroupsOwners(group: String, cityCode: String): Seq[PrivateOwnerGroup]
  def getCompanyGroupsOwners(group: String, cityCode: String): Seq[CompanyOwnerGroup]

  // Mortgages
  def searchMortgages(publicationNumber: String, cityCode: String): Seq[Mortgage]
  def getMortgages: Seq[Mortgage]
  def getDeed(mortgageId: Int): Seq[Deed]
  def createMortgage(mortgageInput: MortgageInput): Int
  def updateMortgage(mortgage: Mortgage): Int
  def deleteDeed(mortgageId: Int): Int

  // Owners
  def getDeedPrivateOwners(mortgageId: Int): Seq[PrivateOwner]
  def getDeedCompanyOwners(mortgageId: Int): Seq[CompanyOwner]
  /**
   * A private owner is matched on name together with birth date, whereas a company owner is
   * matched on name alone.
   */
  def getPrivateOwner(name: String, birthdate: DateTime): Option[PrivateOwner]
  def getCompanyOwner(name: String): Option[CompanyOwner]

  // Create owners
  def createOwnerGroup(communalAccount: String, cityCode: String): Int
  def addPrivateOwnersToGroup(groupId: Int, privateOwners: Seq[PrivateOwnerInput]): Int
  def addCompanyOwnersToGroup(groupId: Int, companyOwners: Seq[CompanyOwnerInput]): Int

  // Update owner
  def updatePrivateOwners(privateOwners: Seq[PrivateOwner]): Int
  def updateCompanyOwners(companyOwners: Seq[CompanyOwner]): Int

  // Delete owner
  def deletePrivateOwners(privateOwnersIds: Seq[Int]): Int
  def deleteCompanyOwners(companyOwnersIds: Seq[Int]): Int

  // Perimeters folder event
  def getPerimeterFolderLastEvent(folderId: Int): Option[PerimeterFolderEvent]
  def createPerimeterFolderEvent(perimeterFolderEventInput: PerimeterFolderEventInput): Int
}
