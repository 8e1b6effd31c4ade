import controllers.PerimetersModuleController
import play.api.inject.guice.GuiceApplicationBuilder

/** Starts the perimeters module: builds the application from application.conf and serves its routing keys until stopped. */
object PerimetersApplication {
  def main(args: Array[String]): Unit =
    new GuiceApplicationBuilder().build().injector.instanceOf[PerimetersModuleController].startRPC2()
}
