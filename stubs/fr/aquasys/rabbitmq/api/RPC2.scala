// Stand-in for the maker's fr.aquasys.rabbitmq.api library (not served): the RPC module contract.
package fr.aquasys.rabbitmq.api

import play.api.Configuration
import play.api.libs.json.JsValue

class AquaparcOptions

object RoutingStore {
  val RPC_EXCHANGE = "rpc"
}

trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])
}
