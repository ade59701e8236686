/*
 * Checks that Args.isBlank treats null, empty and whitespace-only text as blank, and text
 * containing a letter as not.
 */
package cn.lanriza.api;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ArgsTest {

    @Test
    void isBlank() {
        assertTrue(Args.isBlank(null));
        assertTrue(Args.isBlank(""));
        assertTrue(Args.isBlank(" \t\n"));
        assertFalse(Args.isBlank(" a "));
    }
}
