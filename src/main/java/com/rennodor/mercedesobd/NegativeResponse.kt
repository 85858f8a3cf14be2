package com.rennodor.mercedesobd

// A negative response 7F <sid> <code> from the ECU; keeps the service id and
// the response code so callers can read them.
class NegativeResponse(val service: Int, val code: Int) :
    DiagnosticException("ECU: 7F %02X %02X".format(service, code))
