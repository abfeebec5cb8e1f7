/*
 * Models one event record with a type, an optional name, a UUID, a creation time in milliseconds
 * and JSON properties. Beans sort by time and are equal by their identity fields. For Java
 * serialization, each bean is written as a SerializationProxy, and reading the proxy rebuilds the
 * bean through the private constructor.
 */
package com.taptap.sdk.db.event.model

import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.store.ITapData
import java.io.Serializable
import java.util.Objects
import java.util.UUID
import org.json.JSONObject

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class TapEventBean : ITapData<TapEventBean> {
  val eventType: String
  val eventName: String?
  val eventUUID: String
  val timeMillis: Long
  var properties: JSONObject

  /**
   * Only readResolve calls this constructor, which restores the stored UUID and time instead of
   * making new ones.
   */
  private constructor(eventType: String, eventName: String?, eventUUID: String, timeMillis: Long, jsonString: String) {
    this.eventType = eventType
    this.eventName = eventName
    this.eventUUID = eventUUID
    this.timeMillis = timeMillis
    // Malformed stored JSON falls back to an empty object
    properties = try {
      JSONObject(jsonString)
    } catch (e: Exception) {
      TapLogger.logd(TAG, e)
      JSONObject()
    }
  }

  /**
   * Each bean made here gets a new random UUID and the current time, and null properties become an
   * empty object.
   */
  constructor(eventType: String, eventName: String?, properties: JSONObject?) {
    this.eventType = eventType
    this.eventName = eventName
    this.eventUUID = UUID.randomUUID().toString()
    this.timeMillis = System.currentTimeMillis()
    this.properties = properties ?: JSONObject()
  }

  // JSONObject is not Serializable, so the bean is written as a proxy holding the JSON text
  private fun writeReplace(): Any {
    return SerializationProxy(eventType, eventName, eventUUID, timeMillis, properties.toString())
  }

  /**
   * Properties are left out, so two beans with the same type, name, UUID and time are equal even
   * if their JSON differs, which matches hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (javaClass != other?.javaClass) {
      return false
    }
    val event = other as TapEventBean
    if (eventType != event.eventType) {
      return false
    }
    if (eventName != event.eventName) {
      return false
    }
    return if (eventUUID != event.eventUUID) {
      false
    } else timeMillis == event.timeMillis
  }

  override fun hashCode(): Int {
    return Objects.hash(eventType, eventName, eventUUID, timeMillis)
  }

  /**
   * Only the properties JSON is returned, not the type, name or UUID.
   */
  override fun toString(): String {
    return properties.toString()
  }

  /**
   * Beans are ordered by time alone, so two different events made in the same millisecond compare
   * as 0.
   */
  override fun compareTo(other: TapEventBean): Int {
    return timeMillis.compareTo(other.timeMillis)
  }

  companion object {
    private const val TAG = "TapEventBean"
  }

  @Keep
  class SerializationProxy(val eventType: String, val eventName: String?, val eventUUID: String, val timeMillis: Long, val jsonString: String) :
    Serializable {
    /**
     * Deserialization returns a rebuilt bean in place of the proxy, and malformed JSON text gives
     * empty properties.
     */
    private fun readResolve(): Any {
      return TapEventBean(eventType, eventName, eventUUID, timeMillis, jsonString)
    }

    companion object {
      /**
       * This value must stay the same, or proxies serialized earlier will fail to deserialize.
       */
      private const val serialVersionUID = 20230323002L
    }
  }
}
