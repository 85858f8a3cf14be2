/*
 * Fixed table of known ECU software versions, indexed by software string for lookup.
 */
package com.rennodor.mercedesobd

object EcuProfiles {
    /**
     * Only the last entry overrides the three defaulted addresses; the others differ only in
     * softwareAddress.
     */
    val all = listOf(
        EcuProfile("114.235034.34", 0xE2AC),
        EcuProfile("114.235153.52", 0xE492),
        EcuProfile("114.235035.52", 0xE492),
        EcuProfile("114.235355.56", 0xE492),
        EcuProfile("114.235404.04", 0xE496),
        EcuProfile("114.235516.16", 0xE49E),
        EcuProfile("114.235819.20", 0xE49E),
        EcuProfile("114.236338.39", 0xE4C6),
        EcuProfile("114.236438.40", 0xE4C6),
        EcuProfile(
            software = "114.236643.43",
            softwareAddress = 0xD4DC,
            ltftLowAddress = 0x920C,
            ltftHighAddress = 0x9214,
            additiveAddress = 0x9220,
        ),
    )
    /**
     * If a key repeats, associateBy keeps the last profile, but the strings here are distinct; an
     * unknown string looks up as null.
     */
    val bySoftware: Map<String, EcuProfile> = all.associateBy { it.software }
}
