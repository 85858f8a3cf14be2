/*
 * Declares a sink for events named by type with key-value pairs, which may throw IO or JSON
 * errors.
 */
package com.rennodor.mercedesobd

import java.io.IOException
import org.json.JSONException

interface Events {
    @Throws(IOException::class, JSONException::class)
    fun event(type: String, vararg values: Pair<String, Any?>)
}
