/*
 * Loads a specification with the closed type C, naming red and green, and the open type P, runs a
 * check of schema S and compares the printed instance and the status fields, then tests Scope
 * bounds on types built by hand. Every variable of S is fixed by its predicate, so each check
 * finds exactly one instance. The status figures follow from the bounds: the first check sets P's
 * bound to 1, the second to 2.
 */
package ladybug.engine;

import java.util.Locale;

import ladybug.parse.GivenType;
import ladybug.parse.SyntaxTreeTest;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The scope of a loaded specification, a check that prints its solution, and the status fields. */
public class SolutionDisplayTest
{
    static final String SPEC =
        "[ C == { red, green } ]\n[ P ]\n" +
        "S = [\n  c : C\n  s : set C\n  r : C <-> C\n  p : P\n  f : P -> C\n  ps : set P\n  |\n" +
        "  c = green\n  s = { red }\n  r = { red -> green, green -> green }\n" +
        "  f = { p -> red }\n  ps = P\n]\n";

    /** The given type of the loaded specification with that name. */
    public static GivenType type(String name)
    {
        java.util.Enumeration e = LadyBug.getSpec().types();
        while (e.hasMoreElements()) {
            GivenType t = (GivenType) e.nextElement();
            if (t.getName().equals(name))
                return t;
        }
        // An unknown name fails the calling test.
        throw new AssertionError("no type " + name);
    }

    @Test
    public void checkPrintsEveryVariableWithTheNamesOfItsElements() throws Exception
    {
        // The US locale makes the thousands separator a comma, as in 9,216.
        Locale.setDefault(Locale.US);
        LadyBug.init();
        assertTrue(LadyBug.load(SyntaxTreeTest.write(SPEC, ".lb")));
        SyntaxTreeTest.Capture out = new SyntaxTreeTest.Capture();
        SchemaSolver ss = LadyBug.findSolver("S", out);
        Scope scope = ss.getScope();
        GivenType c = type("C"), p = type("P");
        // Every given type has a bound: a closed type its named elements, an open one the default.
        assertEquals(2, scope.maxBound(c));
        assertEquals(3, scope.maxBound(p));
        scope.setBound(p, 1);
        LadyBug.scopeChanged(p);
        assertEquals(1, scope.maxBound(p));

        ss.startSolver(true);
        // Removing carriage returns lets the comparison use \n on systems whose line separator is
        // \r\n.
        String text = out.text.toString().replace("\r", "");
        // Names are padded to the longest, and relation entries continue on lines indented past
        // the opening brace.
        assertTrue(text, text.contains("Found Instance of Schema S:\n" +
                                       "c  = green\n" +
                                       "s  = { red }\n" +
                                       "r  = { red -> green,\n" +
                                       "      green -> green }\n" +
                                       "p  = p0\n" +
                                       "f  = { p0 -> red }\n" +
                                       "ps = { p0 }\n"));
        // 2 * 4 * 16 * 1 * 3 * 2 cases, one instance.
        InfoDescr[] status = ss.statusInfo();
        assertEquals("Total Cases", status[0].getName());
        // Formatted in a 14-wide field and trimmed before comparison.
        assertEquals("768", status[0].getFormatted(out, 14).trim());
        // The elapsed time prints as h:mm:ss.d and stays below ten seconds here.
        assertTrue(status[1].getFormatted(out, 11).trim().matches("0:00:0\\d\\.\\d"));
        assertEquals("Instances", status[2].getName());
        assertEquals("1", status[2].getFormatted(out, 11).trim());

        // The next check searches the larger scope.
        scope.setBound(p, 2);
        LadyBug.scopeChanged(p);
        out.text.setLength(0);
        ss.startSolver(true);
        assertTrue(out.text.toString(), out.text.toString().contains("ps = { p0, p1 }"));
        // With P's bound at 2 the factors for p, f and ps grow from 1, 3 and 2 to 2, 9 and 4,
        // giving 2 * 4 * 16 * 2 * 9 * 4 = 9216.
        assertEquals("9,216", ss.statusInfo()[0].getFormatted(out, 14).trim());
    }

    @Test
    public void boundsStayWithinWhatTheTypeAllows()
    {
        GivenType open = new GivenType("A");
        GivenType closed = new GivenType("B", new String[] {"b1", "b2"}, false);
        GivenType named = new GivenType("D", new String[] {"d1", "d2"}, true);
        ladybug.parse.TypeList tl = new ladybug.parse.TypeList();
        tl.addType(open);
        tl.addType(closed);
        tl.addType(named);
        Scope scope = new Scope(tl);
        assertEquals(3, scope.maxBound(open));
        // A bound of 0 is raised to 1.
        scope.setBound(open, 0);
        assertEquals(1, scope.maxBound(open));
        // A bound of 40 is cut down to 31.
        scope.setBound(open, 40);
        assertEquals(31, scope.maxBound(open));
        // The closed type B keeps its two named elements whatever bound is asked.
        scope.setBound(closed, 5);
        assertEquals(2, scope.maxBound(closed));
        // D, made with the flag true, does not go below its two named elements, yet accepts a
        // larger bound of 7.
        scope.setBound(named, 1);
        assertEquals(2, scope.maxBound(named));
        scope.setBound(named, 7);
        assertEquals("A = 31, B = 2, D = 7", scope.toString());
    }
} // class SolutionDisplayTest
