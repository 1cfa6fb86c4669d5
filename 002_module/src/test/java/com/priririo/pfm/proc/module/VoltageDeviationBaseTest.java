/*
 * Checks helpers of VoltageDeviationBase through a VoltageDeviationTemplate: setpoint lookup that
 * interpolates linearly over (x, y) pairs, chained three-value comparisons, and a per-name record
 * of time-stamped samples with a rolling mean and a search in either direction. Before each record
 * call the test sets the base's time field, so that field gives each sample its stamp.
 */
package com.priririo.pfm.proc.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VoltageDeviationBaseTest {
   /**
    * JUnit creates a fresh test object for each test method, so records from one test do not reach
    * another.
    */
   private final VoltageDeviationBase base = new VoltageDeviationTemplate();

   @Test
   void setpointInterpolatesBetweenPairsAndHoldsTheEndValues() {
      List<List<Object>> pairs = List.of(List.of(0.0, 0.0), List.of(10.0, 100.0), List.of(20.0, 40.0));
      // 5 lies halfway from (0, 0) to (10, 100), giving 50; 15 lies halfway from (10, 100) to (20,
      // 40), giving 70.
      assertEquals(50.0, base.setpoint(pairs, 5.0), 1e-12);
      assertEquals(100.0, base.setpoint(pairs, 10.0), 1e-12);
      assertEquals(70.0, base.setpoint(pairs, 15.0), 1e-12);
      // Outside the pairs' x range the end value holds: 0 below x = 0 and 40 above x = 20.
      assertEquals(0.0, base.setpoint(pairs, -5.0), 1e-12);
      assertEquals(40.0, base.setpoint(pairs, 25.0), 1e-12);
   } // setpointInterpolatesBetweenPairsAndHoldsTheEndValues()

   @Test
   void chainedComparisonsTreatEqualNeighboursByStrictness() {
      assertTrue(base.lessThan(1, 2, 3));
      // lessThan needs each value strictly below the next, so 2, 2 fails; lessOrEqual allows equal
      // neighbours but not 3 before 2.
      assertFalse(base.lessThan(1, 2, 2));
      assertTrue(base.lessOrEqual(1, 2, 2));
      assertFalse(base.lessOrEqual(1, 3, 2));
      assertTrue(base.greaterThan(3, 2, 1));
      assertFalse(base.greaterThan(3, 2, 2));
      assertTrue(base.greaterOrEqual(3, 2, 2));
      assertFalse(base.greaterOrEqual(3, 1, 2));
   } // chainedComparisonsTreatEqualNeighboursByStrictness()

   @Test
   void recordDropsOldSamplesAndMeanAveragesTheLastSeconds() {
      recordAt(0, 1.0);
      recordAt(100, 2.0);
      recordAt(130, 3.0);
      // The sample at 0 s is 130 s old, beyond the default of 120 s.
      assertEquals(2.5, base.mean("vin", 200), 1e-12);
      // Within the last 10 s of time 130 only the sample at 130 remains, while the 200 s window
      // averages the samples at 100 and 130 to 2.5.
      assertEquals(3.0, base.mean("vin", 10), 1e-12);
   } // recordDropsOldSamplesAndMeanAveragesTheLastSeconds()

   @Test
   void ifRecordExistsFindsTheNewestOrTheOldestMatch() {
      recordAt(1, 5.0);
      recordAt(2, 7.0);
      recordAt(3, 6.0);
      List<Object> found = new ArrayList<>();
      // The boolean picks the direction: true finds the newest value above 5.5 (time 3), false the
      // oldest (time 2); the last call has no match and runs the fallback.
      base.ifRecordExists("vin", true, (t, v) -> (double)v > 5.5, (t, v) -> found.add(t), () -> found.add("none"));
      base.ifRecordExists("vin", false, (t, v) -> (double)v > 5.5, (t, v) -> found.add(t), () -> found.add("none"));
      base.ifRecordExists("vin", true, (t, v) -> (double)v > 9, (t, v) -> found.add(t), () -> found.add("none"));
      assertEquals(List.of(3.0, 2.0, "none"), found);
   } // ifRecordExistsFindsTheNewestOrTheOldestMatch()

   private void recordAt(double time, double value) {
      // record takes its stamp from this field.
      base.time = time;
      base.record("vin", value);
   } // recordAt()

}
