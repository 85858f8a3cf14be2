/*
 * Holds a fault code with its status value and raw text.
 */
package com.rennodor.mercedesobd

data class FaultCode(val code: String, val status: Int, val raw: String) {
    /**
     * Shows status as at least two uppercase hex digits: 26 becomes 1A.
     */
    fun label(): String =
        "$code · ${tr("estado", "status")}" + " %02X".format(status)
}
