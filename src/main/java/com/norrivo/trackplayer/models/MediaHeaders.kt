package com.norrivo.trackplayer.models

import java.util.concurrent.ConcurrentHashMap

/** The HTTP request headers of each media URL, sent by the service's HTTP data source. */
object MediaHeaders {
    private val headers = ConcurrentHashMap<String, Map<String, String>>()

    operator fun get(url: String): Map<String, String> = headers[url] ?: emptyMap()

    operator fun set(url: String, value: Map<String, String>) {
        headers[url] = value
    }

    fun clear() = headers.clear()
}
