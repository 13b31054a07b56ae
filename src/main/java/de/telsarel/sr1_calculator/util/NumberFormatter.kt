/*
 * Turns a numeric string into display text. Magnitudes below 1 that end in zeros come back as
 * given. Other values are first written out as plain decimals, then reformatted by size into
 * scientific notation, eight significant digits or up to seven fraction digits. The sign is
 * stripped first and restored last.
 */
package de.telsarel.sr1_calculator.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern

object NumberFormatter {

    /**
     * Formats a number string for the display. Values below 1 that end in
     * trailing zeros are left unformatted so that no digits get lost.
     */
    fun formatNumber(number: String): String {
        var number = number

        var hasZeros = false
        var zeros = 0

        // Only nonzero values of magnitude below 1 are checked, so "0.50" counts one trailing zero
        // and is later returned unchanged.
        if (number != "0" && !number.last().equals(".") && (Math.abs(number.toDouble()) < 1)) {
            val pattern = Pattern.compile("0+\$")
            val matcher = pattern.matcher(number)
            matcher.find()
            // If the string does not end in 0, find() fails and group() throws
            // IllegalStateException, which counts as zero trailing zeros.
            zeros = try {
                matcher.group().length
            } catch (e: IllegalStateException) {
                0
            }

            if (zeros > 0) {
                hasZeros = true
            }
        }

        // Format the absolute value and add the sign again at the end
        var isNegative = false
        if (number.toDouble() < 0) {
            isNegative = true
            // Expects the minus sign as the first character, e.g. "-2.5" becomes "2.5".
            number = number.substring(1)
        }

        var formattedNumber = number

        if (!hasZeros) {
            // Locale.ROOT keeps the dot as separator, and up to 110 fraction digits write the
            // value without exponent for the checks below.
            val dfSimple = DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT))
            dfSimple.maximumFractionDigits = 110
            formattedNumber = dfSimple.format(formattedNumber.toDouble())

            val nf = NumberFormat.getNumberInstance(Locale.ROOT) as DecimalFormat

            nf.isGroupingUsed = false

            val complexSymbols = DecimalFormatSymbols.getInstance(Locale.ROOT)
            complexSymbols.decimalSeparator = '.'

            // Choose whitespace instead of capital "E" if the number isn't as small
            when {
                (formattedNumber.toDouble() >= 99999999.5 || formattedNumber.toDouble() < 1e-7)
                        && formattedNumber != "0" && formattedNumber != "-0" -> {
                    // Tiny values get a bare "E"; large ones get " E" with a space in front.
                    if (formattedNumber.toDouble() < 1e-7) {
                        complexSymbols.exponentSeparator = "E"
                    }
                    else {
                        complexSymbols.exponentSeparator = " E"
                    }

                    nf.decimalFormatSymbols = complexSymbols
                    nf.applyPattern("#.####E00")
                }
                formattedNumber.toDouble() >= 1 -> {
                    nf.decimalFormatSymbols = complexSymbols
                    val decimal = BigDecimal(formattedNumber)
                    // Rounds to eight significant digits: "123.456789" has scale 6 and precision
                    // 9, giving scale 5 and 123.45679 with HALF_UP.
                    val newScale = decimal.scale() - (decimal.precision() - 8)

                    val rounded = decimal.setScale(newScale, RoundingMode.HALF_UP)
                    formattedNumber = rounded.toString()
                    nf.applyPattern("0.#######")
                }
                // Small values stay in fixed notation only up to nine characters, e.g. "0.0001234"
                // stays fixed while "0.00012345" falls through to scientific notation.
                formattedNumber.toDouble() >= 0.001 || formattedNumber.toDouble() == 0.0 ||
                        formattedNumber.length <= 9 -> {
                    nf.decimalFormatSymbols = complexSymbols
                    nf.applyPattern("0.#######")
                }
                else -> {
                    complexSymbols.exponentSeparator = "E"
                    nf.decimalFormatSymbols = complexSymbols
                    nf.applyPattern("#.####E00")
                }
            }

            formattedNumber = nf.format(formattedNumber.toDouble())

            // Whole numbers such as 42 come out as "42" and become "42."; scientific results
            // without a dot get one after their first character.
            if (!formattedNumber.contains(".")) {
                formattedNumber = if (formattedNumber.contains("E")) {
                    "${formattedNumber[0]}.${formattedNumber.substring(1, formattedNumber.length)}"
                } else {
                    formattedNumber + "."
                }
            }
        }

        formattedNumber = if (isNegative) "-$formattedNumber" else formattedNumber

        return formattedNumber
    }

}
