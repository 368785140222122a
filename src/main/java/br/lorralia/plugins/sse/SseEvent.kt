/*
 * Holds one server-sent event's data, name, id and status as immutable strings.
 */
package br.lorralia.plugins.sse

import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization generates its serializer; all four fields lack defaults, so each is
 * required.
 */
@Serializable
data class SseEvent(
    val data: String,
    val event: String,
    val id: String,
    val status: String
)
