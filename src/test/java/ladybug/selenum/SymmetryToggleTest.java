package ladybug.selenum;

import java.util.Vector;

import ladybug.engine.LadyBug;
import ladybug.engine.Script;
import ladybug.parse.SyntaxTreeTest;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Symmetry elimination, on by default, gives the same answers as with it off: only isomorphic
 * instances are left out, and integers and named elements are never taken as interchangeable.
 */
public class SymmetryToggleTest
{
    static final String SPEC =
        "[ A ]\n[ C == { c1, c2, c3 } ]\n" +
        "Limit = [ limit : 0..3 | 2 <= limit ]\n" +
        "Pick = [ x : C  s : set A | not x = c1 and #s < 3 ]\n" +
        "Same :: [ a, b : A | a = b ]\n" +
        "Below :: [ limit : 0..3 | limit < 3 ]\n";

    /** Runs the script on the spec and returns the printed text. */
    static String run(String spec, String script) throws Exception
    {
        LadyBug.init();
        SyntaxTreeTest.Capture out = new SyntaxTreeTest.Capture();
        LadyBug.setConsole(out);
        LadyBug.runScript(new Script(SyntaxTreeTest.write("load " + SyntaxTreeTest.write(spec, ".lb").getPath()
                                                          + "\n" + script, ".lbs")));
        long end = System.currentTimeMillis() + 60000;
        while (out.text.indexOf(" finshed") < 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return out.text.toString();
    }

    /** The closing count of each check in the text. */
    static String found(String text)
    {
        Vector found = new Vector();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            int at = lines[i].indexOf("Found ");
            if (at >= 0 && (lines[i].endsWith("Instances") || lines[i].endsWith("Counterexamples")))
                found.addElement(lines[i].substring(at).trim());
        }
        return found.toString();
    }

    @Test
    public void theSameSchemasHaveInstancesAndClaimsCounterexamplesEitherWay() throws Exception
    {
        String[] names = { "Limit", "Pick", "Same", "Below" };
        String script = "";
        for (int i = 0; i < names.length; i++) {
            script += "schema " + names[i] + "\nset LimitSearch all\ncheck\n" +
                      "untoggle Symmetry Elimination\ncheck\n";
        }
        // Each pair is with symmetry elimination on (the default), then off.
        assertEquals("[Found 2 Instances, Found 2 Instances, " +
                     // x is c2 or c3 either way; s one set of A per size below 3, or all 7
                     "Found 6 Instances, Found 14 Instances, " +
                     // a0 /= a1 stands for all 6 pairs of different elements
                     "Found 1 Counterexamples, Found 6 Counterexamples, " +
                     "Found 1 Counterexamples, Found 1 Counterexamples]",
                     found(run(SPEC, script)));
    }

    @Test
    public void computedTypesKeepGivenAndNamedElementsApart() throws Exception
    {
        // Computed types give a and b stand-in types for A; x and y those for C.
        String script = "";
        String[] names = { "claim Same", "schema Named" };
        for (int i = 0; i < names.length; i++) {
            script += names[i] + "\nset LimitSearch all\ntoggle Computed Types\n" +
                      "untoggle Bounded Generation\ncheck\nuntoggle Symmetry Elimination\ncheck\n";
        }
        assertEquals("[Found 1 Counterexamples, Found 6 Counterexamples, " +
                     // y is c2 or c3: named elements are never interchangeable
                     "Found 2 Instances, Found 2 Instances]",
                     found(run(SPEC + "Named = [ x, y : C | x = c1 and not y = c1 ]\n", script)));
    }

    @Test
    public void integerRangesFromAnyMinimumAddCompareAndPrintTheirValues() throws Exception
    {
        String spec = "Twice = [ n : 2..4 | n + n = 6 ]\n" +
            "Step = [ n, m : 2..4 | n - m = 1 ]\n" +
            "Mixed = [ n : 2..4\n m : 0..3 | m < n and n - m < 2 ]\n";
        String script = "";
        String[] names = { "Twice", "Step", "Mixed" };
        for (int i = 0; i < names.length; i++) {
            script += "schema " + names[i] + "\nset LimitSearch all\nset LimitDisplay all\ncheck\n" +
                      "untoggle Symmetry Elimination\ncheck\n";
        }
        String out = run(spec, script).replaceAll("Script [^:]*: ", "");
        assertEquals("[Found 1 Instances, Found 1 Instances, Found 2 Instances, Found 2 Instances, " +
                     // m is n - 1 for each n: 1, 2 or 3
                     "Found 3 Instances, Found 3 Instances]", found(out));
        assertTrue(out, out.indexOf("n = 3\nm = 2\n") >= 0 && out.indexOf("n = 4\nm = 3\n") >= 0);
    }
    /** Runs each schema with Derived Vars on (the default), then off, showing every instance. */
    static String eachWithDerivedVarsOnAndOff(String spec, String[] names) throws Exception
    {
        String script = "";
        for (int i = 0; i < names.length; i++) {
            script += "schema " + names[i] + "\nset LimitSearch all\nset LimitDisplay all\n" +
                      "toggle Derived Vars\ncheck\nuntoggle Derived Vars\ncheck\n";
        }
        return run(spec, script).replaceAll("Script [^:]*: ", "");
    }

    @Test
    public void derivedIntegersStayInTheirRange() throws Exception
    {
        String spec = "Next = [ m, n : 2..4 | m = n + 1 ]\n" +
            "Card = [ s : set 2..4\n n : 2..4 | #s = n ]\n" +
            "Seven = [ n : 2..4 | n = 7 ]\n";
        String out = eachWithDerivedVarsOnAndOff(spec, new String[] { "Next", "Card", "Seven" });
        // n is 2 or 3; s has 2 or 3 of the 3 elements; 7 is out of range
        assertEquals("[Found 2 Instances, Found 2 Instances, Found 4 Instances, Found 4 Instances, " +
                     "Found 0 Instances, Found 0 Instances]", found(out));
        assertTrue(out, out.indexOf("m = 5") < 0 && out.indexOf("n = 1") < 0);
    }

    @Test
    public void numbersInDisplaysAndApplicationsTakeTheOffsetRange() throws Exception
    {
        String spec = "Pair = [ s : set 2..4 | s = { 2, 3 } ]\n" +
            "Over = [ s : set 2..4 | { 2, 3 } <= s ]\n" +
            "Map = [ f : 2..4 -> 2..4 | f = { 2 -> 3 } ]\n" +
            "At = [ f : 2..4 -> 2..4\n m : 3..4 | f.2 = 3 and m = 3 and f.m = 2 and f.4 = 4 ]\n";
        String out = eachWithDerivedVarsOnAndOff(spec, new String[] { "Pair", "Over", "Map", "At" });
        assertEquals("[Found 1 Instances, Found 1 Instances, Found 2 Instances, Found 2 Instances, " +
                     "Found 1 Instances, Found 1 Instances, Found 1 Instances, Found 1 Instances]",
                     found(out));
        assertTrue(out, out.indexOf("Error") < 0 && out.indexOf("s = { 2, 3 }\n") >= 0
                   && out.indexOf("f = { 2 -> 3 }\n") >= 0
                   && out.indexOf("f = { 2 -> 3,\n     3 -> 2,\n     4 -> 4 }") >= 0);
    }

    @Test
    public void computedTypesTakeVariablesWithNoGivenType() throws Exception
    {
        // The integer gets no stand-in type; s has one or two of the 3 elements with x in it.
        String spec = "Mix = [ x : A  n : 0..2  s : set A | x in s and n = #s ]\n";
        assertEquals("[Found 2 Instances, Found 9 Instances]", found(run(SPEC + spec,
            "schema Mix\nset LimitSearch all\ntoggle Computed Types\ncheck\n" +
            "untoggle Symmetry Elimination\ncheck\n")));
    }
} // class SymmetryToggleTest
