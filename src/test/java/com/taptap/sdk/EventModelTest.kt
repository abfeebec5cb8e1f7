/*
 * Runs under Robolectric, which gives the Android org.json classes a working implementation.
 * TapEventBean goes through Java object serialization, either directly or through its
 * SerializationProxy, and the test pins how the copies compare, hash and sort. The duration beans
 * go through the shared TapJson instance, and the test pins both the defaults that a sparse JSON
 * object decodes to and the exact text that is written.
 */
package com.taptap.sdk

import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.db.event.model.TapPlayGameDurationBean
import com.taptap.sdk.db.event.model.TapUserDurationBean
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventModelTest {
    /**
     * Writes o with Java serialization and reads it back. The cast holds only when what comes back
     * is a TapEventBean, and bean relies on this when it writes a SerializationProxy instead of a
     * bean.
     */
    private fun copy(o: Any): TapEventBean {
        val out = ByteArrayOutputStream()
        ObjectOutputStream(out).use { it.writeObject(o) }
        return ObjectInputStream(ByteArrayInputStream(out.toByteArray())).use { it.readObject() } as TapEventBean
    }

    /**
     * Goes through the proxy so that a test can fix the uuid and the time. The name pair and the
     * uuid e1 are the same on every call, so two results differ only in time and properties.
     */
    private fun bean(time: Long, props: String) = copy(TapEventBean.SerializationProxy("play", "start", "e1", time, props))

    @Test
    fun eventBean() {
        val e = TapEventBean("play", "start", JSONObject("""{"level":3}"""))
        val c = copy(e)
        assertEquals(listOf(e.eventUUID, e.timeMillis, """{"level":3}"""), listOf(c.eventUUID, c.timeMillis, c.properties.toString()))
        assertEquals(e, c)
        assertTrue(c in hashSetOf(e))
        // Times given as 3, 1, 2 come out as 1, 2, 3, so the natural order of beans is by
        // timeMillis.
        assertEquals(listOf(1L, 2L, 3L), listOf(bean(3, "{}"), bean(1, "{}"), bean(2, "{}")).sorted().map { it.timeMillis })
        // The same uuid and time compare equal even when the properties differ, and a different
        // time alone breaks equality.
        assertEquals(bean(1, """{"a":1}"""), bean(1, """{"b":2}"""))
        assertNotEquals(bean(1, "{}"), bean(2, "{}"))
        // A properties string that is not JSON gives an empty object, not an exception.
        assertEquals(0, bean(1, "{not json").properties.length())
    }

    @Test
    fun playDuration() {
        val j = TapJson.json
        // An empty object decodes to deviceDuration -1 and an empty list, so both fields have
        // defaults.
        assertEquals(TapPlayGameDurationBean(-1, mutableListOf()), j.decodeFromString<TapPlayGameDurationBean>("{}"))
        val b = TapPlayGameDurationBean(60, mutableListOf(TapUserDurationBean("u1", 30), TapUserDurationBean("u2")))
        val s = j.encodeToString(b)
        // The u2 entry is written with duration 0, so TapJson writes default values as well as the
        // ones that were set.
        assertEquals("""{"deviceDuration":60,"userDuration":[{"userId":"u1","duration":30},{"userId":"u2","duration":0}]}""", s)
        assertEquals(b, j.decodeFromString<TapPlayGameDurationBean>(s))
        assertEquals(TapUserDurationBean("u3", 0), j.decodeFromString<TapUserDurationBean>("""{"userId":"u3"}"""))
        // userId has no default, so leaving it out fails, while a missing duration becomes 0.
        assertThrows(SerializationException::class.java) { j.decodeFromString<TapUserDurationBean>("""{"duration":5}""") }
    }
}
