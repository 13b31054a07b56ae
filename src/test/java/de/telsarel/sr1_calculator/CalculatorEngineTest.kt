/*
 * Drives CalculatorEngine without a screen and checks the DisplayItem that each key method
 * returns: its text, its error flag and its sign flag. State carries from step to step within a
 * test, and clearAll resets it between cases.
 */
package de.telsarel.sr1_calculator

import de.telsarel.sr1_calculator.util.DisplayItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalculatorEngineTest {

    private val engine = CalculatorEngine()

    /**
     * Each character goes in as its own digit key, and the item after the last key is returned. An
     * empty string fails in substring.
     */
    private fun digits(number: String): DisplayItem {
        var item = engine.inputDigit(number.substring(0, 1))
        for (digit in number.substring(1)) {
            item = engine.inputDigit(digit.toString())
        }
        return item
    }

    @Test
    fun entryStopsAtEightDigits() {
        assertEquals("12345678.", digits("123456789").text)
    }

    @Test
    fun aSecondOperatorReplacesTheFirst() {
        digits("5")
        engine.inputOperator("+")
        engine.inputOperator("*")
        digits("3")
        // Only the later operator counts: 5 * 3 = 15.
        assertEquals("15.", engine.calculate().text)
    }

    @Test
    fun anErrorHoldsUntilClear() {
        digits("2")
        engine.setInverse()
        // Inverse sine of 2 is outside its domain, so the result is an error.
        assertTrue(engine.sine().isError)
        assertTrue(digits("5").isError)
        // Digits stay ignored while the error holds, and an operator shows 0.
        assertEquals("0.", engine.inputOperator("+").text)
        val cleared = engine.clearAll()
        assertFalse(cleared.isError)
        assertEquals("5.", digits("5").text)
    }

    @Test
    fun resultsOutsideTheRangeAreErrors() {
        digits("1")
        engine.toggleScientific()
        // The 99 goes into the exponent, so the entry is 1E99, and 1E99 times 10 is 1E100, past
        // the range.
        digits("99")
        engine.inputOperator("*")
        digits("10")
        assertTrue(engine.calculate().isError)

        engine.clearAll()
        digits("229")
        engine.negate()
        engine.setInverse()
        // e to the -229 is about 3.5E-100, too small to show.
        assertTrue(engine.naturalLog().isError)

        engine.clearAll()
        digits("0")
        assertTrue(engine.naturalLog().isError)
    }

    @Test
    fun tangentOfARightAngleIsAnErrorInEveryMode() {
        for ((mode, angle) in listOf("DEG" to "90", "GRAD" to "100")) {
            engine.clearAll()
            engine.setAngleMode(mode)
            digits(angle)
            assertTrue(mode, engine.tangent().isError)
        }
        engine.clearAll()
        engine.setAngleMode("RAD")
        engine.insertPi()
        engine.inputOperator("/")
        digits("2")
        engine.calculate()
        assertTrue(engine.tangent().isError)
        engine.clearAll()
        digits("180")
        // Tangent uses the mode at the time of the call, so this is tan 180° and must come out as
        // exactly 0.
        engine.setAngleMode("DEG")
        assertEquals("0.", engine.tangent().text)
    }

    @Test
    fun anglesFollowTheMode() {
        engine.setAngleMode("GRAD")
        digits("100")
        assertEquals("1.", engine.sine().text)
        engine.setAngleMode("RAD")
        digits("1")
        engine.setInverse()
        // atan 1 = pi/4 = 0.78539816, rounded to eight significant digits.
        assertEquals("0.7853982", engine.tangent().text)
    }

    @Test
    fun longNegativeNumbersLightTheMinusIndicator() {
        digits("12345678")
        val item = engine.negate()
        assertEquals("12345678.", item.text)
        assertTrue(item.isNegative)
    }

    @Test
    fun percentWithoutAPendingSumDividesByHundred() {
        digits("50")
        assertEquals("0.5", engine.percent().text)
    }

    @Test
    fun largeAndSmallResultsUseTheExponentDisplay() {
        digits("99999999")
        engine.inputOperator("*")
        digits("10")
        // 999999990 shows as mantissa 1. and exponent 09, with a space standing for the plus sign.
        assertEquals("1. 09", engine.calculate().text)

        engine.clearAll()
        digits("1")
        engine.inputOperator("/")
        digits("30000000")
        assertEquals("3.3333-08", engine.calculate().text)
    }
}
