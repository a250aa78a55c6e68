/*
 * Formatter task that writes the upper-cased string back into the named property.
 */
package com.lanritec.belvarex.util.anttasks

class Uppercase : StringFormatter() {
    override fun format(s: String) = s.toUpperCase()
}
