/*
 * Declares a DiagnosticException subtype that carries only a message.
 */
package com.rennodor.mercedesobd

class LinkTimeout(message: String) : DiagnosticException(message)
