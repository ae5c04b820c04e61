/*
 * Gives short names to pairs of Double or Int values that hold a coordinate.
 */
package net.peldenex.momijicore.extra

typealias CoordinateDouble = Pair<Double,Double>
typealias CoordinateInt = Pair<Int,Int>
