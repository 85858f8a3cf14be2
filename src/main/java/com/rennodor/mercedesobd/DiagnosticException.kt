/*
 * Base exception whose message is shown to the user for diagnostic failures.
 */
package com.rennodor.mercedesobd

open class DiagnosticException(message: String) : Exception(message)
