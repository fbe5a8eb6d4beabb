package biz.fenmedex.client

import biz.fenmedex.client.data.ChatPage
import biz.fenmedex.client.data.Shipment
import biz.fenmedex.client.data.Summary
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @get:Rule val isolation = ComposeIsolation()
    @Test fun namesFallBack() {
        val s = Shipment.parse(JSONObject("""{"status":"road","status_tm":"Ýolda","status_zh":"在途",
            "transport":"auto","transport_ru":"Авто","events":[{"id":3,"status":"x","status_ru":"X"},{"status":"y","status_tm":"Y"}],
            "route":{"points":[{"tm":"Mary","ru":"Мары","zh":"马雷"},{"tm":"Aşgabat","ru":"Ашхабад"},{"ru":"Урумчи"}]}}"""), "zh")
        assertEquals("在途", s.statusName)
        assertEquals("auto", s.transport)
        assertEquals(listOf("x", "Y"), s.events.map { it.statusName })
        assertEquals(listOf("马雷", "Aşgabat", "Урумчи"), s.route!!.points.map { it.name })
    }

    @Test fun missingFieldsDefault() {
        val s = Shipment.parse(JSONObject("""{"tracking":null,"status":null}"""), "tm")
        assertEquals(listOf("", "", "TMT", 0, 0.0, 0.0), listOf(s.tracking, s.statusName, s.currency, s.places, s.weight, s.paid))
        assertNull(s.route)
    }

    @Test fun summaryMaxEventId() {
        fun max(j: String) = Summary.parse(JSONObject(j), "tm").maxEventId
        assertEquals(45, max("""{"max_event_id":40,"events":[{"id":38},{"id":45}]}"""))
        assertEquals(50, max("""{"max_event_id":50,"events":[{"id":45}]}"""))
    }

    @Test fun chatPage() {
        val p = ChatPage.parse(JSONObject("""{"read_upto":5,"gone":[2,3],"messages":[{"id":5,"mine":true,"del_left":2,
            "reply":{"author":"Meret","text":"q"},"file":{"url":"/f/1","name":"a.jpg","image":true}},{"id":6,"text":null}]}"""))
        val (a, b) = p.messages
        assertEquals(listOf(5, listOf(2, 3), "Meret", "q", 2, "/f/1", "a.jpg", true), listOf(p.readUpto, p.gone,
            a.replyAuthor, a.replyText, a.delLeft, a.file!!.url, a.file!!.name, a.file!!.image))
        assertEquals(listOf(null, null, null, ""), listOf(b.file, b.replyAuthor, b.replyText, b.text))
    }
}
