package com.rennodor.mercedesobd

import java.io.Closeable
import java.io.IOException
import org.json.JSONException

/**
 * Being Closeable, a Wire can sit in use { } and is closed once its exchanges finish.
 */
interface Wire : Closeable {
    // timeoutMs bounds the wait for the reply (6 s by default); timing carries
    // the adapter timing settings for this exchange.
    @Throws(LinkTimeout::class, IOException::class, InterruptedException::class, JSONException::class)
    fun exchange(
        command: String,
        timeoutMs: Long = 6000,
        timing: ExchangeTiming = ExchangeTiming(),
    ): String
}
