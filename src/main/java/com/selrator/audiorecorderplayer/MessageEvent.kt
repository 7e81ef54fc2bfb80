/*
 * An immutable event name paired with an optional payload, emitted by the recorder service for
 * state changes and progress ticks.
 */
package com.selrator.audiorecorderplayer

data class MessageEvent(
    val name: String,
    val obj: Any?,
)
