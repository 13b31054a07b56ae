/*
 * Checks NumberFormatter.formatNumber on number strings.
 */
package de.telsarel.sr1_calculator.util

import org.junit.Assert.assertEquals
import org.junit.Test

class NumberFormatterTest {

    @Test
    fun keepsEightSignificantDigitsAndAPoint() {
        assertEquals("5.", NumberFormatter.formatNumber("5"))
        // 123.456789 keeps eight significant digits and rounds to 123.45679.
        assertEquals("-123.45679", NumberFormatter.formatNumber("-123.456789"))
        assertEquals("0.125", NumberFormatter.formatNumber("0.125"))
    }

    @Test
    fun switchesToTheExponentOutsideTheDisplay() {
        // Nine integer digits no longer fit, so a five-digit mantissa and an exponent are shown.
        assertEquals("1.2346 E08", NumberFormatter.formatNumber("123456789"))
        assertEquals("1.E-08", NumberFormatter.formatNumber("0.00000001"))
    }

    @Test
    fun leavesSmallValuesWithTrailingZerosAsTyped() {
        assertEquals("0.500", NumberFormatter.formatNumber("0.500"))
    }
}
