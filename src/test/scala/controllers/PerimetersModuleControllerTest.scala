/*
 * Integration tests that build the Play application once per JVM and invert the controller's
 * routing table into a map from routing key to handler. Each handler is called directly with a
 * JSON body and the user tester, and its string answer is parsed back to JSON. Each test instance
 * uses a nanoTime string as folder name, city code and publication number, so rows from earlier
 * runs on the shared database do not match its queries. The Parcels fixture builds a folder, a
 * perimeter, three parcels and two owner groups for the parcel, owner and mortgage tests.
 */
package controllers

import anorm._
import domain.perimeters.output._
import fr.aquasys.rabbitmq.api.constant.PerimetersRouting._
import fr.aquasys.utils.DateUtil
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json._

/** Every job goes through the routing table of PerimetersModuleController, on the PostgreSQL database of application.conf. */
object PerimetersModuleControllerTest {
  lazy val app = new GuiceApplicationBuilder().build()
  /**
   * Only the fourth element of initRPC2's result is used. Its pairs are flipped so their second
   * item becomes the map key, and an unknown key makes call throw NoSuchElementException.
   */
  lazy val handlers = app.injector.instanceOf[PerimetersModuleController].initRPC2()._4.map(entry => entry._2 -> entry._1).toMap
}

class PerimetersModuleControllerTest {
  import PerimetersModuleControllerTest._

  /**
   * JUnit 4 creates a new instance for each test method, so each test gets its own run value.
   */
  private val run = System.nanoTime.toString

  private def call(routingKey: String, body: JsValue = Json.obj()): JsValue =
    // The last argument, tester, is the user the assertions expect in updateLogin and in event
    // comments.
    Json.parse(handlers(routingKey)(body, Map(), "perimeters", "tester"))

  /**
   * The add answer is the new folderid as a JSON number.
   */
  private def newFolder(): Int = call(PERIMETERS_FOLDER_ADD, Json.obj("name" -> s"folder $run")).as[Int]

  private def newPerimeter(folderId: Int, name: String = "North"): Int =
    call(PERIMETERS_FOLDER_PERIMETERS_ADD, Json.obj("folderId" -> folderId, "perimeterType" -> 1, "name" -> name)).as[Int]

  private def folders = call(PERIMETERS_FOLDER_ALL_READ).as[Seq[PerimetersFolder]]

  private def lastEvent(folderId: Int) = call(PERIMETERS_FOLDER_LAST_EVENT_READ, Json.obj("id" -> folderId)).asOpt[PerimeterFolderEvent]

  @Test def foldersAreCreatedListedUpdatedAndDeletedWithTheirPerimeters(): Unit = {
    val folderId = newFolder()
    val folder = folders.find(_.folderId == folderId).get
    assertEquals((s"folder $run", Some("tester")), (folder.name, folder.updateLogin))
    // The copied folder keeps its folderId, so the update matches one row and answers 1.
    assertEquals(1, call(PERIMETERS_FOLDER_UPDATE, Json.toJson(folder.copy(name = "renamed"))).as[Int])
    assertEquals(Some("renamed"), folders.find(_.folderId == folderId).map(_.name))

    newPerimeter(folderId)
    // Deleting a folder that still holds a perimeter answers 1, and its perimeter listing is empty
    // afterwards.
    assertEquals(1, call(PERIMETERS_FOLDER_DELETE, Json.obj("id" -> folderId)).as[Int])
    assertFalse(folders.exists(_.folderId == folderId))
    assertEquals(Seq(), call(PERIMETERS_FOLDER_PERIMETERS_ALL_READ, Json.obj("id" -> folderId)).as[Seq[Perimeter]])
  }

  @Test def perimeterWritesLogTheirFolderEventWithTheSandreLabelElseTheTypeCode(): Unit = {
    app.injector.instanceOf[Database].withConnection { implicit c =>
      // on conflict do nothing lets the seed run on every test, giving type code 1 the label
      // Immédiat that the create comment shows.
      SQL"insert into sandre_code values (${"PERIMETRES.TYPE"}, 1, ${"Immédiat"}) on conflict do nothing".executeUpdate()
    }
    def assertLastEvent(folderId: Int, text: String): Unit = {
      val event = lastEvent(folderId).get
      // Every comment ends with le, the event date formatted by DateUtil.getDateWithHourMini, then
      // par and the user; only the leading text differs per write.
      assertEquals(s"$text le ${DateUtil.getDateWithHourMini(event.eventDate)} par tester", event.comment)
    }
    val folderId = newFolder()
    val perimeterId = newPerimeter(folderId)
    assertLastEvent(folderId, "Création du périmètre Immédiat North")

    val perimeter = Perimeter(folderId, perimeterId, Some(987654), Some("South"))
    assertEquals(1, call(PERIMETERS_FOLDER_PERIMETERS_UPDATE, Json.toJson(perimeter)).as[Int])
    // Type 987654 has no seeded label, so the comment shows the numeric code instead.
    assertLastEvent(folderId, "Mise à jour du périmètre 987654 South")
    assertEquals(Seq(perimeter), call(PERIMETERS_FOLDER_PERIMETERS_ALL_READ, Json.obj("id" -> folderId)).as[Seq[Perimeter]])

    assertEquals(1, call(PERIMETERS_FOLDER_PERIMETERS_DELETE, Json.toJson(perimeter.copy(perimeterType = None))).as[Int])
    // A delete body whose perimeterType is None is logged as type 0.
    assertLastEvent(folderId, "Suppression du périmètre 0 South")
    assertEquals(Seq(), call(PERIMETERS_FOLDER_PERIMETERS_ALL_READ, Json.obj("id" -> folderId)).as[Seq[Perimeter]])
  }

  @Test def theLastEventIsTheLatestByEventDate(): Unit = {
    val folderId = newFolder()
    assertEquals(None, lastEvent(folderId))
    // Both dates are epoch milliseconds, and this first event has the larger eventDate.
    val latest = Json.obj("folderId" -> folderId, "eventDate" -> 2000000000000L, "comment" -> "visit", "login" -> "tester", "updateDate" -> 1L)
    val eventId = call(PERIMETERS_FOLDER_EVENT_ADD, latest).as[Int]
    // This event is inserted later with an earlier date, so the assertion proves ordering by
    // eventDate and not by insertion.
    call(PERIMETERS_FOLDER_EVENT_ADD, latest ++ Json.obj("eventDate" -> 1000000000000L, "comment" -> "older"))
    assertEquals(Some(PerimeterFolderEvent(eventId, folderId, new DateTime(2000000000000L), "visit", "tester", new DateTime(1L))), lastEvent(folderId))
  }

  @Test def aBodyThatDoesNotValidateAnswers400AndWritesNothing(): Unit = {
    val folderId = newFolder()
    // perimeterType is left out, so the body does not validate as PerimeterInput.
    val answer = call(PERIMETERS_FOLDER_PERIMETERS_ADD, Json.obj("folderId" -> folderId, "name" -> "no type"))
    assertEquals(JsNumber(400), (answer \ "code").get)
    // The rejected call wrote neither a perimeter nor a folder event.
    assertEquals((Seq(), None), (call(PERIMETERS_FOLDER_PERIMETERS_ALL_READ, Json.obj("id" -> folderId)).as[Seq[Perimeter]], lastEvent(folderId)))
  }

  /** A folder, a perimeter, and parcels 1 and 2 of communal account A and 3 of B, in a city of this run. */
  private class Parcels {
    val folderId = newFolder()
    val perimeterId = newPerimeter(folderId)
    val keys = Json.obj("folderId" -> folderId, "perimeterId" -> perimeterId)
    /**
     * Parcel 2 shares account A and city run with parcel 1, so it reuses parcel 1's group and
     * three parcels yield two groups.
     */
    val ids = Seq("1" -> "A", "2" -> "A", "3" -> "B").map { case (number, account) =>
      call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_ADD, keys ++ Json.obj("cityCode" -> run, "section" -> "AB", "number" -> number, "communalAccount" -> account)).as[Int]
    }
    /**
     * Groups come back in groupid order, so groups(0) is A and groups(1) is B.
     */
    val groups = call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_OWNERS_GROUP_READ, keys).as[Seq[OwnerGroup]]
    def parcels = call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_ALL_READ, keys).as[Seq[PerimeterParcelOwners]]
  }

  @Test def parcelsAreCreatedInTheOwnerGroupOfTheirCommunalAccountSearchedUpdatedAndDeleted(): Unit = {
    val p = new Parcels
    assertEquals(Seq("A", "B"), p.groups.map(_.communalAccount))
    assertEquals(p.groups.take(1), call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_OWNERS_GROUPS_READ, Json.obj("communalAccount" -> "A", "cityCode" -> run)).as[Seq[OwnerGroup]])
    val parcels = p.parcels
    assertEquals(p.ids, parcels.map(_.parcel.parcelId))
    // Parcels 1 and 2 point at group A and parcel 3 at group B.
    assertEquals(Seq(p.groups(0), p.groups(0), p.groups(1)).map(_.groupId), parcels.map(_.parcel.groupId))
    // The folder-wide listing equals the perimeter listing because the folder holds only this
    // perimeter.
    assertEquals(parcels, call(PERIMETERS_FOLDER_PARCELS_ALL_READ, Json.obj("folderId" -> p.folderId)).as[Seq[PerimeterParcelOwners]])

    // With only cityCode given, the section and number filters drop, and all three parcels come
    // back sorted by section then number.
    assertEquals(Seq("1", "2", "3").map(Parcel(run, "AB", _)), call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_SEARCH, Json.obj("cityCode" -> run)).as[Seq[Parcel]])
    assertEquals(Seq(Parcel(run, "AB", "2")), call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_SEARCH, Json.obj("cityCode" -> run, "section" -> "AB", "number" -> "2")).as[Seq[Parcel]])

    // Parcel 3 is renumbered to 4 and moved into group A through the update body.
    val moved = parcels(2).parcel.copy(number = "4", groupId = p.groups(0).groupId)
    assertEquals(1, call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_UPDATE, Json.toJson(moved)).as[Int])
    assertEquals(1, call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_DELETE, p.keys ++ Json.obj("parcelId" -> p.ids(0))).as[Int])
    // After parcel 1 is deleted, the parcelid-ordered listing holds parcel 2 and then the moved
    // parcel.
    assertEquals(Seq(parcels(1).parcel, moved), p.parcels.map(_.parcel))
  }

  @Test def ownersAreAddedToAGroupReadThroughItsParcelsUpdatedAndDeleted(): Unit = {
    val p = new Parcels
    val (groupA, groupB) = (p.groups(0).groupId, p.groups(1).groupId)
    // Paul's birthdate 0 reads back as DateTime(0L), and Anne's absent birthdate reads back as
    // None.
    assertEquals(2, call(PERIMETERS_FOLDER_PRIVATE_OWNER_ADD, Json.obj("groupId" -> groupA, "privateOwners" -> Json.arr(Json.obj("name" -> "Anne"), Json.obj("name" -> "Paul", "birthdate" -> 0)))).as[Int])
    assertEquals(1, call(PERIMETERS_FOLDER_COMPANY_OWNER_ADD, Json.obj("groupId" -> groupB, "companyOwners" -> Json.arr(Json.obj("name" -> "Acme")))).as[Int])
    // Each parcel lists its group's owners, so parcels 1 and 2 of group A both show Anne and Paul,
    // and parcel 3 of group B shows none.
    assertEquals(Seq(Seq("Anne", "Paul"), Seq("Anne", "Paul"), Seq()), p.parcels.map(_.privateOwners.map(_.name)))
    assertEquals(Seq(Seq(), Seq(), Seq("Acme")), p.parcels.map(_.companyOwners.map(_.name)))

    val privateOwners = call(PERIMETERS_FOLDER_PERIMETERS_OWNERS_PRIVATE_READ, Json.obj("id" -> p.folderId)).as[Seq[PrivateOwner]]
    val companyOwners = call(PERIMETERS_FOLDER_PERIMETERS_OWNERS_COMPANY_READ, Json.obj("id" -> p.folderId)).as[Seq[CompanyOwner]]
    assertEquals((Seq("Anne", "Paul"), Seq(None, Some(new DateTime(0L))), Seq("Acme")), (privateOwners.map(_.name), privateOwners.map(_.birthdate), companyOwners.map(_.name)))
    // ownerGroup carries the communal account A, not a groupid.
    val owners = call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_OWNERS_SEARCH, Json.obj("ownerGroup" -> "A", "cityCode" -> run)).as[Owner]
    assertEquals((privateOwners.map(o => PrivateOwnerGroup(o.id, groupA, o.name, o.birthdate, "A", run)), Seq()), (owners.privateOwners, owners.companyOwners))

    assertEquals(1, call(PERIMETERS_FOLDER_PRIVATE_OWNER_UPDATE, Json.obj("privateOwners" -> Seq(privateOwners(0).copy(name = "Annie")))).as[Int])
    // Changing groupId moves Acme from group B to group A, so the next search for A lists it.
    assertEquals(1, call(PERIMETERS_FOLDER_COMPANY_OWNER_UPDATE, Json.obj("companyOwners" -> Seq(companyOwners(0).copy(groupId = groupA)))).as[Int])
    // Deleting Paul's id answers 1, leaving Annie as group A's only private owner.
    assertEquals(1, call(PERIMETERS_FOLDER_PRIVATE_OWNER_DELETE, Json.obj("ids" -> Seq(privateOwners(1).id))).as[Int])
    val after = call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_OWNERS_SEARCH, Json.obj("ownerGroup" -> "A", "cityCode" -> run)).as[Owner]
    assertEquals((Seq("Annie"), Seq("Acme")), (after.privateOwners.map(_.name), after.companyOwners.map(_.name)))
    assertEquals(1, call(PERIMETERS_FOLDER_COMPANY_OWNER_DELETE, Json.obj("ids" -> Seq(companyOwners(0).id))).as[Int])
    assertEquals(Seq(), call(PERIMETERS_FOLDER_PERIMETERS_OWNERS_COMPANY_READ, Json.obj("id" -> p.folderId)).as[Seq[CompanyOwner]])
  }

  @Test def mortgagesAreCreatedSearchedUpdatedAndDeletedWithTheOwnersTheirDeedNames(): Unit = {
    val p = new Parcels
    call(PERIMETERS_FOLDER_PRIVATE_OWNER_ADD, Json.obj("groupId" -> p.groups(0).groupId, "privateOwners" -> Json.arr(Json.obj("name" -> "Anne"))))
    call(PERIMETERS_FOLDER_COMPANY_OWNER_ADD, Json.obj("groupId" -> p.groups(0).groupId, "companyOwners" -> Json.arr(Json.obj("name" -> "Acme"))))
    val owners = call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_OWNERS_SEARCH, Json.obj("ownerGroup" -> "A", "cityCode" -> run)).as[Owner]
    // Group A holds exactly one owner of each kind here, so head picks Anne and Acme.
    val (anne, acme) = (owners.privateOwners.head.id, owners.companyOwners.head.id)
    def deedOwners(mortgageId: Int) = {
      val answer = call(PERIMETERS_DEED_READ, Json.obj("id" -> mortgageId))
      ((answer \ "privateOwners").as[Seq[PrivateOwner]].map(_.id), (answer \ "companyOwners").as[Seq[CompanyOwner]].map(_.id))
    }
    def search = call(PERIMETERS_FOLDER_PERIMETERS_PARCELS_MORTGAGES_SEARCH, Json.obj("publicationNumber" -> run, "cityCode" -> run)).as[Seq[Mortgage]]

    // The mortgage names only Anne; the empty company list writes no company deed.
    val id = call(PERIMETERS_DEED_ADD, Json.obj("publicationNumber" -> run, "cityCode" -> run, "privateOwnerIds" -> Seq(anne), "companyOwnerIds" -> Seq[Int]())).as[Int]
    assertEquals(Seq(Mortgage(id, run, run, List(anne), List())), search)
    assertTrue(call(PERIMETERS_MORTGAGE_ALL_READ).as[Seq[Mortgage]].contains(search.head))
    assertEquals((Seq(anne), Seq()), deedOwners(id))

    // The update replaces the deed owners wholesale: Anne is dropped and Acme becomes the only
    // owner.
    assertEquals(1, call(PERIMETERS_DEED_UPDATE, Json.toJson(Mortgage(id, run, run, List(), List(acme)))).as[Int])
    assertEquals((Seq(), Seq(acme)), deedOwners(id))
    assertEquals(1, call(PERIMETERS_DEED_DELETE, Json.obj("id" -> id)).as[Int])
    // After deletion the search finds nothing and the deed read lists no owners of either kind.
    assertEquals((Seq(), (Seq(), Seq())), (search, deedOwners(id)))
  }
}
