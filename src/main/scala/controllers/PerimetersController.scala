/*
 * Request handlers for perimeter folders, perimeters, parcels, owners, owner groups, mortgages
 * (deeds) and folder events, each taking a JSON message plus headers, module and user name and
 * returning a JSON string. Every handler validates the message against a Reads, which is either an
 * implicit format of a domain type or one of the small Reads values declared beside it. On failure
 * it returns ErrorUtil.jsonError with the validation errors and code 400; on success it passes the
 * parsed values to PerimetersDao and serializes what comes back. Creating, updating or deleting a
 * perimeter also writes a folder event, whose text comes from getPerimeterFolderEventMessage and a
 * label lookup in SandreCodeDao. The handlers keep no mutable state of their own and share only
 * the injected DAOs.
 */
package controllers

import javax.inject.Inject

import dao.itf.PerimetersDao
import domain.perimeters.input._
import domain.perimeters.output._
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.readFileUtil.ExcelToCSVUtil
import fr.aquasys.utils.{CommonReadUtil, DateUtil}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, _}

/**
 * The constructor dependencies are implicit, so they are also in implicit scope inside the class
 * body. Handlers are independent of each other and need no particular call order.
 */
class PerimetersController @Inject() (implicit logUtil: LogUtil, perimetersDao: PerimetersDao, excelToCSVUtil: ExcelToCSVUtil,
                                      sandreCodeDao : SandreCodeDao) {

  /**
   * The message is never read, so any payload gives the same result: whatever perimetersDao.getAll
   * returns, written with its implicit Writes.
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(perimetersDao.getAll).toString

  def createPerimetersFolder(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Parsing uses the implicit Reads for PerimetersFolderInput from the wildcard-imported input
    // package; the user name is passed separately to the DAO rather than read from the JSON.
    message.validate[PerimetersFolderInput].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to create deed :" + error.toString, 400)
      },
      perimetersFolder => Json.toJson(perimetersDao.createPerimetersFolder(perimetersFolder, user)).toString
    )

  def updatePerimetersFolder(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Update validates the full output model PerimetersFolder rather than an input type, so the
    // JSON must match that model's format.
    message.validate[PerimetersFolder].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to update perimeters folder :" + error.toString, 400)
      },
      perimetersFolder => Json.toJson(perimetersDao.updatePerimetersFolder(perimetersFolder, user)).toString
    )

  def deletePerimetersFolder(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // CommonReadUtil.idReads extracts a single Int id; the same Reads serves every id-only handler
    // below, so they all accept the same message shape.
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to delete perimeters folder :" + error.toString, 400)
      },
      perimeterFolderId => Json.toJson(perimetersDao.deletePerimetersFolder(perimeterFolderId)).toString
    )

  def getPerimetersFolderPrivateOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get perimeter folder private owners :" + error.toString, 400)
      },
      perimeterFolderId => Json.toJson(perimetersDao.getPerimetersFolderPrivateOwners(perimeterFolderId)).toString
    )

  def getPerimetersFolderCompanyOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get perimeter folder company owners :" + error.toString, 400)
      },
      perimeterFolderId => Json.toJson(perimetersDao.getPerimetersFolderCompanyOwners(perimeterFolderId)).toString
    )

  def getPerimeters(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get perimeters :" + error.toString, 400)
      },
      perimeterFolderId => Json.toJson(perimetersDao.getPerimeters(perimeterFolderId)).toString
    )

  def createPerimeter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[PerimeterInput].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to add perimeter :" + error.toString, 400)
      },
      perimeter => {
        // The DAO returns a pair, and only its first element, the new perimeter id, is kept and
        // returned to the caller.
        val (newPerimeterId, _) = perimetersDao.createPerimeter(perimeter, user)
        // One timestamp is taken and used for the event start date, the date written in the event
        // text and the last event argument, so all three agree.
        val eventStartDate = DateTime.now

        // The event is written only after createPerimeter returns, so an exception in the insert
        // leaves no event behind.
        perimetersDao.createPerimeterFolderEvent(PerimeterFolderEventInput(perimeter.folderId, eventStartDate,
          getPerimeterFolderEventMessage("Création", perimeter.perimeterType, perimeter.name, eventStartDate, user), user, eventStartDate))

        Json.toJson(newPerimeterId).toString
      }
    )

  def updatePerimeter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Perimeter].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to update perimeter :" + error.toString, 400)
      },
      perimeterOutput => {
        // Here the event is recorded before the DAO update runs, so it is written even if
        // updatePerimeter then throws.
        val eventStartDate = DateTime.now
        // A missing perimeterType becomes 0 before the label lookup; if no code 0 label exists,
        // the raw 0 appears in the event text.
        perimetersDao.createPerimeterFolderEvent(PerimeterFolderEventInput(perimeterOutput.folderId, eventStartDate,
          getPerimeterFolderEventMessage("Mise à jour", perimeterOutput.perimeterType.getOrElse(0), perimeterOutput.name, eventStartDate, user), user, eventStartDate))
        Json.toJson(perimetersDao.updatePerimeter(perimeterOutput, user)).toString
      }
    )

  def deletePerimeter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Perimeter].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to delete perimeter :" + error.toString, 400)
      },
      perimeterOutput => {
        val eventStartDate = DateTime.now
        // The whole Perimeter is parsed, but only folderId and perimeterId select the row to
        // delete; type and name serve only the event text, which is written before the deletion.
        perimetersDao.createPerimeterFolderEvent(PerimeterFolderEventInput(perimeterOutput.folderId, eventStartDate,
          getPerimeterFolderEventMessage("Suppression", perimeterOutput.perimeterType.getOrElse(0), perimeterOutput.name, eventStartDate, user), user, eventStartDate))
        Json.toJson(perimetersDao.deletePerimeter(perimeterOutput.folderId, perimeterOutput.perimeterId)).toString
      }
    )

  /**
   * Unlike CommonReadUtil.idReads, this Reads takes the folder id from a field named folderId.
   */
  val getFolderParcelsRead : Reads[Int] =
    (JsPath \ "folderId").read[Int]

  def getFolderParcels(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](getFolderParcelsRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get folder parcels :" + error.toString, 400)
      },
      folderId => {
        Json.toJson(perimetersDao.getFolderParcels(folderId)).toString
      }
    )

  def getParcels(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[PerimetersParcelsInput].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get parcels :" + error.toString, 400)
      },
      perimeter => {
        // The same PerimetersParcelsInput shape, with folderId and perimeterId, also drives
        // getOwnersGroups and deleteParcel.
        Json.toJson(perimetersDao.getParcels(perimeter.folderId, perimeter.perimeterId)).toString
      }
    )

  def createParcel(message: JsValue, headers: Map[String, Any], module: String, user: String) : String =
    message.validate[PerimeterParcelInput].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to create parcel :" + error.toString, 400)
      },
      parcel => {
        // The DAO takes the author as an Option, so the always-present user name is wrapped in
        // Some; updateParcel does the same.
        Json.toJson(perimetersDao.createParcel(parcel, Some(user))).toString
      }
    )

  def updateParcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[PerimeterParcel].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to update parcel :" + error.toString, 400)
      },
      parcel => {
        Json.toJson(perimetersDao.updateParcel(parcel, Some(user))).toString
      }
    )

  def deleteParcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[PerimetersParcelInput].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to delete parcel :" + error.toString, 400)
      },
      parcel => {
        // Deletion needs all three keys, folder, perimeter and parcel, read from the same input
        // type used for listing parcels.
        Json.toJson(perimetersDao.deleteParcel(parcel.folderId, parcel.perimeterId, parcel.parcelId)).toString
      }
    )

  def getOwnersGroups(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[PerimetersParcelsInput].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get owners groups :" + error.toString, 400)
      },
      perimeter => {
        // Owner groups are looked up by the folder and perimeter pair, not by a single id.
        Json.toJson(perimetersDao.getOwnersGroups(perimeter.folderId, perimeter.perimeterId)).toString
      }
    )

  def searchParcels(message: JsValue, headers: Map[String, Any], module: String, user: String) : String =
    message.validate[SearchParcelsInput].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to search parcels :" + error.toString, 400)
      },
      searchParcelsInput => {
        // The whole SearchParcelsInput is handed to the DAO, which decides which criteria apply.
        Json.toJson(perimetersDao.searchParcels(searchParcelsInput)).toString
      }
    )

  /**
   * Both fields must be present and be strings; a missing field, or a number given for cityCode,
   * yields a JsError and therefore the 400 reply.
   */
  val searchGroupsOwnersRead : Reads[(String, String)] = (
    (JsPath \ "ownerGroup").read[String] and
    (JsPath \ "cityCode").read[String]
  ).tupled

  def searchGroupsOwners(message: JsValue, headers: Map[String, Any], module: String, user: String) : String =
    message.validate[(String, String)](searchGroupsOwnersRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to search owners groups :" + error.toString, 400)
      },
      { case (ownerGroup: String, cityCode: String) =>
        // Private and company owners come from two separate queries with the same group and city
        // code and are combined into one Owner value.
        val privateOwners = perimetersDao.getPrivateGroupsOwners(ownerGroup, cityCode)
        val companyOwners = perimetersDao.getCompanyGroupsOwners(ownerGroup, cityCode)

        Json.toJson(Owner(privateOwners, companyOwners)).toString
      }
    )

  /**
   * Same two-string pattern as searchGroupsOwnersRead, here keyed by publicationNumber together
   * with cityCode.
   */
  val searchMortgagesRead : Reads[(String, String)] = (
    (JsPath \ "publicationNumber").read[String] and
    (JsPath \ "cityCode").read[String]
  ).tupled

  def searchMortgages(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(String, String)](searchMortgagesRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to search mortgages :" + error.toString, 400)
      },
      { case (publicationNumber: String, cityCode: String) =>
        Json.toJson(perimetersDao.searchMortgages(publicationNumber, cityCode)).toString
      }
    )

  /**
   * Reads the communal account and city code pair used to fetch owner groups.
   */
  val getOwnerGroupsRead : Reads[(String, String)] = (
    (JsPath \ "communalAccount").read[String] and
    (JsPath \ "cityCode").read[String]
  ).tupled

  def getOwnerGroups(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(String, String)](getOwnerGroupsRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get owner groups by communal account :" + error.toString, 400)
      },
      { case (communalAccount: String, cityCode: String) =>
        Json.toJson(perimetersDao.getOwnerGroups(communalAccount, cityCode)).toString
      }
    )

  /**
   * Like getAll, this ignores the message and serializes the full result of
   * perimetersDao.getMortgages.
   */
  def getMortgages(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(perimetersDao.getMortgages).toString

  /**
   * The reply is built by hand as an object with companyOwners and privateOwners keys, each filled
   * by its own DAO query on the same mortgage id, and needs implicit Writes for both result types.
   */
  def getDeedOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String = message.validate[Int](CommonReadUtil.idReads).fold(
    error => {
      ErrorUtil.jsonError("Error validate Json to get deed owners :" + error.toString, 400)
    },
    mortgageId => {
      val parcelCompanyOwners = perimetersDao.getDeedCompanyOwners(mortgageId)
      val parcelPrivateOwners = perimetersDao.getDeedPrivateOwners(mortgageId)

      Json.obj(
        "companyOwners" -> parcelCompanyOwners,
        "privateOwners" -> parcelPrivateOwners
      ).toString
    }
  )

  /**
   * Create takes MortgageInput while update takes the output model Mortgage, mirroring the folder
   * handlers.
   */
  def createMortgage(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[MortgageInput].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to add mortgage :" + error.toString, 400)
      },
      mortgage => Json.toJson(perimetersDao.createMortgage(mortgage)).toString
    )

  def updateMortgage(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Mortgage].fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to update mortgage :" + error.toString, 400)
      },
      mortgage => Json.toJson(perimetersDao.updateMortgage(mortgage)).toString
    )

  def deleteDeed(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The id parsed here is passed to deleteDeed as the mortgage id.
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to add deed :" + error.toString, 400)
      },
      mortgageId => Json.toJson(perimetersDao.deleteDeed(mortgageId)).toString
    )

  /**
   * Each array element is parsed with the implicit Reads of PrivateOwnerInput; one invalid element
   * fails the whole message, so nothing reaches the DAO.
   */
  val addPrivateOwnersRead : Reads[(Int, Seq[PrivateOwnerInput])] = (
    (JsPath \ "groupId").read[Int] and
    (JsPath \ "privateOwners").read[Seq[PrivateOwnerInput]]
  ).tupled

  def addPrivateOwnersToGroup(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(Int, Seq[PrivateOwnerInput])](addPrivateOwnersRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to add private owners to group :" + error.toString, 400)
      },
      {case (groupId: Int, privateOwners : Seq[PrivateOwnerInput]) =>
        // The group id and the full owner list go to the DAO in one call, whose result is returned
        // serialized.
        Json.toJson(perimetersDao.addPrivateOwnersToGroup(groupId, privateOwners)).toString
      }
    )

  /**
   * Company counterpart of addPrivateOwnersRead, with the same all-or-nothing validation of the
   * array.
   */
  val addCompanyOwnersRead : Reads[(Int, Seq[CompanyOwnerInput])] = (
    (JsPath \ "groupId").read[Int] and
    (JsPath \ "companyOwners").read[Seq[CompanyOwnerInput]]
  ).tupled

  def addCompanyOwnersToGroup(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(Int, Seq[CompanyOwnerInput])](addCompanyOwnersRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to add company owners to group :" + error.toString, 400)
      },
      {case (groupId: Int, companyOwners : Seq[CompanyOwnerInput]) =>
        Json.toJson(perimetersDao.addCompanyOwnersToGroup(groupId, companyOwners)).toString
      }
    )

  /**
   * Reads a plain Seq from the privateOwners field.
   */
  val updatePrivateOwnersRead : Reads[Seq[PrivateOwner]] = (JsPath \ "privateOwners").read[Seq[PrivateOwner]]

  /**
   * The owner list is passed to the DAO in one call; an empty array validates and is passed
   * through as an empty Seq.
   */
  def updatePrivateOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Seq[PrivateOwner]](updatePrivateOwnersRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to update private owners :" + error.toString, 400)
      },
      privateOwners =>
        Json.toJson(perimetersDao.updatePrivateOwners(privateOwners)).toString
    )

  /**
   * Reads a plain Seq from the companyOwners field.
   */
  val updateCompanyOwnersRead : Reads[Seq[CompanyOwner]] = (JsPath \ "companyOwners").read[Seq[CompanyOwner]]

  /**
   * Mirrors updatePrivateOwners for company owners, with the same handling of an empty array.
   */
  def updateCompanyOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Seq[CompanyOwner]](updateCompanyOwnersRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to update company owners :" + error.toString, 400)
      },
      companyOwners =>
        Json.toJson(perimetersDao.updateCompanyOwners(companyOwners)).toString
    )

  def deletePrivateOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // CommonReadUtil.idsRead yields a Seq of ids, deleted through a single DAO call;
    // deleteCompanyOwners below uses the same Reads.
    message.validate[Seq[Int]](CommonReadUtil.idsRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to delete private owners :" + error.toString, 400)
      },
      ids => Json.toJson(perimetersDao.deletePrivateOwners(ids)).toString
    )

  def deleteCompanyOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Seq[Int]](CommonReadUtil.idsRead).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to delete company owners :" + error.toString, 400)
      },
      ids => Json.toJson(perimetersDao.deleteCompanyOwners(ids)).toString
    )

  /**
   * Looks up the last event of the folder whose id idReads extracts.
   */
  def getPerimeterFolderLastEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to get last perimeter folder event :" + error.toString, 400)
      },
      perimeterFolderId =>  Json.toJson(perimetersDao.getPerimeterFolderLastEvent(perimeterFolderId)).toString
    )

  def createPerimeterFolderEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The event format is passed explicitly; a Format is also a Reads, so validate accepts it
    // unchanged.
    message.validate[PerimeterFolderEventInput](PerimeterFolderEventInput.format).fold(
      error => {
        ErrorUtil.jsonError("Error validate Json to add perimeter folder event :" + error.toString, 400)
      },
      perimeterFolderEventInput =>  Json.toJson(perimetersDao.createPerimeterFolderEvent(perimeterFolderEventInput)).toString
    )

  // Uses the sandre label of the perimeter type when one exists, else the raw type code
  def getPerimeterFolderEventMessage(message: String, perimeterType: Int, name: Option[String], startDate: DateTime, user: String) : String = {
    // The result is an Option, looked up by the fixed code list name and the numeric perimeter
    // type.
    val perimeterTypeSandre = sandreCodeDao.findByCode("PERIMETRES.TYPE", perimeterType)

    // Example: "Suppression", type 3 with no label found, name Some("P1"), user "bob" gives
    // "Suppression du périmètre 3 P1 le <date> par bob", the date coming from
    // DateUtil.getDateWithHourMini. With name None, getOrElse gives an empty string, so two spaces
    // come before "le".
    message + " du périmètre " + {
      if(perimeterTypeSandre.isDefined)
        perimeterTypeSandre.get.name
      else
        perimeterType
    } + " " + name.getOrElse("") + " le " + DateUtil.getDateWithHourMini(startDate) + " par " + user
  }
}
