/*
 * Provides the runtime for a generated voltage-deviation process: event reporting through a
 * ProcessContext, a per-location history of time-stamped values, and arithmetic, comparison and
 * truth helpers that take untyped Object arguments. A subclass sets context and time before
 * calling run(Object...), because the event methods read context and record stamps entries with
 * time. startEvent opens a numbered group that infoEvent and endEvent attach to, and endEvent
 * closes it by setting groupId back to 0. Each append trims a history to a window of
 * maxRecordLength seconds.
 */
package com.priririo.pfm.proc.module;

import com.priririo.pfm.proc.model.processing.ProcessContext;
import com.priririo.pfm.proc.model.processing.ProcessEventType;
import com.priririo.pfm.proc.model.value.BooleanValue;
import com.priririo.pfm.proc.model.value.ListValue;
import com.priririo.pfm.proc.model.value.RealValue;
import com.priririo.pfm.proc.model.value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

public abstract class VoltageDeviationBase {

   /**
    * Maps each location to its [time, value] pairs in append order; fetchRecords creates a
    * location's list on first access.
    */
   private final Map<Object, ArrayList<Object[]>> records = new HashMap<>();

   // state
   protected ProcessContext context;
   protected double time;
   /**
    * Pruning window in seconds for record; null falls back to 120, and any non-null value must be
    * a Number.
    */
   protected Object maxRecordLength;
   /**
    * 0 means no open group; lastGroupId only grows, so successive startEvent calls yield 1, 2, 3
    * and never reuse an id.
    */
   protected int groupId = 0;
   protected int lastGroupId = 0;
   protected final Map<String, Double> lastModifiedMap = new HashMap<>();

   // numeric constants
   protected final static double pi = Math.PI;

   public abstract void run(Object... args);

   private String state;

   protected void endState(String state) {
      this.state = state;
   }

   protected abstract void reset();

   /**
    * Joins the open group when one exists; for the trigger flag only Boolean.TRUE counts as true,
    * so null or any other object is false.
    */
   protected void infoEvent(Object message, Object trigger) {
      if (groupId == 0) {
         // stand alone event
         context.infoEvent(message.toString(), Boolean.TRUE.equals(trigger));
      } else {
         // group event
         context.infoEvent(groupId, message.toString(), Boolean.TRUE.equals(trigger));
      }
   }

   protected void failEvent(Object message, Object trigger) {
      context.failEvent(message.toString(), Boolean.TRUE.equals(trigger));
   }

   protected void warnEvent(Object message, Object trigger) {
      context.warnEvent(message.toString(), Boolean.TRUE.equals(trigger));
   }

   /**
    * Pre-increment makes the first id 1, keeping 0 free to mean no group.
    */
   protected void startEvent(Object message, Object trigger) {
      groupId = ++lastGroupId;
      context.startEvent(groupId, message.toString(), Boolean.TRUE.equals(trigger));
   }

   protected void endEvent(Object success, Object message, Object trigger) {
      // null fails the instanceof test but matches the second one, and Boolean.TRUE.equals(null)
      // is false, so null ends the group as a failure; the string WARN ends it with a warning
      // event, and any other value sends nothing but still closes the group below.
      if (success instanceof Boolean | success == null) {
         // success or failure
         context.endEvent(Boolean.TRUE.equals(success), groupId,
            message.toString(), Boolean.TRUE.equals(trigger));
      } else if (success.equals("WARN")) {
         context.event(ProcessEventType.GCC_END_WARNING, groupId,
            message.toString(), Boolean.TRUE.equals(trigger));
      }
      // end group
      groupId = 0;
   } // endEvent()

   /**
    * Appends at the current time, then drops head entries older than the window; only the head is
    * checked, which relies on time not decreasing between calls. With the default 120 s at time
    * 200, an entry from 70 (130 s old) is removed and one from 85 (115 s old) stops the loop.
    */
   protected void record(Object location, Object value) {
      ArrayList<Object[]> r = fetchRecords(location);
      r.add(new Object[]{time, value});
      while (time - (double)r.get(0)[0]
            > Optional.ofNullable((Number)maxRecordLength).orElse(120).doubleValue()) {
         r.remove(0);
      }
   } // record()

   /**
    * fromEnd goes through check, so null or false scans oldest first and true or any other
    * non-null object scans newest first; exactly one of thenProc or elseProc runs.
    */
   protected void ifRecordExists(Object location, Object fromEnd,
                                 BiPredicate<Object, Object> predicate,
                                 BiConsumer<Object, Object> thenProc,
                                 Runnable elseProc) {
      // search
      Object record[] = findRecord(fetchRecords(location), predicate, check(fromEnd));
      if (record != null) {
         thenProc.accept(record[0], record[1]);
      } else {
         elseProc.run();
      }
   } // ifRecordExists()

   /**
    * Returns the value of the oldest entry stamped at or after the given time, or null.
    */
   protected Object getRecord(Object location, double time) {
      for (Object record[] : fetchRecords(location)) {
         if ((double)record[0] >= time) return record[1];
      }
      return null;
   } // getRecord()

   /**
    * Averages entries within the last duration seconds, bounds included: entries (95, 2), (98, 4),
    * (100, 6) at time 100 with duration 3 give t0 = 97 and (4 + 6) / 2 = 5. No matching entries
    * give 0.
    */
   protected double mean(Object location, double duration) {
      double t0 = time - duration; // interval start time
      double sum = 0.;
      int n = 0;
      for (Object record[] : fetchRecords(location)) {
         if ((double)record[0] >= t0) {
            sum += ((Number)record[1]).doubleValue(); n++;
         }
      }
      return n == 0 ? 0. : sum / n;
   } // mean()

   /**
    * Interpolates linearly over [x, y] pairs taken as sorted by ascending x: x0 is the last pair
    * with x <= index, x1 the first with x > index. Pairs (0, 0), (10, 100) at index 4 give 0 + 100
    * / 10 * 4 = 40. Outside the range both bounds land on the same end pair, so index -5 gives 0
    * and index 20 gives 100.
    */
   protected double setpoint(Object setpoints, Object index) {
      var pairs = (List<List<Object>>)setpoints;
      var indexd = (Double)index;
      Double x0, y0;
      x0 = y0 = null;
      Double x1, y1;
      x1 = y1 = null;
      // find lower bound and lower value
      for (List<Object> tuple : pairs) {
         double x = (double)tuple.get(0);
         double y = (double)tuple.get(1);
         if (x0 == null || x <= indexd) {
            x0 = x;
            y0 = y;
         }
      }
      LinkedList<List<Object>> reversed;
      reversed = new LinkedList<>(pairs);
      Collections.reverse(reversed);
      // find upper bound and upper value
      for (List<Object> tuple : reversed) {
         double x = (double)tuple.get(0);
         double y = (double)tuple.get(1);
         if (x1 == null || x > indexd) {
            x1 = x;
            y1 = y;
         }
      }
      // interpolation
      return (x0 == null || x0.equals(x1)) ?
         y0 : y0 + (y1 - y0) /
         (x1 - x0) * (indexd - x0);
   } // setpoint()

   protected double abs(Object x) {
      return Math.abs(((Number)x).doubleValue());
   } // abs()

   protected double plus(Object... args) {
      double sum = 0.;
      for (Object x : args) sum += ((Number)x).doubleValue();
      return sum;
   } // plus()

   /**
    * One argument is negated; more are folded left, so minus(10, 3, 2) = 5. divide below works the
    * same way, with one argument giving its reciprocal.
    */
   protected double minus(Object... args) {
      double first = ((Number)args[0]).doubleValue();
      if (args.length == 1) return -first;
      double difference = first;
      for (int i = 1; i < args.length; i++) difference -= ((Number)args[i]).doubleValue();
      return difference;
   } // minus()

   protected double times(Object... args) {
      double product = 1.;
      for (Object x : args) product *= ((Number)x).doubleValue();
      return product;
   } // times()

   protected double divide(Object... args) {
      double first = ((Number)args[0]).doubleValue();
      if (args.length == 1) return 1. / first;
      double quotient = first;
      for (int i = 1; i < args.length; i++) quotient /= ((Number)args[i]).doubleValue();
      return quotient;
   } // divide()

   /**
    * Tests the chain pairwise, so lessThan(1, 2, 3) is true and lessThan(1, 3, 2) false; fewer
    * than two arguments give true. The next three methods follow the same pattern.
    */
   protected boolean lessThan(Object... args) {
      for (int i = 1; i < args.length; i++)
         if (((Number)args[i]).doubleValue() <= ((Number)args[i - 1]).doubleValue())
            return false;
      return true;
   } // lessThan()

   protected boolean lessOrEqual(Object... args) {
      for (int i = 1; i < args.length; i++)
         if (((Number)args[i]).doubleValue() < ((Number)args[i - 1]).doubleValue())
            return false;
      return true;
   } // lessOrEqual()

   protected boolean greaterThan(Object... args) {
      for (int i = 1; i < args.length; i++)
         if (((Number)args[i]).doubleValue() >= ((Number)args[i - 1]).doubleValue())
            return false;
      return true;
   } // greaterThan()

   protected boolean greaterOrEqual(Object... args) {
      for (int i = 1; i < args.length; i++)
         if (((Number)args[i]).doubleValue() > ((Number)args[i - 1]).doubleValue())
            return false;
      return true;
   } // greaterOrEqual()

   /**
    * Two nulls are equal; a null never equals a non-null value.
    */
   protected boolean isEqual(Object x, Object y) {
      if (x == null) return y == null;
      if (y == null) return x == null;
      return x.equals(y);
   } // isEqual()

   protected String concatenate(Object... args) {
      var res = new StringBuilder();
      for (Object obj : args) res.append(obj.toString());
      return res.toString();
   } // concatenate()

   /**
    * A Boolean stands for itself; any other non-null object, including the number 0, counts as
    * true.
    */
   protected boolean check(Object x) {
      if (x instanceof Boolean) return (Boolean)x;
      return x != null;
   } // check()

   /**
    * Equals !check(x): true only for null or Boolean.FALSE.
    */
   protected boolean not(Object x) {
      return x == null || Boolean.FALSE.equals(x);
   } // not()

   protected double min(Object... args) {
      return Arrays.stream(args)
         .mapToDouble(obj -> ((Number)obj).doubleValue())
         .min().orElseThrow();
   } // min()

   protected double max(Object... args) {
      return Arrays.stream(args)
         .mapToDouble(obj -> ((Number)obj).doubleValue())
         .max().orElseThrow();
   } // max()

   /**
    * These (double) casts accept only Double objects: another Number throws ClassCastException and
    * null throws NullPointerException.
    */
   protected double sin(Object phi) {
      return Math.sin((double)phi);
   }

   protected double cos(Object phi) {
      return Math.cos((double)phi);
   }

   protected double tan(Object phi) {
      return Math.tan((double)phi);
   }

   protected double asin(Object x) {
      return Math.asin((double)x);
   }

   protected double acos(Object x) {
      return Math.acos((double)x);
   }

   protected double atan(Object x) {
      return Math.atan((double)x);
   }

   protected double sqrt(Object x) {
      return Math.sqrt((double)x);
   }

   protected double expt(Object base, Object power) {
      return Math.pow((double)base, (double)power);
   }

   protected double exp(Object power) {
      return Math.exp((double)power);
   }

   /**
    * Any Number that is not a Double counts as finite; null and non-numbers give false.
    */
   protected boolean finitep(Object x) {
      if (x instanceof Number) {
         return !(x instanceof Double) || Double.isFinite((Double)x);
      }
      return false;
   }

   protected boolean nanp(Object x) {
      return !(x instanceof Number) || x instanceof Double && Double.isNaN(((Double)x).doubleValue());
   }

   /**
    * Unboxes the stored Double, so a symbol never set throws NullPointerException.
    */
   protected double lastModified(String symbol) {
      return lastModifiedMap.get(symbol);
   }

   protected void setLastModified(String symbol, Double value) {
      lastModifiedMap.put(symbol, value);
   }

   /**
    * Converts model values to plain Java objects, recursing into lists; any other Value type
    * throws UnsupportedOperationException naming its class.
    */
   protected Object fromValue(Value value) {
      if (value instanceof BooleanValue) {
         return ((BooleanValue)value).getValue();
      } else if (value instanceof RealValue) {
         return ((RealValue)value).getValue();
      } else if (value instanceof ListValue) {
         return ((ListValue)value).getValues()
            .stream().map(this::fromValue).collect(Collectors.toList());
      } else {
         throw new UnsupportedOperationException(value.getClass().getName());
      }
   }

   public String getState() {
      return state;
   }

   /**
    * Even a read registers an empty history for a new location.
    */
   private ArrayList<Object[]> fetchRecords(Object location) {
      return records.computeIfAbsent(location, x -> new ArrayList<>());
   } // fetchRecords()

   /**
    * Returns the first pair the predicate accepts in the chosen direction, or null.
    */
   private Object[] findRecord(ArrayList<Object[]> records, BiPredicate<Object, Object> predicate, boolean fromEnd) {
      if (fromEnd) {
         for (int i = records.size() - 1; i >= 0; i--) {
            Object[] pair = records.get(i);
            if (predicate.test(pair[0], pair[1])) return pair;
         }
      } else {
         for (int i = 0; i < records.size(); i++) {
            Object[] pair = records.get(i);
            if (predicate.test(pair[0], pair[1])) return pair;
         }
      }
      return null;
   } // findRecord()

}
