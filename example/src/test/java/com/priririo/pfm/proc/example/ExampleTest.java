/*
 * Runs templates from the module package through Example.run with generated CSV input, then checks
 * the printed CSV lines and the event lines written to the error stream. The run helper captures
 * both streams, requires exit status 0 and stores the split lines in fields that value and the
 * assertions read afterwards. The csv helper builds a header plus one line for each row index.
 */
package com.priririo.pfm.proc.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Random;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * One run of each template through Example, from CSV text to the CSV and event lines it prints.
 */
class ExampleTest {
    /**
     * Template class names are this package prefix plus the simple class name.
     */
    private static final String MODULE = "com.priririo.pfm.proc.module.";

    private String[] lines;
    private String[] events;

    private void run(String csv, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        assertEquals(0, Example.run(args, new StringReader(csv), new PrintStream(out, true), new PrintStream(err, true)));
        // \R matches any line break, so the platform's println separator does not matter.
        lines = out.toString().split("\\R");
        // Splitting an empty string would give one empty line, so no output means no events.
        events = err.toString().isEmpty() ? new String[0] : err.toString().split("\\R");
    }

    private static String csv(String header, int rows, IntFunction<Object> row) {
        // String.valueOf turns numbers into their text and leaves Strings as they are; rows are
        // joined with no trailing newline.
        return header + "\n" + IntStream.range(0, rows).mapToObj(row).map(String::valueOf).collect(Collectors.joining("\n"));
    }

    /** The cell of an output column in the line of a row (row 0 is the line after the header). */
    private double value(int row, String column) {
        // The column is looked up in the header line, so tests do not depend on the output order.
        int index = Arrays.asList(lines[0].split(",")).indexOf(column);
        return Double.parseDouble(lines[row + 1].split(",")[index]);
    }

    private static double sin(double cycles, int k, int n) {
        // Sample k of a sine with the given number of cycles over n samples: sin(3, k, 50) makes 3
        // full cycles across 50 samples.
        return Math.sin(2 * Math.PI * cycles * k / n);
    }

    @Test
    void sinTemplateRepeatsEveryNSteps() throws Exception {
        run(csv("x", 6, k -> k), MODULE + "SinTemplate", "n=4", "a=0.5", "c=1.5");
        assertEquals("time,out", lines[0]);
        // With n = 4 the values repeat every 4 rows as 1.5, 2, 1.5, 1, swinging by a = 0.5 around
        // c = 1.5.
        double[] expected = {1.5, 2, 1.5, 1, 1.5, 2};
        for (int row = 0; row < 6; row++) assertEquals(expected[row], value(row, "out"), 1e-9);
    }

    @Test
    void dft1TemplateFindsTheStrongestBin() throws Exception {
        run(csv("in", 60, k -> 2 * sin(3, k, 50) + 0.5 * sin(5, k, 50)), MODULE + "Dft1Template");
        // Row 48 still gives NaN; at row 49, the 50th sample, the 3-cycle tone of amplitude 2
        // beats the 5-cycle one of 0.5.
        assertEquals(Double.NaN, value(48, "max"));
        assertEquals(2.0, value(49, "max"), 1e-9);
        assertEquals(3.0, value(49, "maxN"));
    }

    @Test
    void dft2TemplateGivesAmplitudeAndPhaseOfItsBins() throws Exception {
        run(csv("in", 50, k -> 2 * sin(3, k, 50) + 0.5 * Math.cos(2 * Math.PI * 5 * k / 50)), MODULE + "Dft2Template");
        assertEquals(2.0, value(49, "abs3"), 1e-9);
        // A sine is a cosine shifted by -pi/2, so bin 3 shows phase -pi/2 while the pure cosine in
        // bin 5 shows 0, and bin 1 holds nothing.
        assertEquals(-Math.PI / 2, value(49, "phase3"), 1e-9);
        assertEquals(0.5, value(49, "abs5"), 1e-9);
        assertEquals(0.0, value(49, "phase5"), 1e-9);
        assertEquals(0.0, value(49, "abs1"), 1e-9);
    }

    @Test
    void freqDetectTemplateFindsTwoTones() throws Exception {
        run(csv("in", 1050, k -> sin(5, k, 100) + 0.5 * sin(12, k, 100)), MODULE + "FreqDetectTemplate");
        // f1 is still NaN at row 1048, and both tones, 5 and 12, appear at row 1049.
        assertEquals(Double.NaN, value(1048, "f1"));
        assertEquals(5.0, value(1049, "f1"), 1e-3);
        assertEquals(12.0, value(1049, "f2"), 1e-3);
    }

    @Test
    void freqDetectTemplateSuppressesAToneWeakerThanDfTimesTheStrongest() throws Exception {
        String input = csv("in", 1050, k -> sin(5, k, 100) + 0.3 * sin(20, k, 100));
        // The second tone has 0.3 of the strongest amplitude: df = 0.5 drops it, while df = 0
        // keeps it.
        run(input, MODULE + "FreqDetectTemplate", "df=0.5");
        assertEquals(5.0, value(1049, "f1"), 1e-3);
        assertEquals(Double.NaN, value(1049, "f2"));
        run(input, MODULE + "FreqDetectTemplate", "df=0");
        assertEquals(20.0, value(1049, "f2"), 1e-3);
    }

    @Test
    void freqDetectTemplateFindsNoToneInNoise() throws Exception {
        Random random = new Random(7);
        run(csv("in", 1050, k -> random.nextGaussian()), MODULE + "FreqDetectTemplate");
        // Seed 7 makes the noise repeatable; the last line holds the time and then NaN for each of
        // the four outputs.
        assertEquals("1049.0,NaN,NaN,NaN,NaN", lines[1050]);
    }

    @Test
    void singleFreqDftTemplateGivesAmplitudeAndPhaseOfItsFrequency() throws Exception {
        run(csv("value,frequency", 51, k -> 1.5 * Math.cos(2 * Math.PI * 2 * k / 100 + 0.3) + ",2"),
                MODULE + "SingleFreqDftTemplate");
        // Amplitude is still 0 at row 49 and the result appears at row 50, and the frequency
        // column feeds 2 to every row.
        assertEquals(0.0, value(49, "amplitude"));
        assertEquals(1.5, value(50, "amplitude"), 1e-3);
        assertEquals(0.3, value(50, "phase"), 1e-3);
    }

    @Test
    void clusterTemplateGivesTheMeansOfItsGroups() throws Exception {
        // Row 1 leaves IN3 blank, which is read as NaN. Row 0 groups 1 with 1.2 and 5 with 5.4,
        // leaving 9 alone; row 1 groups 0.9 with 1.1 and 5.1 with 5.2, giving 1.0 and 5.15.
        run("IN1,IN2,IN3,IN4,IN5\n1,1.2,5,5.4,9\n5.1,1.1,,5.2,0.9", MODULE + "ClusterTemplate");
        assertArrayEquals(new String[]{"time,OUT1,OUT2,OUT3,OUT4", "0.0,1.1,5.2,NaN,NaN", "1.0,1.0,5.15,NaN,NaN"},
                lines);
    }

    @Test
    void voltageDeviationTemplateEndsADeviationLongerThanTmaxAsAFailure() throws Exception {
        IntPredicate deviating = k -> k >= 5 && k <= 7 || k >= 12 && k <= 23;
        // Rows 5 to 7 and 12 to 23 carry 102 instead of 100, and the last output column is true on
        // exactly those rows.
        run(csv("time,vin", 26, k -> k + "," + (deviating.test(k) ? 102 : 100)), MODULE + "VoltageDeviationTemplate");
        for (int row = 0; row < 26; row++) assertEquals(deviating.test(row), lines[row + 1].endsWith("true"));
        // The first deviation, three rows long, ends in success, while the second, twelve rows
        // long, gets an INFO at 23 and ends as a failure at 24.
        assertArrayEquals(new String[]{"5.0 START group 1 Voltage deviation detected. (trigger)",
                "8.0 END success group 1 Voltage has recovered.",
                "12.0 START group 2 Voltage deviation detected. (trigger)",
                "23.0 INFO group 2 Non-compliant-voltage",
                "24.0 END failure group 2 Non-compliant voltage deviation detected."}, events);
    }

    @Test
    void unknownParameterStopsWithStatus2() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // m is not a SinTemplate parameter, so run stops with status 2 and lists the known
        // parameters in order.
        assertEquals(2, Example.run(new String[]{MODULE + "SinTemplate", "m=1"}, new StringReader("x\n1"),
                new PrintStream(new ByteArrayOutputStream()), new PrintStream(err, true)));
        assertEquals("SINUS has the parameters n, a, c", err.toString().trim());
    }
}
