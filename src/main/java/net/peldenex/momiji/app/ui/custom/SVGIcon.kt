/*
 * An SVG icon read from a file's URL at the given size and scale 1.0.
 */
package net.peldenex.momiji.app.ui.custom

import com.formdev.flatlaf.extras.FlatSVGIcon

import java.io.File
import java.net.MalformedURLException

open class SVGIcon @Throws(MalformedURLException::class) constructor(file: File, width: Int, height: Int) : FlatSVGIcon(null, width, height, 1.0f, false,
    null, file.toURI().toURL())
