/*
 * Runs a Netty server on port 8080 with the SSE routes, blocking until shutdown.
 */
package br.lorralia

import br.lorralia.plugins.sse.configureSse
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty

fun main() {
    embeddedServer(Netty, port = 8080) { configureSse() }.start(wait = true)
}
