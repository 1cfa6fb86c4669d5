/*
 * Static helpers that render a double or int array as text, joining each element's toString with
 * ", " inside parentheses, so the doubles 1.5 and 2 become (1.5, 2.0) and an empty array gives ().
 */
package com.priririo.pfm.proc.module;

import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

/**
 * Formats arrays as comma separated lists in parentheses.
 */
public class PrintUtil {
    /**
     * The private constructor keeps this helper class from being instantiated.
     */
    private PrintUtil() {
    }

    public static String printToString(double[] ds) {
        return DoubleStream.of(ds).mapToObj(Double::toString).collect(Collectors.joining(", ", "(", ")"));
    }

    public static String printToString(int[] is) {
        return IntStream.of(is).mapToObj(Integer::toString).collect(Collectors.joining(", ", "(", ")"));
    }
}
