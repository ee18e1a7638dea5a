package ladybug.selenum;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import ladybug.engine.LadyBug;
import ladybug.engine.Script;
import ladybug.util.SimpleConsole;

import org.junit.Test;
import static org.junit.Assert.assertEquals;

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

    /** Collects the console messages. */
    static class Capture extends SimpleConsole
    {
        StringBuffer text = new StringBuffer();
        public synchronized void appendText(String t) { text.append(t); }
        public void setStatus(String t) { }
    }

    static File write(String suffix, String text) throws Exception
    {
        File f = File.createTempFile("symmetry", suffix);
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void theSameSchemasHaveInstancesAndClaimsCounterexamplesEitherWay() throws Exception
    {
        File spec = write(".lb", SPEC);
        String[] names = { "Limit", "Pick", "Same", "Below" };
        StringBuffer script = new StringBuffer("load " + spec.getPath() + "\n");
        for (int i = 0; i < names.length; i++) {
            script.append("schema " + names[i] + "\nset LimitSearch all\ncheck\n" +
                          "untoggle Symmetry Elimination\ncheck\n");
        }
        LadyBug.init();
        Capture out = new Capture();
        LadyBug.setConsole(out);
        LadyBug.runScript(new Script(write(".lbs", script.toString())));
        long end = System.currentTimeMillis() + 60000;
        while (out.text.indexOf(" finshed") < 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);

        Vector found = new Vector();
        String[] lines = out.text.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            int at = lines[i].indexOf("Found ");
            if (at >= 0 && (lines[i].endsWith("Instances") || lines[i].endsWith("Counterexamples")))
                found.addElement(lines[i].substring(at).trim());
        }
        // Each pair is with symmetry elimination on (the default), then off.
        assertEquals("[Found 2 Instances, Found 2 Instances, " +
                     // x is c2 or c3 either way; s one set of A per size below 3, or all 7
                     "Found 6 Instances, Found 14 Instances, " +
                     // a0 /= a1 stands for all 6 pairs of different elements
                     "Found 1 Counterexamples, Found 6 Counterexamples, " +
                     "Found 1 Counterexamples, Found 1 Counterexamples]",
                     found.toString());
    }
} // class SymmetryToggleTest
