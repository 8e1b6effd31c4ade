// Stand-in for the maker's fr.aquasys.rabbitmq.util library (not served): the members this module calls.
package fr.aquasys.rabbitmq.util

import play.api.Logger
import play.api.libs.json.Json

class LogUtil {
  private val logger = Logger("perimeters")

  def error(message: String): Unit = logger.error(message)
}

object ErrorUtil {
  def jsonError(message: String, code: Int): String = Json.obj("error" -> message, "code" -> code).toString
}
