// Does the processing host's part for one template: CSV rows in, CSV rows out, events on stderr.
package com.priririo.pfm.proc.example;

import com.priririo.pfm.proc.model.Mode;
import com.priririo.pfm.proc.model.Parameter;
import com.priririo.pfm.proc.model.Variable;
import com.priririo.pfm.proc.model.processing.InitContext;
import com.priririo.pfm.proc.model.processing.ProcessBody;
import com.priririo.pfm.proc.model.processing.ProcessContext;
import com.priririo.pfm.proc.model.processing.ProcessEventType;
import com.priririo.pfm.proc.model.processing.ProcessTemplate;
import com.priririo.pfm.proc.model.unit.TimeUnit;
import com.priririo.pfm.proc.model.value.RealValue;
import com.priririo.pfm.proc.model.value.Value;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Usage: java -jar example.jar &lt;template class&gt; [name=value ...] &lt; input.csv &gt; output.csv
 *
 * The first input line names the columns. A column named time gives each row's time in seconds,
 * otherwise row k is at k seconds. Every other column feeds the IN variable of that name.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // run returns the status instead of exiting, so a bad parameter ends the process with 2.
        System.exit(run(args, new InputStreamReader(System.in), System.out, System.err));
    }

    /**
     * Creates the template, sets its parameters, calls init once and run once a row. Returns the
     * exit status: 0, or 2 for a parameter that the template does not have.
     */
    static int run(String[] args, Reader input, PrintStream out, PrintStream err) throws Exception {
        // args must hold at least the class name; the class needs a no-argument constructor that
        // newInstance can reach, and the cast fails for a class that is not a ProcessTemplate.
        ProcessTemplate template = (ProcessTemplate) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        // Every parameter starts at its default so that unnamed ones keep it; the linked map keeps
        // the template's order, which the error message lists.
        Map<String, Value> parameters = new LinkedHashMap<>();
        for (Parameter parameter : template.getParameters()) {
            parameters.put(parameter.getName(), parameter.getDefaultValue());
        }
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            // The limit 2 splits at the first = only, so a value containing = stays whole; an
            // argument without = yields one element and is rejected.
            String[] nameValue = arg.split("=", 2);
            if (nameValue.length < 2 || !parameters.containsKey(nameValue[0])) {
                err.println(template.getId() + " has the parameters " + String.join(", ", parameters.keySet()));
                return 2;
            }
            // Each given value is parsed as a real, and non-numeric text throws
            // NumberFormatException.
            parameters.put(nameValue[0], new RealValue(Double.parseDouble(nameValue[1])));
        }

        BufferedReader reader = new BufferedReader(input);
        // Limit -1 keeps trailing empty names; without a header line readLine returns null and the
        // split throws.
        List<String> columns = Arrays.asList(reader.readLine().split(",", -1));
        List<String> outputs = names(template, Mode.OUT);
        List<String> inputs = names(template, Mode.IN);

        ProcessBody body = template.processBody();
        // init runs once before any row is read, so it sees only the parameters and which
        // variables are connected.
        body.init(new InitContext() {
            @Override
            public double getDouble(String name) {
                // The cast holds for every value given on the command line, but a default of
                // another Value type makes it throw.
                return ((RealValue) parameters.get(name)).getValue();
            }

            @Override
            public boolean haveVariable(String name) {
                // && binds tighter than ||: every OUT variable counts as connected, an IN variable
                // only when the CSV has a column of its name.
                return outputs.contains(name) || inputs.contains(name) && columns.contains(name);
            }

            @Override
            public Value parameterValue(String name) {
                return parameters.get(name);
            }
        });

        // The header lists the outputs in variable order, and each row below uses the same order.
        out.println("time," + String.join(",", outputs));
        String line;
        for (int row = 0; (line = reader.readLine()) != null; row++) {
            // A fresh context for each row means nothing stored by one run() call shows up in the
            // next row.
            Row context = new Row(columns, line.split(",", -1), row, err);
            body.run(context);
            // Outputs that run() did not store for this row print as empty cells.
            out.println(Double.toString(context.time) + outputs.stream().map(name -> "," + context.stored.getOrDefault(name, ""))
                    .collect(Collectors.joining()));
        }
        return 0;
    }

    /**
     * The names of the template's variables of one mode, in their order.
     */
    private static List<String> names(ProcessTemplate template, Mode mode) {
        // Keeps the order of getVariables, which sets the CSV column order.
        return template.getVariables().stream().filter(v -> v.getMode() == mode).map(Variable::getName)
                .collect(Collectors.toList());
    }

    /**
     * The context of one run() call: the row's cells, its time, and what run() stored.
     */
    private static class Row implements ProcessContext {
        /**
         * Column name to parsed cell, with blank or missing cells as NaN.
         */
        private final Map<String, Double> cells = new HashMap<>();
        /**
         * Output name to printed text: doubles through Double.toString, booleans as true or false.
         */
        private final Map<String, String> stored = new HashMap<>();
        private final double time;
        private final PrintStream err;

        Row(List<String> columns, String[] values, int row, PrintStream err) {
            for (int i = 0; i < columns.size(); i++) {
                // A short row pads its missing trailing cells as blank, hence NaN; cells beyond
                // the header are ignored.
                String value = i < values.length ? values[i].trim() : "";
                cells.put(columns.get(i), value.isEmpty() ? Double.NaN : Double.parseDouble(value));
            }
            // Without a time column the row index is the time, so row 3 is at 3.0; a blank time
            // cell gives NaN, not the index.
            this.time = cells.getOrDefault("time", (double) row);
            this.err = err;
        }

        @Override
        public double getDouble(String name) {
            // Names that are not columns give NaN, as blank cells do.
            return cells.getOrDefault(name, Double.NaN);
        }

        @Override
        public void store(String name, double value) {
            stored.put(name, Double.toString(value));
        }

        @Override
        public void store(String name, boolean value) {
            stored.put(name, Boolean.toString(value));
        }

        @Override
        public double getTime(TimeUnit unit) {
            // The unit is ignored, so the value is always the row's seconds.
            return time;
        }

        private void event(String kind, Integer groupId, String message, boolean trigger) {
            // A line holds the time, the kind, the group if there is one, the message and a
            // closing (trigger) for triggers: a start in group 1 at 5 s prints 5.0 START group 1,
            // then the message.
            err.println(Double.toString(time) + " " + kind + (groupId == null ? "" : " group " + groupId) + " " + message
                    + (trigger ? " (trigger)" : ""));
        }

        @Override
        public void infoEvent(String message, boolean trigger) {
            event("INFO", null, message, trigger);
        }

        @Override
        public void infoEvent(int groupId, String message, boolean trigger) {
            event("INFO", groupId, message, trigger);
        }

        @Override
        public void failEvent(String message, boolean trigger) {
            event("FAIL", null, message, trigger);
        }

        @Override
        public void warnEvent(String message, boolean trigger) {
            event("WARN", null, message, trigger);
        }

        @Override
        public void startEvent(int groupId, String message, boolean trigger) {
            event("START", groupId, message, trigger);
        }

        @Override
        public void endEvent(boolean success, int groupId, String message, boolean trigger) {
            // The success flag is folded into the kind text, as END success or END failure.
            event(success ? "END success" : "END failure", groupId, message, trigger);
        }

        @Override
        public void event(ProcessEventType type, int groupId, String message, boolean trigger) {
            // Typed events print the enum constant's name as their kind.
            event(type.name(), groupId, message, trigger);
        }
    }
}
