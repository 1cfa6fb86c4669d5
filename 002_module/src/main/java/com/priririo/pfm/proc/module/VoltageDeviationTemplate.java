/*
 * Flags when input vin departs from nominal v0 by more than tolerance percent, reporting each
 * deviation as an event group that closes as success on recovery within tmax seconds or as failure
 * otherwise. init reads the parameters once; then run(ProcessContext) runs each step, stashing
 * context and time for the base helpers, calling run(Object...) to advance the state machine and
 * storing dev. t0 carries the deviation start time between steps, and reset clears it.
 */
package com.priririo.pfm.proc.module;

import com.priririo.pfm.proc.model.Mode;
import com.priririo.pfm.proc.model.Parameter;
import com.priririo.pfm.proc.model.Variable;
import com.priririo.pfm.proc.model.processing.InitContext;
import com.priririo.pfm.proc.model.processing.ProcessBody;
import com.priririo.pfm.proc.model.processing.ProcessContext;
import com.priririo.pfm.proc.model.processing.ProcessTemplate;
import com.priririo.pfm.proc.model.type.BaseType;
import com.priririo.pfm.proc.model.type.BooleanType;
import com.priririo.pfm.proc.model.unit.PhysicalUnit;
import com.priririo.pfm.proc.model.unit.TimeUnit;
import com.priririo.pfm.proc.model.unit.UnitPrefix;
import com.priririo.pfm.proc.model.value.RealValue;

import java.util.Arrays;
import java.util.List;

public class VoltageDeviationTemplate extends VoltageDeviationBase implements ProcessTemplate, ProcessBody {

   // parameters

   private Object v0;
   private Object tolerance;
   private Object tmax;

   // outputs

   private Boolean dev;

   // internal

   private Object vin;
   private Object t0;

   private boolean vinPresentP;

   @Override
   public String getId() {
      return "VOLTAGE-DEVIATION";
   }

   @Override
   public String getName() {
      return "VoltageDeviation";
   }

   @Override
   public String getDescription() {
      return "";
   }

   @Override
   public String getCategory() {
      return "Gridcode";
   }

   @Override
   public String getVersion() {
      return "";
   }

   @Override
   public String getReleaseNotes() {
      return "";
   }

   @Override
   public String getFeatureId() {
      return null;
   }

   @Override
   public ProcessBody processBody() {
      // Each body is a new instance, so t0, group ids and records are not shared between bodies.
      return new VoltageDeviationTemplate();
   }

   @Override
   public void init(InitContext context) {
      v0 = fromValue(context.parameterValue("v0"));
      tolerance = fromValue(context.parameterValue("tolerance"));
      tmax = fromValue(context.parameterValue("tmax"));
      // When vin is not bound, run passes null as the input.
      vinPresentP = context.haveVariable("vin");
      this.reset();
   }

   @Override
   public void reset() {

      t0 = null;

   }

   @Override
   public List<Parameter> getParameters() {
      return Arrays.asList(
         new Parameter("v0", new BaseType(PhysicalUnit.VOLT, UnitPrefix.NONE), "", new RealValue(100.0)),
         new Parameter("tolerance", new BaseType(PhysicalUnit.PERCENT, UnitPrefix.NONE), "", new RealValue(1.0)),
         new Parameter("tmax", new BaseType(PhysicalUnit.SECOND, UnitPrefix.NONE), "", new RealValue(10.0))
      );
   }

   @Override
   public List<Variable> getVariables() {
      return Arrays.asList(
         new Variable("vin", new BaseType(PhysicalUnit.VOLT, UnitPrefix.NONE), Mode.IN, ""),
         new Variable("dev", BooleanType.SINGLETON, Mode.OUT, "")
      );
   }

   @Override
   public void run(ProcessContext context) {

      // reset outputs
      dev = null;

      // stash
      this.context = context;
      time = context.getTime(TimeUnit.SECONDS);

      // read inputs
      this.run(
         vinPresentP ? context.getDouble("vin") : null
      );

      // store outputs
      context.store("dev", dev == null ? false : dev);

   }

   @Override
   public void run(Object... args) {
      this.vin = args[0];
      // Relative deviation |vin - v0| / v0 against tolerance / 100: with v0 = 100 and tolerance 1,
      // vin = 101.5 gives 0.015 > 0.01 and counts, while vin = 101 gives exactly 0.01 and does
      // not.
      if (check(greaterThan(divide(abs(minus(vin, v0)), v0), divide(tolerance, 100)))) {
         // A non-null t0 means a deviation is already open; otherwise the start is stamped and the
         // group opened before marking it active.
         if (check(t0)) {
            deviationActive();
         } else {
            t0 = time;
            setLastModified("T0", time);
            startEvent("Voltage deviation detected.", true);
            deviationActive();
         }
      } else {
         dev = null;
         setLastModified("DEV", time);
         if (check(t0)) {
            // Only strictly longer than tmax fails: with t0 = 5 and tmax = 10, recovery at 15.5
            // ends the group as failure through null success, while recovery at 15 ends it as
            // success.
            if (check(greaterThan(minus(time, t0), tmax))) {
               endEvent(null, "Non-compliant voltage deviation detected.", null);
               deviationFinished();
            } else {
               endEvent(true, "Voltage has recovered.", null);
               deviationFinished();
            }
         } else {
            // no deviation in progress
            this.endState("END");
         }
      }
   } // run()

   // deviation active

   public void deviationActive() {
      this.dev = true;
      setLastModified("DEV", time);
      // While the deviation outlasts tmax, every step adds an info event to the open group.
      if (check(greaterThan(minus(time, t0), tmax))) {
         infoEvent("Non-compliant-voltage", null);
         finalState();
      } else {
         finalState();
      }
   } // deviationActive()

   // final state

   public void finalState() {
      endState("END");
   } // finalState()

   // deviation finished

   public void deviationFinished() {
      // Clearing t0 makes the next deviation open a new group.
      this.reset();
      finalState();
   } // deviationFinished()

}
