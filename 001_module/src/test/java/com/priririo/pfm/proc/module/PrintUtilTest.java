/*
 * Checks that PrintUtil.printToString writes double and int arrays as comma-and-space separated
 * values in parentheses, and an empty array as ().
 */
package com.priririo.pfm.proc.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PrintUtilTest {

    @Test
    void printToStringListsTheValuesInParentheses() {
        assertEquals("(1.0, 2.5)", PrintUtil.printToString(new double[]{1.0, 2.5}));
        assertEquals("(3, -4)", PrintUtil.printToString(new int[]{3, -4}));
        assertEquals("()", PrintUtil.printToString(new double[0]));
    }
}
