// Stand-in for the maker's fr.aquasys.rabbitmq.api library (not served): the RPC module contract, whose broker side
// serves the routing keys of initRPC2() over RabbitMQ with com.rabbitmq:amqp-client.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8

import com.rabbitmq.client._
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.Configuration
import play.api.libs.json.{JsNull, JsValue, Json}

import scala.jdk.CollectionConverters._

class AquaparcOptions

object RoutingStore {
  val RPC_EXCHANGE = "rpc"
}

trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  /**
   * Connects to the broker of the configuration (rabbitmq.*), declares the exchange and the queue, binds the queue
   * for every routing key, and answers each message on its reply-to queue with the same correlation id.
   */
  def startRPC2(): Connection = {
    val (configuration, queue, exchange, entries) = initRPC2()
    val handlers = entries.map(entry => entry._2 -> entry._1).toMap
    val factory = new ConnectionFactory
    factory.setHost(configuration.get[String]("rabbitmq.host"))
    factory.setPort(configuration.get[Int]("rabbitmq.port"))
    factory.setUsername(configuration.get[String]("rabbitmq.username"))
    factory.setPassword(configuration.get[String]("rabbitmq.password"))
    val connection = factory.newConnection()
    val channel = connection.createChannel()
    channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT, true)
    channel.queueDeclare(queue, true, false, false, null)
    handlers.keys.foreach(channel.queueBind(queue, exchange, _))
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val headers: Map[String, Any] = Option(properties.getHeaders).map(_.asScala.toMap.map { case (k, v) => k -> String.valueOf(v) }).getOrElse(Map())
        def header(name: String) = headers.getOrElse(name, "").toString
        val answer = try {
          val message = if (body.isEmpty) JsNull else Json.parse(body)
          handlers(envelope.getRoutingKey)(message, headers, header("module"), header("user"))
        } catch {
          case e: Exception => ErrorUtil.jsonError(e.toString, 500)
        }
        if (properties.getReplyTo != null)
          channel.basicPublish("", properties.getReplyTo, new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), answer.getBytes(UTF_8))
      }
    })
    connection
  }
}
