/*
 * Checks the SSE routes on an in-memory test server: a posted form event comes back on the stream
 * as one JSON data line, and a JSON body is rejected.
 */
package br.lorralia.plugins.sse

import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.server.testing.testApplication
import io.ktor.utils.io.readLine
import kotlin.test.Test
import kotlin.test.assertEquals

class SseTest {
    @Test
    fun postedEventReachesStream() = testApplication {
        application { configureSse() }
        val posted = client.post("/sse_input") {
            setBody(TextContent("data=hi&event=msg&id=1", ContentType.Application.FormUrlEncoded))
        }
        assertEquals(HttpStatusCode.OK, posted.status)
        // The GET starts after the POST, so the event arrives only through the flow's replay; the
        // two lines read are the data line and its blank terminator.
        val lines = client.prepareGet("/sse").execute { it.bodyAsChannel().run { listOf(readLine(), readLine()) } }
        // status_jogo was not sent, so status holds the text null.
        assertEquals(listOf("""data: {"data":"hi","event":"msg","id":"1","status":"null"}""", ""), lines)
    }

    @Test
    fun jsonBodyIsUnsupported() = testApplication {
        application { configureSse() }
        val response = client.post("/sse_input") {
            setBody(TextContent("{}", ContentType.Application.Json))
        }
        assertEquals(HttpStatusCode.UnsupportedMediaType, response.status)
    }
}
