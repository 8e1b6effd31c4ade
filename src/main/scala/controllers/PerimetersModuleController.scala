/*
 * Exposes the perimeters domain over RabbitMQ RPC by pairing operations of an injected
 * PerimetersController with routing keys from PerimetersRouting. initRPC2, the only override of
 * RPC2 here, returns the whole route table together with the Play configuration, the
 * PERIMETERS_RPC name and the shared RPC exchange. Each entry holds a handler, its routing key,
 * the runtime class of the JSON format or Reads object that goes with its payload, and an
 * AquaparcOptions slot. The class keeps no state of its own, and every handler is a
 * PerimetersController method.
 */
package controllers

import javax.inject.{Inject, Singleton}

import domain.perimeters.input._
import domain.perimeters.output.{Mortgage, Perimeter, PerimeterParcel, PerimetersFolder}
import fr.aquasys.rabbitmq.api.RoutingStore.RPC_EXCHANGE
import fr.aquasys.rabbitmq.api._
import fr.aquasys.rabbitmq.api.constant.PerimetersRouting
import fr.aquasys.utils.CommonReadUtil.{idReads, idsRead}
import play.api.Configuration
import play.api.libs.json.JsValue

/**
 * javax.inject Singleton makes the injector build a single instance, so the route table is
 * declared once; the empty first parameter list lets injection supply PerimetersController and
 * Configuration as implicit constructor arguments.
 */
@Singleton
class PerimetersModuleController @Inject()()(implicit perimetersController : PerimetersController, configuration : Configuration) extends RPC2 {
  /**
   * Handlers are passed by eta-expansion, so each must take a JsValue, a Map[String, Any] and two
   * Strings and return a String, or the list will not compile. The third element is the class of a
   * format or Reads object, not of a model: single-id routes such as folder delete use idReads,
   * while both owner deletes use idsRead. Some readers, such as getFolderParcelsRead, are members
   * of the controller rather than domain companions. Some writes take whole output models:
   * perimeter delete uses Perimeter.format and deed update uses Mortgage.format. getAll and
   * getMortgages pass None, and every entry passes None for AquaparcOptions.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, PerimetersRouting.PERIMETERS_RPC, RPC_EXCHANGE, Seq(
      (perimetersController.getAll, PerimetersRouting.PERIMETERS_FOLDER_ALL_READ, None, None),
      (perimetersController.createPerimetersFolder, PerimetersRouting.PERIMETERS_FOLDER_ADD, Some(PerimetersFolderInput.format.getClass), None),
      (perimetersController.updatePerimetersFolder, PerimetersRouting.PERIMETERS_FOLDER_UPDATE, Some(PerimetersFolder.format.getClass), None),
      (perimetersController.deletePerimetersFolder, PerimetersRouting.PERIMETERS_FOLDER_DELETE, Some(idReads.getClass), None),
      (perimetersController.getPerimetersFolderPrivateOwners, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_OWNERS_PRIVATE_READ, Some(PerimeterFolderEventInput.format.getClass), None),
      (perimetersController.getPerimetersFolderCompanyOwners, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_OWNERS_COMPANY_READ, Some(PerimeterFolderEventInput.format.getClass), None),
      (perimetersController.getPerimeters, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_ALL_READ, Some(idReads.getClass), None),
      (perimetersController.createPerimeter, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_ADD, Some(PerimeterInput.format.getClass), None),
      (perimetersController.updatePerimeter, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_UPDATE, Some(Perimeter.format.getClass), None),
      (perimetersController.deletePerimeter, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_DELETE, Some(Perimeter.format.getClass), None),
      (perimetersController.getFolderParcels, PerimetersRouting.PERIMETERS_FOLDER_PARCELS_ALL_READ, Some(perimetersController.getFolderParcelsRead.getClass), None),
      (perimetersController.getParcels, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_ALL_READ, Some(PerimetersParcelsInput.format.getClass), None),
      (perimetersController.createParcel, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_ADD, Some(PerimetersParcelInput.format.getClass), None),
      (perimetersController.updateParcel, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_UPDATE, Some(PerimeterParcel.format.getClass), None),
      (perimetersController.deleteParcel, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_DELETE, Some(PerimetersParcelInput.format.getClass), None),
      (perimetersController.getOwnersGroups, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_OWNERS_GROUP_READ, Some(PerimetersParcelsInput.format.getClass), None),
      (perimetersController.searchParcels, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_SEARCH, Some(PerimetersParcelInput.format.getClass), None),
      (perimetersController.searchGroupsOwners, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_OWNERS_SEARCH, Some(perimetersController.searchGroupsOwnersRead.getClass), None),
      (perimetersController.searchMortgages, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_MORTGAGES_SEARCH, Some(perimetersController.searchMortgagesRead.getClass), None),
      (perimetersController.getOwnerGroups, PerimetersRouting.PERIMETERS_FOLDER_PERIMETERS_PARCELS_OWNERS_GROUPS_READ, Some(perimetersController.getOwnerGroupsRead.getClass), None),
      (perimetersController.getMortgages, PerimetersRouting.PERIMETERS_MORTGAGE_ALL_READ, None, None),
      (perimetersController.getDeedOwners, PerimetersRouting.PERIMETERS_DEED_READ, Some(idReads.getClass), None),
      (perimetersController.createMortgage, PerimetersRouting.PERIMETERS_DEED_ADD, Some(MortgageInput.format.getClass), None),
      (perimetersController.updateMortgage, PerimetersRouting.PERIMETERS_DEED_UPDATE, Some(Mortgage.format.getClass), None),
      (perimetersController.deleteDeed, PerimetersRouting.PERIMETERS_DEED_DELETE, Some(idReads.getClass), None),
      (perimetersController.addPrivateOwnersToGroup, PerimetersRouting.PERIMETERS_FOLDER_PRIVATE_OWNER_ADD, Some(perimetersController.addPrivateOwnersRead.getClass), None),
      (perimetersController.addCompanyOwnersToGroup, PerimetersRouting.PERIMETERS_FOLDER_COMPANY_OWNER_ADD, Some(perimetersController.addCompanyOwnersRead.getClass), None),
      (perimetersController.updatePrivateOwners, PerimetersRouting.PERIMETERS_FOLDER_PRIVATE_OWNER_UPDATE, Some(perimetersController.updatePrivateOwnersRead.getClass), None),
      (perimetersController.updateCompanyOwners, PerimetersRouting.PERIMETERS_FOLDER_COMPANY_OWNER_UPDATE, Some(perimetersController.updateCompanyOwnersRead.getClass), None),
      (perimetersController.deletePrivateOwners, PerimetersRouting.PERIMETERS_FOLDER_PRIVATE_OWNER_DELETE, Some(idsRead.getClass), None),
      (perimetersController.deleteCompanyOwners, PerimetersRouting.PERIMETERS_FOLDER_COMPANY_OWNER_DELETE, Some(idsRead.getClass), None),
      (perimetersController.getPerimeterFolderLastEvent, PerimetersRouting.PERIMETERS_FOLDER_LAST_EVENT_READ, Some(idReads.getClass), None),
      (perimetersController.createPerimeterFolderEvent, PerimetersRouting.PERIMETERS_FOLDER_EVENT_ADD, Some(PerimeterFolderEventInput.format.getClass), None)
    ))
}
