/*
 * Names two colours whose ARGB values have full alpha (0xFF).
 */
package com.evrinor.memento.common.ui

/** Memento's own colours, as ARGB. */
enum class MementoColors(val argb: Long) {
    Primary100(0xFFD3E0FF),
    Primary900(0xFF0B1F4D),
}
