/*
 * Lets code write Invocation wherever the type HarmonyArguments is meant.
 */
package net.peldenex.rakuda.extras

typealias Invocation = HarmonyArguments
