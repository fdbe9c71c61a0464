@file:JvmName("WalkKt")

package za.co.dorveren.carspin

/** Shots around the car per take. */
const val SHOTS = 24

/** The fewest shots a walk should have. */
const val FEWEST = 8
