package com.rennodor.mercedesobd

class TemperatureAlerts {
    private var motorHot = false
    private var intakeHot = false

    fun accept(sample: Sample): Boolean {
        // The raw coolant and intake bytes carry a 40 °C offset. An alert is
        // raised only when a limit is newly exceeded.
        val motor = sample.coolant - 40 > MOTOR_LIMIT
        val intake = sample.iat - 40 > INTAKE_LIMIT
        // Stays false while a limit remains exceeded; it rises again only after dropping back
        // below.
        val raised = (motor && !motorHot) || (intake && !intakeHot)
        motorHot = motor
        intakeHot = intake
        return raised
    }

    companion object {
        /**
         * In °C after the offset: coolant byte 151 reads 111 and alerts.
         */
        const val MOTOR_LIMIT = 110
        const val INTAKE_LIMIT = 70
    }
}
