/*
 * Asserts that d.a(1) gives INTEGRITY_ONLY, that INTEGRITY_ONLY.a() gives 1, and that d.a(2) gives
 * null.
 */
package com.appbrain.t

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DTest {

    @Test
    fun valueMapsToItsConstantAndBack() {
        assertEquals(d.INTEGRITY_ONLY, d.a(1))
        assertEquals(1, d.INTEGRITY_ONLY.a())
        assertNull(d.a(2))
    }
}
