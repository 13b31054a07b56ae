/*
 * A stateful engine for a keypad calculator. Each public key method changes shared fields and
 * returns the DisplayItem built by buildResult. Binary input builds up in operands as strings such
 * as "2", "+3" and "*4". inputOperator collapses higher-precedence pairs as soon as they are
 * complete, and evaluateStack joins the remaining entries and evaluates them with exp4j. Unary
 * functions work on currentValue, round it and set freshEntry, so the next digit starts a new
 * number. The error flag latches, and only clearAll resets it.
 */
package de.telsarel.sr1_calculator

import de.telsarel.sr1_calculator.util.DisplayItem
import de.telsarel.sr1_calculator.util.NumberFormatter
import net.objecthunter.exp4j.ExpressionBuilder
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.tan

class CalculatorEngine {
    /**
     * Recognised values are "DEG", "GRAD" and "RAD"; any other string makes the angle conversions
     * return 0.
     */
    private var angleMode = "DEG"
    private var negative = false
    /**
     * This is the operator-prefixed operand that calculate appends. clearAll sets it to "*1", so
     * evaluating it leaves the value unchanged.
     */
    private var pendingEntry = ""
    private var pendingOperator: CharSequence = ""
    /**
     * The first entry is a bare number and each later entry starts with its operator. Joined in
     * order, the entries form an exp4j expression such as "2+3".
     */
    private val operands = ArrayList<String>()
    private var memory: String = "0"
    private var currentValue = "0"
    private var memoryActive = false
    /**
     * While this is set, another operator key only replaces pendingOperator and pushes no operand.
     */
    private var operatorJustEntered = false
    private var resultValid = true
    /**
     * Once set, most key methods skip their arithmetic and buildResult shows "0."; only clearAll
     * clears it again.
     */
    private var error = false
    /**
     * When set, the next digit replaces currentValue instead of being appended to it.
     */
    private var freshEntry = true
    /**
     * In this mode digit and sign keys edit exponent instead of currentValue.
     */
    private var scientific = false
    /**
     * Holds "E" followed by two digits, or "E-" followed by two digits.
     */
    private var exponent = "E00"
    private var digitJustEntered = true
    private var lastWasEquals = false
    private var inverse = false
    /**
     * Set by a first clearAll, so that a second consecutive clearAll wipes the whole stack.
     */
    private var clearPending = false
    /**
     * True once a first operand has been pushed and a binary operation is waiting for its
     * right-hand side.
     */
    private var operatorPending = false

    /**
     * Converts a radian result into the current unit; in GRAD mode, for example, π/2 becomes 100.
     */
    private fun toCurrentAngleUnit(angle: Double): String {
        return when (angleMode) {
            "DEG" -> Math.toDegrees(angle).toString()
            "GRAD" -> (angle * 200 / Math.PI).toString()
            "RAD" -> angle.toString()
            else -> 0.0.toString()
        }
    }

    /**
     * Moves the exponent into display form: "1.5E05" becomes "1.5 05" and "1.5E-05" becomes
     * "1.5-05", so the sign takes the place of the space.
     */
    private fun formatExponent(s: String): String {
        return if (s.contains("E-")) {
            s.replace("E-", "-")
        } else s.replace("E", " ")
    }

    /**
     * In GRAD mode, for example, 100 becomes 100 / 200 · π = π/2.
     */
    private fun toRadians(s: String): Double {
        return when (angleMode) {
            "DEG" -> Math.toRadians(s.toDouble())
            "GRAD" -> s.toDouble() / 200 * Math.PI
            "RAD" -> s.toDouble()
            else -> 0.0
        }
    }

    private fun isRightAngleRadians(s: String): Boolean {
        // Kotlin's % keeps the sign of the dividend, so this is the offset from the nearest lower
        // odd multiple of about π/2.
        var diff = (s.toDouble() - 1.57079633) % 3.14159265
        // A remainder near π means the value sits just below a right angle, so subtracting π turns
        // it into a small offset.
        if (diff > 2.0) {
            diff -= 3.14159265
        }
        // The offset is compared relative to the input. For 4.71238898 the remainder is 0, so the
        // result is true.
        return (Math.abs(diff / s.toDouble())) < 1e-8
    }

    /**
     * True for magnitudes above 9.9999E99 and for nonzero magnitudes below 1E-99; zero counts as
     * in range.
     */
    private fun isOutOfRange(s: String): Boolean {
        return (s.toDouble() > 99999.0E95 || s.toDouble() < 1.0E-99 && s.toDouble() > 0 || s.toDouble() > -1.0E-99
                && s.toDouble() < 0 || s.toDouble() < -99999.0E95)
    }

    private fun removeExponentMarker(s: String): String {
        var newString = s
        if (s.contains("E")) {
            // Only the first two pieces are joined, so "1.5E7" becomes "1.57".
            val split = s.split("E").toTypedArray()
            newString = split[0] + split[1]
        }
        return newString
    }

    /**
     * Cuts a mantissa to display width. For example, "-12.3456" loses its minus (negative becomes
     * true) and then becomes "12.345", while "1234567." becomes "12345".
     */
    private fun truncateDigits(value1: String): String {
        var value = value1
        if (!value.contains(".")) value += "."
        // The sign is stripped before the positive-value test below, so long negative values are
        // cut as well.
        if (value.length >= 7 && value.toDouble() < 0) {
            negative = true
            value = value.replace("-", "")
        }
        if (value.length >= 6 && value.toDouble() > 0) {
            // Six characters are kept when they contain the point, otherwise five, so at most five
            // digits remain.
            value = if (value.substring(0, 6).contains(".")) {
                value.substring(0, 6)
            } else {
                value.substring(0, 5)
            }
        }
        return value
    }

    /**
     * Removes trailing zeros: "12.500" becomes "12.5". Any zero result becomes "0.", and infinite
     * or NaN input latches the error and also yields "0.".
     */
    private fun trimZeros(s: String): String {
        var value: String
        if (s == "Infinity" || s == "-Infinity" || s == "NaN") {
            error = true
            value = "0."
        } else {
            // toPlainString also expands exponent forms such as "1E+1" into "10".
            value = BigDecimal(s).stripTrailingZeros().toPlainString()
            if (value.toDouble() == 0.0) value = "0."
        }
        return value
    }

    /**
     * Turns currentValue into display text plus flags. It chooses between a scientific
     * mantissa-and-exponent form, a plain form and the error form, and it may rewrite currentValue
     * and negative while doing so.
     */
    private fun buildResult(): DisplayItem {
        if (currentValue == "NaN") {
            error = true
            currentValue = "0"
        }
        var output = currentValue
        if (!error && !isOutOfRange(output)) {
            if (scientific) {
                // A zero value restarts scientific entry at mantissa 1 and exponent 00, the same
                // state toggleScientific sets.
                if (currentValue.toDouble() == 0.0) {
                    currentValue = "1E00"
                    output = "1. 00"
                    negative = false
                } else {
                    // For large values, any exponent suffix on currentValue is stripped, the
                    // mantissa is cut, and exponent is appended for display and stored back on
                    // currentValue.
                    if (Math.abs(currentValue.toDouble()) >= 1E8
                    ) {
                        normalizeExponent()
                        output = truncateDigits(currentValue) + exponent
                        output = formatExponent(output)
                        currentValue = currentValue + exponent
                    } else if (Math.abs(currentValue.toDouble()) < 1.0E5 && !currentValue.contains("E")) {
                        output = truncateDigits(currentValue)
                        if (!output.contains(".")) output += "."
                        output += exponent
                        output = formatExponent(output)
                        currentValue = currentValue + exponent
                    } else {
                        // normalizeExponent returns true when a four-character suffix such as
                        // "E-05" was stripped. In that case a non-negative exponent gets an "E-"
                        // inserted.
                        val expPositive = normalizeExponent()
                        output = truncateDigits(currentValue)
                        if (expPositive && !exponent.contains("E-")) {
                            exponent = exponent.replace("E", "E-")
                        }
                        output = output + exponent
                        output = formatExponent(output)
                        currentValue = currentValue + exponent
                    }
                }
            } else if (!scientific) {
                // While a number is being typed, the raw entry is shown with a point appended, so
                // "12" shows as "12.". This also happens for a bare "-0" after negate.
                if (digitJustEntered || output == "-0" || output == "-0.") {
                    if (!output.contains(".")) output += "."
                } else {
                    // Computed results reset the exponent and pass through trimZeros,
                    // NumberFormatter.formatNumber and removeExponentMarker in that order.
                    exponent = "E00"
                    output = trimZeros(output)
                    output = NumberFormatter.formatNumber(output)
                    output = removeExponentMarker(output)
                }
                // A negative result with more than eight characters besides points loses its first
                // character, and negative is set. Shorter negatives keep the minus in the text and
                // negative is false.
                if (currentValue.toDouble() < 0.0 && output.replace(".", "").length > 8) {
                    // truncating "-"
                    output = output.substring(1)
                    negative = true
                } else negative = false
            }
        } else {
            // Errors and values outside the range isOutOfRange accepts are shown as "0." with the
            // error flag set.
            error = true
            output = "0."
            negative = false
        }
        return DisplayItem(output, negative, error, memoryActive, resultValid)
    }

    /**
     * Joins the operand entries into one expression and evaluates it. In every case the stack ends
     * as a single entry holding currentValue rounded to nine significant digits, for example ["2",
     * "+3"] becomes ["5"].
     */
    private fun evaluateStack() {
        if (!error) {
            try {
                if (operands.isEmpty()) {
                    // empty Stack
                } else if (operands.size == 1) {
                    // one operand on Stack
                } else {
                    // The base of a power is all entries except the last one. A base of zero or
                    // below is sent to the error state instead of being evaluated.
                    if (pendingOperator == "^" && isBaseNotPositive()) {
                        error = true
                        currentValue = "0"
                    } else {
                        var problem = ""
                        for (i in operands) {
                            problem += i
                        }
                        val result = getExpressionValue(problem)
                        // A result outside the range isOutOfRange accepts becomes an error rather
                        // than a stored value.
                        if (!isOutOfRange(result)) {
                            currentValue = result
                        } else {
                            error = true
                            currentValue = "0"
                        }
                    }
                }
                operands.clear()
                currentValue = roundTo(currentValue, 9)
                operands.add(currentValue)
            } catch (e: Exception) {
                error = true
                currentValue = "0"
            }
        }
    }

    /**
     * Counts digits only, leaving out the point and the minus; "-1234.567" has 7 digits, so one
     * more may be typed.
     */
    private fun hasRoomForDigit(): Boolean {
        val maxDigits = 8
        val numberLength =
            currentValue.replace(".", "").replace("-", "").length
        return numberLength < maxDigits
    }

    /**
     * Strips a trailing exponent: "1.5E07" and "1.5E-07" both become "1.5". It returns true only
     * for the four-character suffix, and it always leaves a decimal point on currentValue.
     */
    private fun normalizeExponent(): Boolean {
        var expPositive = false
        if (currentValue.contains("E")) {
            if (currentValue.indexOf('E') == currentValue.length - 3) {
                currentValue = currentValue.substring(0, currentValue.length - 3)
            } else if (currentValue.indexOf('E') == currentValue.length - 4) {
                currentValue = currentValue.substring(0, currentValue.length - 4)
                expPositive = true
            }
        }
        if (!currentValue.contains(".")) currentValue += "."
        return expPositive
    }

    /**
     * Evaluates every entry but the last on a copy, so operands itself stays unchanged. For
     * example, ["-2", "^3"] evaluates "-2" and returns true.
     */
    private fun isBaseNotPositive(): Boolean {
        val copyList = operands.toMutableList()
        var base = ""
        copyList.removeAt(copyList.size - 1)
        for (i in copyList) {
            base += i
        }
        return getExpressionValue(base).toDouble() <= 0
    }

    fun reciprocal(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        inverse = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            // 1 / 0 gives Infinity, and roundTo then latches the error.
            currentValue = roundTo((1 / currentValue.toDouble()).toString(), 9)
        } else resultValid = false
        freshEntry = true
        return buildResult()
    }

    /**
     * Records a binary operator. The first operator saves the current value as the first operand.
     * Later operators push the previous operator together with the current value, then either
     * evaluate everything (for + and -) or fold the last pair at once when it binds tighter.
     */
    fun inputOperator(newOperation: CharSequence): DisplayItem {
        digitJustEntered = false
        inverse = false
        clearPending = false
        scientific = false
        if (!error) {
            resultValid = true
            // A repeated operator key skips this block and only updates pendingOperator below.
            if (!operatorJustEntered) {
                if (!operatorPending) {
                    operatorPending = true
                    operands.clear()
                    operands.add(getPlainValue())
                } else {
                    // For 2 + 3, pressing the second operator pushes "+3" onto ["2"].
                    pendingEntry = pendingOperator.toString() + getPlainValue()
                    operands.add(pendingEntry)
                    if (operands.size >= 2) {
                        // A low-precedence operator means everything queued can be evaluated left
                        // to right.
                        if (newOperation == "+" || newOperation == "-") {
                            evaluateStack()
                        } else if (pendingOperator == "^"
                            || (pendingOperator == "*" || pendingOperator == "/") && newOperation != "^"
                        ) {
                            // resolve the higher-precedence operation right away
                            val lastEntryOldString = operands.last()
                            // With ["2", "+3", "*4"] and a new "*", "*4" is removed and "+3"
                            // splits into "+" and "3". "3*4" then evaluates to 12.0, and the stack
                            // becomes ["2", "+12.0"].
                            operands.removeAt(operands.size - 1)
                            val oldString = operands.last()
                            var oldOperator = ""
                            var oldNumber = oldString
                            if ((oldString[0] == '^') || oldString[0] == '/'
                                || oldString[0] == '*' || oldString[0] == '+'
                                || oldString[0] == '-'
                            ) {
                                oldOperator = oldString[0].toString()
                                oldNumber = oldString.drop(1)
                            }
                            // A "^" whose base entry carries a minus sign, or whose base is the
                            // zero first operand, or a divisor of zero, is turned into the error
                            // state before evaluation.
                            if (oldOperator == "-" && lastEntryOldString[0].toString() == "^"
                                || oldOperator == "" && oldNumber.toDouble() == 0.0 && lastEntryOldString[0].toString() == "^"
                                || lastEntryOldString[0] == '/' && lastEntryOldString.drop(1).toDouble() == 0.0
                            ) {
                                error = true
                                currentValue = "0"
                            } else {
                                // The folded value takes the place of both entries and keeps the
                                // earlier entry's operator.
                                currentValue = getExpressionValue(oldNumber + lastEntryOldString)
                                operands.removeAt(operands.size - 1)
                                operands.add(oldOperator + currentValue)
                            }
                        }
                    }
                }
            }
            pendingOperator = newOperation
            operatorJustEntered = true
            lastWasEquals = false
            freshEntry = true
        } else resultValid = false
        return buildResult()
    }

    /**
     * Appends a digit to the entry. In scientific mode the digit instead shifts into the two-digit
     * exponent, so "E05" followed by 3 becomes "E53".
     */
    fun inputDigit(number: String): DisplayItem {
        inverse = false
        operatorJustEntered = false
        if (!error) {
            if (!scientific) {
                digitJustEntered = true
                // After negate on an empty entry, the value is "-0", and the first digit replaces
                // the zero but keeps the sign.
                if (currentValue == "-0" && !freshEntry) {
                    currentValue = "-$number"
                } else if (currentValue == "0" || freshEntry) {
                    currentValue = number
                    freshEntry = false
                } else if (hasRoomForDigit()) {
                    currentValue = currentValue + number
                }
            } else {
                exponent =
                    if (!exponent.contains("E-")) ("E" + exponent[2].toString() + number) else "E-" + exponent[3].toString() + number
            }
        }
        // Set even when the value is unchanged, so a typed number is flagged differently from a
        // computed one.
        resultValid = false
        return buildResult()
    }

    fun roundTo(numberString: String, digits: Int): String {
        // Infinite or NaN input latches the error instead of reaching BigDecimal, which cannot
        // parse those strings.
        if (numberString == "Infinity" || numberString == "-Infinity" || numberString == "NaN") {
            error = true
            return "0."
        }
        val bd = BigDecimal(numberString)
        // Keeps that many significant digits: the new scale is digits minus the places left of the
        // point. For 3.14159265358979 (precision 15, scale 14) and digits = 9 the scale becomes 8,
        // giving 3.14159265.
        val bdOut = bd.setScale(digits - bd.precision() + bd.scale(), RoundingMode.HALF_UP)
        // The stripped value may print in exponent form: "10.0" becomes "1E+1". getPlainValue and
        // trimZeros turn such strings back into plain digits.
        return bdOut.stripTrailingZeros().toString()
    }

    private fun getExpressionValue(expressionVal: String): String {
        // The result is in Double.toString form, for example "5.0" for "2+3".
        return ExpressionBuilder(expressionVal).build().evaluate().toString()
    }

    /**
     * True only for exact even values, so it suits the whole-number quotient that tangent tests.
     */
    fun isEven(d1: Double): Boolean {
        return d1 % 2 == 0.0
    }

    fun memoryAdd(): DisplayItem {
        clearPending = false
        inverse = false
        scientific = false
        freshEntry = true
        if (!error) {
            resultValid = true
            // Memory is kept as a Double.toString string. memoryActive is true whenever the sum is
            // nonzero.
            memory = (currentValue.toDouble() + memory.toDouble()).toString()
            memoryActive = memory.toDouble() != 0.0
        }
        return buildResult()
    }

    fun isNearMultipleOfPi(number: String): Boolean {
        // The absolute remainder after dividing by about π; a remainder near π is shifted to a
        // small negative offset.
        var diff = abs(number.toDouble() % 3.14159265)
        if (diff > 2.0) {
            diff -= 3.14159265
        }
        // For 3.14159265 the remainder is 0, so the result is true. An input of 0 gives a NaN
        // ratio, so the result is false, and sine then computes sin(0) directly.
        return abs(diff / number.toDouble()) < 1e-8
    }

    /**
     * The first press clears the current entry. A second consecutive press, with clearPending
     * already set, also empties the operand stack and drops the pending operator. This method is
     * the only place the error flag is reset.
     */
    fun clearAll(): DisplayItem {
        if (!error) {
            resultValid = true
        }
        inverse = false
        error = false
        operatorJustEntered = false
        currentValue = "0"
        pendingEntry = "*1"
        // With no operator pending, the last stack entry is the previous result, so it is removed
        // along with the display.
        if (!operatorPending) {
            if (operands.isNotEmpty()) {
                operands.removeAt(operands.size - 1)
            }
        }
        if (freshEntry) {
            operatorPending = false
        }
        freshEntry = true
        scientific = false
        if (clearPending) {
            operatorPending = false
            clearPending = false
            pendingEntry = ""
            pendingOperator = ""
            operands.clear()
        } else clearPending = true
        lastWasEquals = false
        return buildResult()
    }

    fun setAngleMode(angle: String) {
        angleMode = angle
    }

    /**
     * Cosine of currentValue in the current angle mode, or arccosine after setInverse. Exact right
     * angles are mapped to 0.
     */
    fun cosine(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            if (inverse) {
                val arcCosValue = acos(currentValue.toDouble())
                // acos returns NaN outside [-1, 1], and that is turned into the error state.
                if (!arcCosValue.isNaN()) {
                    currentValue = roundTo(toCurrentAngleUnit(arcCosValue), 8)
                } else {
                    error = true
                    currentValue = "0"
                }
            } else {
                // In DEG, for example, 270 gives (270 − 90) % 180 = 0, so the result is exactly 0
                // rather than a tiny float.
                if ((angleMode == "DEG" && (currentValue.toDouble() - 90) % 180 == 0.0)
                    || (angleMode == "GRAD" && (currentValue.toDouble()
                            - 100) % 200 == 0.0)
                ) {
                    currentValue = "0"
                } else if (angleMode == "RAD" && isRightAngleRadians(currentValue)) {
                    currentValue = "0"
                } else {
                    currentValue = roundTo(cos(toRadians(currentValue)).toString(), 8)
                }
            }
            // The value is rounded to eight significant digits and then trimmed, so a result such
            // as 0.50000000 is shown as 0.5.
            currentValue = trimZeros(roundTo(currentValue, 8))
        }
        inverse = false
        freshEntry = true
        return buildResult()
    }

    /**
     * Reading this property changes state. It clears clearPending, inverse, operatorJustEntered
     * and resultValid, and during plain entry it turns a fresh entry into "0." and clears
     * freshEntry.
     */
    val displayText: String
        get() {
            clearPending = false
            inverse = false
            operatorJustEntered = false
            resultValid = false
            if (error) {
                if (currentValue == "Infinity" || currentValue.toDouble() == 0.0
                    || currentValue == "1E00"
                ) {
                    return "0."
                }
                return currentValue
            }
            if (!error && !scientific) {
                if (freshEntry) {
                    currentValue = "0."
                    freshEntry = false
                } else if (!currentValue.contains(".")) {
                    currentValue = "$currentValue."
                }
            }
            return formatExponent(currentValue)
        }

    /**
     * A large value, or one not being typed, starts a new scientific entry at "1E00". A value
     * still being typed switches mode only when its magnitude is below 1E5, and then it keeps its
     * mantissa.
     */
    fun toggleScientific(): DisplayItem {
        if (!error) {
            resultValid = true
            exponent = "E00"
            if (Math.abs(currentValue.toDouble()) >= 1E8 || !digitJustEntered) {
                scientific = true
                currentValue = "1E00"
                negative = false
            } else scientific = Math.abs(currentValue.toDouble()) < 1.0E5
        } else resultValid = false
        return buildResult()
    }

    /**
     * Completes the pending operation. For 2 + 3, "+3" is appended to ["2"] and "2+3" evaluates to
     * 5; the stack then holds only the result.
     */
    fun calculate(): DisplayItem {
        digitJustEntered = false
        inverse = false
        scientific = false
        if (!error) {
            resultValid = true
        }
        // The operator and the current value in plain digits form the right-hand entry, for
        // example "+3".
        if (!error && operatorPending) pendingEntry = pendingOperator.toString() + getPlainValue()
        // On a repeated equals, the previous result replaces the last entry and the same
        // pendingEntry is appended again. So after 2 + 3 = 5, another = evaluates "5+3" = 8.
        if (lastWasEquals && operands.size > 0) {
            operands.removeAt(operands.size - 1)
            operands.add(currentValue)
        }
        operands.add(pendingEntry)
        evaluateStack()
        operands.clear()
        currentValue = trimZeros(currentValue)
        operands.add(currentValue)
        operatorPending = false
        freshEntry = true
        operatorJustEntered = false
        lastWasEquals = true
        pendingOperator = ""
        return buildResult()
    }

    /**
     * Only arms the flag. The next trig or logarithm key uses it and clears it, and most other
     * keys clear it too.
     */
    fun setInverse() {
        clearPending = false
        resultValid = false
        if (!error) {
            inverse = true
        }
    }

    fun logarithm10(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            // log10 of 0 gives -Infinity and of a negative gives NaN; roundTo turns both into the
            // error state.
            currentValue = if (inverse) 10.0.pow(currentValue.toDouble()).toString() else {
                log10(currentValue.toDouble()).toString()
            }
            currentValue = roundTo(currentValue, 8)
        }
        inverse = false
        freshEntry = true
        return buildResult()
    }

    fun naturalLog(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            if (inverse) {
                // The cutoff of −228 is used because e^−228 is about 9.5E-100, below the smallest
                // nonzero magnitude of 1E-99 that isOutOfRange accepts.
                if (currentValue.toDouble() > -228) {
                    currentValue = Math.E.pow(currentValue.toDouble()).toString()
                } else {
                    currentValue = "0"
                    error = true
                }
            } else {
                currentValue = ln(currentValue.toDouble()).toString()
            }
            currentValue = roundTo(currentValue, 8)
        }
        inverse = false
        freshEntry = true
        return buildResult()
    }

    fun percent(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        inverse = false
        scientific = false
        if (!error) {
            resultValid = true
            // After + or −, the percentage is taken of the last stack entry: 200 + 10 % gives 200
            // × 10 / 100 = 20. After any other operator the value is just divided by 100.
            currentValue = ((if (pendingOperator == "+" || pendingOperator == "-") {
                operands.last().toDouble() * currentValue.toDouble()
            } else currentValue.toDouble()) / 100.0).toString()
            currentValue = trimZeros(roundTo(currentValue, 9))
        }
        freshEntry = true
        return buildResult()
    }

    fun insertPi(): DisplayItem {
        digitJustEntered = false
        inverse = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            // π rounded to nine significant digits is 3.14159265.
            currentValue = roundTo(Math.PI.toString(), 9)
        }
        freshEntry = true
        return buildResult()
    }

    fun negate(): DisplayItem {
        clearPending = false
        inverse = false
        operatorJustEntered = false
        if (!error) {
            if (!scientific) {
                // A non-negative value gets a minus sign; "0" becomes "-0" so that digit entry can
                // continue. A value such as "1.5E-7" contains "-" only in its exponent, so the
                // second test makes sure it is still negated.
                if (currentValue.toDouble() >= 0 && !currentValue.contains("-") || currentValue.toDouble()
                        >= 0
                    && currentValue.contains("E-")
                ) {
                    currentValue = "-$currentValue"
                } else {
                    currentValue = currentValue.removePrefix("-")
                }
            } else if (!exponent.contains("-")) {
                exponent = exponent.replace("E", "E-")
            } else {
                // Removing the exponent's minus also removes it from the "E-" suffix stored on
                // currentValue.
                exponent = exponent.replace("E-", "E")
                currentValue = currentValue.replace("E-", "E")
            }
        }
        resultValid = false
        return buildResult()
    }

    fun memoryRecall(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        inverse = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            currentValue = memory
        }
        freshEntry = true
        return buildResult()
    }

    fun memoryStore(): DisplayItem {
        clearPending = false
        inverse = false
        scientific = false
        freshEntry = true
        if (!error) {
            resultValid = true
            memory = currentValue
            // memoryActive is true whenever the stored value is nonzero.
            memoryActive = memory.toDouble() != 0.0
        }
        return buildResult()
    }

    /**
     * Sine of currentValue in the current angle mode, or arcsine after setInverse. Multiples of a
     * half turn are mapped to exactly 0.
     */
    fun sine(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            if (inverse) {
                val arcSinValue = asin(currentValue.toDouble())
                // asin returns NaN outside [-1, 1], and that is turned into the error state.
                if (!arcSinValue.isNaN()) {
                    currentValue = toCurrentAngleUnit(arcSinValue)
                } else {
                    error = true
                    currentValue = "0"
                }
            } else {
                if (angleMode == "DEG" && currentValue.toDouble() % 180 == 0.0
                    || angleMode == "GRAD" && currentValue.toDouble()
                    % 200 == 0.0
                ) {
                    currentValue = "0"
                } else if (angleMode == "RAD" && isNearMultipleOfPi(currentValue)) {
                    currentValue = "0"
                } else {
                    currentValue = sin(toRadians(currentValue)).toString()
                }
            }
            currentValue = trimZeros(roundTo(currentValue, 8))
        }
        inverse = false
        freshEntry = true
        return buildResult()
    }

    fun squareRoot(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        inverse = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            // A negative input gives NaN, which roundTo turns into the error state.
            currentValue = roundTo(Math.sqrt(currentValue.toDouble()).toString(), 9)
        }
        freshEntry = true
        return buildResult()
    }

    /**
     * Tangent of currentValue in the current angle mode, or arctangent after setInverse. Whole
     * multiples of a half turn give exactly 0, and odd multiples of a right angle latch the error.
     */
    fun tangent(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            if (inverse) {
                currentValue = toCurrentAngleUnit(atan(currentValue.toDouble()))
            } else {
                if (currentValue == "0." || currentValue == "0.0") {
                    currentValue = "0"
                }
                when (angleMode) {
                    "DEG" -> if (currentValue.toDouble() == ceil(currentValue.toDouble()) && currentValue.toDouble() % 180 != 0.0 && currentValue.toDouble() % 90 == 0.0) {
                        currentValue = "0"
                        error = true
                    } else if (currentValue.toDouble() == ceil(currentValue.toDouble()) && currentValue.toDouble() % 180 == 0.0) {
                        currentValue = "0"
                    } else {
                        currentValue = tan(toRadians(currentValue)).toString()
                    }
                    "GRAD" -> if (currentValue.toDouble() == ceil(currentValue.toDouble()) && currentValue.toDouble() % 200 != 0.0 && currentValue.toDouble() % 100 == 0.0) {
                        currentValue = "0"
                        error = true
                    } else if (currentValue.toDouble() == ceil(currentValue.toDouble()) && currentValue.toDouble() % 100 == 0.0) {
                        currentValue = "0"
                    } else {
                        currentValue = tan(toRadians(currentValue)).toString()
                    }
                    "RAD" -> {
                        val halfPi = Math.PI / 2
                        // This is the input in units of π/2, rounded to eight decimals. For
                        // 4.71238898 the ratio is just under 3 and rounds to 3.0, which is odd, so
                        // the error is latched.
                        val quotient = Math.round(currentValue.toDouble() / halfPi * 1.0e8) / 1.0e8
                        if (quotient == round(quotient)) {
                            currentValue = "0"
                            // odd multiples of pi/2 have no tangent
                            if (!isEven(quotient)) {
                                error = true
                            }
                        } else {
                            currentValue = tan(toRadians(currentValue)).toString()
                        }
                    }
                }
            }
            currentValue = trimZeros(roundTo(currentValue, 8))
        }
        inverse = false
        freshEntry = true
        return buildResult()
    }

    fun square(): DisplayItem {
        digitJustEntered = false
        clearPending = false
        inverse = false
        operatorJustEntered = false
        scientific = false
        if (!error) {
            resultValid = true
            // A zero input skips pow and stays "0". Overflow to Infinity is turned into the error
            // state by roundTo.
            if (currentValue.toDouble() != 0.0) {
                currentValue = roundTo((currentValue.toDouble().pow(2.0)).toString(), 9)
            } else {
                currentValue = "0"
            }
        }
        freshEntry = true
        return buildResult()
    }

    /**
     * Expands exponent forms from roundTo, for example "1E+1" into "10", before the value goes
     * into an operand entry.
     */
    fun getPlainValue(): String {
        return BigDecimal(currentValue).toPlainString()
    }
}
