/*
 * Relays events posted as form parameters to every open event-stream client through one shared
 * flow. The POST route builds an SseEvent from the form and emits it; each GET subscribes to the
 * same flow and writes each non-null event as a JSON data line.
 */
package br.lorralia.plugins.sse

import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.cacheControl
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

fun Application.configureSse() {
    // A replay of one lets a client that connects after a post still get the latest event, and
    // dropping the oldest means emit never waits for slow readers, which may then miss events.
    val flow = MutableSharedFlow<SseEvent?>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    routing {
        get("/sse") {
            call.respondSse(flow)
        }

        post("/sse_input") {
            // A body that is not form parameters, such as JSON, does not get past here; the tests
            // expect a 415 response in that case.
            val params = call.receiveNullable<Parameters>()
                ?: throw CannotTransformContentToTypeException(typeOf<Parameters>())

            // Missing parameters end up as the text "null"
            val data = params["data"].toString()
            val event = params["event"].toString()
            val id = params["id"].toString()
            val status = params["status_jogo"].toString()

            flow.emit(SseEvent(data, event, id, status))
            call.respond(HttpStatusCode.OK)
        }
    }
}

suspend fun ApplicationCall.respondSse(flow: MutableSharedFlow<SseEvent?>) {
    response.cacheControl(CacheControl.NoCache(null))
    respondTextWriter(contentType = ContentType.Text.EventStream) {
        // Collecting a shared flow never completes on its own, so the response stays open for the
        // life of the connection.
        flow.collect {
            it?.let {
                write("data: ${Json.encodeToString(it)}\n")
                // The blank line ends the event, and flushing sends it to the client at once.
                write("\n")
                flush()
            }
        }
    }
}
