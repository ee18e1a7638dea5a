package ladybug.selenum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.parse.GivenType;
import ladybug.parse.RelationType;
import ladybug.parse.TypeList;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The test programs of the symmetry-breaking generators, run with their command-line arguments:
 * the value kind, the bounds (#A3) and options; each prints its statistics.
 */
public class TestProgramsTest
{
    /**
     * Runs the program's main with args and "out FILE"; returns what it printed to System.out,
     * the report it wrote to FILE and what it printed to System.err, each after a "|".
     */
    static String run(String program, String[] args) throws Exception
    {
        File report = File.createTempFile("isoreport", ".txt");
        report.deleteOnExit();
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "out";
        all[args.length + 1] = report.getPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.out, savedErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            if (program.equals("IsoTester"))
                IsoTester.main(all);
            else if (program.equals("AutoFinder"))
                AutoFinder.main(all);
            else
                IsoEffects.main(all);
        } finally {
            System.setOut(saved);
            System.setErr(savedErr);
        }
        byte[] text = new byte[(int) report.length()];
        FileInputStream in = new FileInputStream(report);
        in.read(text);
        in.close();
        // The programs print a failure's stack trace to System.err, kept for the message.
        return (out.toString() + "|" + new String(text) + "|" + err.toString()).replace("\r", "");
    }

    static void assertHas(String text, String part)
    {
        assertTrue(part + " not in:\n" + text, text.contains(part));
    }

    @Test
    public void isoTesterFindsEveryClassOfFunctions() throws Exception
    {
        String text = run("IsoTester", new String[] {"A->A", "#A3", "total"});
        // One run per coloring of A: 16 + 36 + 36 + 64 classes of partial functions A -> A.
        assertHas(text, "4 colors generated");
        assertHas(text, "  152 isofree values (38.0)");
        assertHas(text, "  0 missing values (0.0)");
        assertHas(text, "Finished test");

        // The global policy refines the range colors too, so no class of A -> B is skipped:
        // 4 + 6 + 5 + 9 over the colorings of A and B, as with the other policies.
        text = run("IsoTester", new String[] {"A->B", "#A2", "#B2", "global", "total"});
        assertHas(text, "  24 isofree values (6.0)");
        assertHas(text, "  0 missing values (0.0)");
    }

    @Test
    public void autoFinderCountsAutomorphisms() throws Exception
    {
        String text = run("AutoFinder", new String[] {"A->B", "#A2", "#B2"});
        // {}, { a -> b }, both to one b, and a bijection have 4 + 1 + 2 + 2 automorphisms.
        assertHas(text, "Testing structural  coloring of functions");
        assertHas(text, "4 total values with 9 total permutations (2.25)");
        assertHas(text, "0 affected values (0%)");
        assertHas(text, "Finished test");

        // With one type each automorphism is a single permutation renaming both sides (the
        // identity on A has all 6), and none is a problem.
        text = run("AutoFinder", new String[] {"A->A", "#A3"});
        assertHas(text, "16 total values with 34 total permutations (2.125)");
        assertTrue(text, !text.contains("problems with permutations"));
        text = run("AutoFinder", new String[] {"A<->A", "#A3"});
        assertHas(text, "104 total values with 156 total permutations (1.5)");
    }

    @Test
    public void isoEffectsTabulatesValuesPerInitialColoring() throws Exception
    {
        String text = run("IsoEffects", new String[] {"A->B", "#A2", "#B2"});
        // 4 classes of functions when A and B each have one color, all 9 when every element
        // has its own.
        assertHas(text, "For A = 2, B = 2");
        assertHas(text, "Domain:\nInitial colors\t\tFinal colors\tNum values\n1x1\t1.5\t4.0\n");
        assertHas(text, "2x2\t2.0\t9.0\nRange:");
        assertHas(text, "Finished test");
    }

    @Test
    public void degreeMapperWithOneColorGivesEveryBijection() throws Exception
    {
        // The programs search automorphisms with a DegreeMapper; with all of A in one color
        // class, each of the 6 bijections of A keeps the colors.
        GivenType a = new GivenType("A");        // bound 3
        TypeList types = new TypeList();
        types.addType(a);
        Scope scope = new Scope(types);
        RelationType aa = new RelationType(a, a, true, true, true, true, false);
        DegreeMapper gen = new DegreeMapper(new FunctionValue(aa, scope), GeneratorCountTest.var(aa),
                                            scope, new int[3], new int[3], 1);
        Hashtable seen = new Hashtable();
        while (gen.hasMoreElements()) {
            String s = gen.nextFunction().toString();
            seen.put(s, s);
        }
        assertEquals(6, seen.size());
    }
} // class TestProgramsTest
