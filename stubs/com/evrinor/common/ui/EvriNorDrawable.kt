/*
 * Stand-in for the maker's drawable reference: an image on the class path and its description.
 */
package com.evrinor.common.ui

class EvriNorDrawable(val resourcePath: String, text: String) {
    val description = Description(text)

    class Description(private val text: String) {
        operator fun invoke(): String = text
        override fun toString(): String = text
    }
}
