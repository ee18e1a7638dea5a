/*
 * Drives LadyBug through its command line and its load call on the bundled examples and on
 * temporary specification files, then checks the captured text: printed formulas, normal forms, a
 * print that loads again unchanged, the parser trace, load errors, and how comparisons, negated
 * schema references and clauses come out. Each test goes through run, which redirects System.out
 * and System.err around one call and hands back both texts with the load result. Specifications
 * written inline pass through write, which gives them the same line separator the expected strings
 * use. Tests read the loaded specification afterwards through LadyBug's static accessors, so they
 * depend on the state the last run left.
 */
package ladybug.parse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ladybug.engine.LadyBug;

/** The command-line jobs on a specification file: formulas, normal form, print, parser trace
  * and the messages of files that do not load. */
public class LanguageJobsTest
{
    /**
     * Every expected string joins its lines with NL, and write turns each "\n" into NL, so inline
     * files and expected output agree on the separator.
     */
    private static final String NL = Tree.linesep();

    /** Run LadyBug.main (or, when <i>load</i> is given, LadyBug.load) and return what it
      * wrote to System.out and System.err, and the result of the load. */
    private static String[] run(String[] args)
    {
        return run(args, null);
    }

    /**
     * When load is null, main runs with args and the third element stays "false"; otherwise args
     * is ignored, init runs first, and the boolean from load is returned as "true" or "false".
     */
    private static String[] run(String[] args, File load)
    {
        boolean loaded = false;
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // Both streams flush on every println, so the buffers hold all the text by the time they
        // are read.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            if (load == null) {
                LadyBug.main(args);
            } else {
                LadyBug.init();
                loaded = LadyBug.load(load);
            }
        } finally {
            // Restoring in finally keeps later tests printing to the real streams even when main
            // or load throws.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new String[] { out.toString(), err.toString(), String.valueOf(loaded) };
    }

    private static File write(String text) throws IOException
    {
        // The file is deleted when the JVM exits, so tests that load it again later in the same
        // method still find it.
        File f = File.createTempFile("spec", ".lb");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text.replace("\n", NL));
        w.close();
        return f;
    }

    @Test
    public void printsEverySchemaAndClaimWithItsFormula()
    {
        String[] files = { "examples/book.lb", "examples/hotel.lb", "examples/traffic.lb" };
        for (int i = 0; i < files.length; i++) {
            String out = run(new String[] { files[i] })[0];
            // getSpec gives the specification of the run just made, so each pass checks the file
            // of that pass; the hasMoreElements check makes an empty specification fail instead of
            // passing vacuously.
            Enumeration e = LadyBug.getSpec().schemas();
            assertTrue(e.hasMoreElements());
            while (e.hasMoreElements()) {
                Schema s = (Schema) e.nextElement();
                // Each schema must print as its name, " =", a line break, its formula and a line
                // break.
                assertTrue(files[i] + " " + s.getName(),
                           out.indexOf(s.getName() + " =" + NL + s.formula() + NL) >= 0);
            }
        }
        String out = run(new String[] { "examples/book.lb" })[0];
        assertTrue(out.startsWith("Book =" + NL + "dom addr = known" + NL));
        assertTrue(out.indexOf("AtMostOneAddr =" + NL
                               + "(not dom addr = known or #(ran addr) <= #known)" + NL) >= 0);
    }

    @Test
    public void normalizePrintsClauses()
    {
        String out = run(new String[] { "-normalize", "examples/hotel.lb" })[0];
        // A claim is negated: its clauses describe a counterexample.
        assertTrue(out.indexOf("OneGuestPerRoom =" + NL + "(" + NL + " ( dom occ <= guests and" + NL
                               + "  not inj occ )" + NL + ")" + NL) >= 0);
        // Only the start of CheckOut's normal form is checked: its first clause begins with the
        // same atom as OneGuestPerRoom's.
        assertTrue(out.indexOf("CheckOut =" + NL + "(" + NL + " ( dom occ <= guests and" + NL) >= 0);
    }

    @Test
    public void printedSpecificationLoadsAgainAndPrintsTheSame() throws IOException
    {
        // The graph specification declares many kinds of types and uses many operators, so the
        // round trip covers more of the printer than the examples do.
        File graph = write("[ Node, Task ]\n"
            + "Graph = [\n  const root : Node\n  edge : Node <-> Node\n  next : tot seq Node\n"
            + "  paint : tot Node -> Task\n  owner : inj Task +> Node\n  sj : suj Node <-> Task\n"
            + "  hot, cold : part Node\n  n : 0..10\n  m : Nat\n  lo : ..5\n  c : 0..#Node\n  |\n"
            + "  root in dom edge\n  edge+ & Id = {}\n  (edge U edge~)* = Un\n  first next = root\n"
            + "  #hot + #cold - m <= n\n  {root} <: edge ; edge <= edge :> {root}\n"
            + "  ran edge => ran (edge ;> {root})\n  paint (+) { root -> paint.root } = paint\n"
            + "  one {root}\n  tot next => seq next\n  hot = {} <=> cold = Node\n  c < m\n]\n"
            + "Acyclic :: [\n  Graph\n  |\n  edge+ & Id = {} or not fun edge\n]\n");
        String[] files = { "examples/book.lb", "examples/hotel.lb", graph.getPath() };
        for (int i = 0; i < files.length; i++) {
            // Each file is printed, the printed text is written to a new file, and that file is
            // printed again; both loads must succeed and both prints must match.
            String[] first = run(new String[] { "-print", files[i] });
            assertTrue(files[i] + first[1], first[1].indexOf("loaded successfully") >= 0);
            String[] again = run(new String[] { "-print", write(first[0]).getPath() });
            assertTrue(again[1], again[1].indexOf("loaded successfully") >= 0);
            // Integer types are numbered in the order of creation, one count per process.
            first[0] = first[0].replaceAll("Int[0-9]+", "Int");
            // Both prints have their integer type numbers erased before comparing, because the
            // second load creates new integer types with higher numbers.
            assertEquals(first[0], again[0].replaceAll("Int[0-9]+", "Int"));
        }
        // Each entry must appear as a whole declaration line, indented two spaces, in the printed
        // graph specification. The declaration "paint : tot Node -> Task" is expected to print as
        // "paint : Node +> Task", and each integer range as "Int=" followed by its bounds.
        String[] types = { "next : tot seq Node", "paint : Node +> Task", "owner : inj Task +> Node",
                           "sj : suj Node <-> Task", "cold : part Node", "n : Int=0..10",
                           "m : Int=Nat", "lo : Int=..5", "c : Int=0..#Node" };
        String printed = run(new String[] { "-print", graph.getPath() })[0].replaceAll("Int[0-9]+", "Int");
        for (int i = 0; i < types.length; i++)
            assertTrue(types[i], printed.indexOf(NL + "  " + types[i] + NL) >= 0);
    }

    @Test
    public void debugParsePrintsTheTraceThenTheSameOutput()
    {
        String plain = run(new String[] { "examples/book.lb" })[0];
        String[] debug = run(new String[] { "-debug_parse", "examples/book.lb" });
        // The trace goes to System.err, while System.out must stay the same as in a run without
        // -debug_parse.
        assertTrue(debug[1].indexOf("# Initializing parser") >= 0);
        assertTrue(debug[1].indexOf("# Shift under term") >= 0);
        assertEquals(plain, debug[0]);
    }

    @Test
    public void filesThatDoNotLoadGiveTheirMessageAndNoSchemas() throws IOException
    {
        // Each case pairs a path with the text its standard output must end with: a missing file,
        // a directory, a syntax error, a type error, and a file cut off inside a schema.
        String[][] cases = {
            { "examples/none.lb", "File examples/none.lb does not exist" + NL },
            { "examples", "examples is not a file" + NL },
            { "examples/bad-syntax.lb", "Error: bad-syntax.lb:7.11: syntax error at '='" + NL },
            { "examples/bad-type.lb",
              "Error: bad-type.lb:8.3: element types of lhs and rhs of = disagree" + NL },
            { write("[ A ]\nS = [\n").getPath(), "cannot recover from syntax error" + NL
              + "Specification did not load" + NL } };
        for (int i = 0; i < cases.length; i++) {
            String out = run(new String[] { cases[i][0] })[0];
            assertTrue(out, out.endsWith(cases[i][1]));
            // A line ending in " =" would mean a schema was printed, so none may appear after a
            // failed load.
            assertFalse(out, out.indexOf(" =" + NL) >= 0);
            // Loading the same path directly must also report failure.
            assertEquals("false", run(null, new File(cases[i][0]))[2]);
        }
        // A type error also writes a notice naming the file to System.err.
        assertTrue(run(new String[] { "examples/bad-type.lb" })[1].indexOf("bad-type.lb has errors") >= 0);
    }

    @Test
    public void setComparisonAfterIntegerComparisonStaysASetComparison() throws IOException
    {
        File f = write("[ A ]\nS = [\n  s, t : set A\n  n : 0..3\n  |\n"
                       + "  #s <= n\n  s <= t\n  #s < n\n  s < t\n  n => #t\n  t => s\n]\n");
        assertEquals("true", run(null, f)[2]);
        // Integer and set comparisons alternate in the file, so a set comparison parsed right
        // after an integer one must still get the set operator.
        int[] expected = { sym.INT_LE, sym.LE, sym.INT_LT, sym.LT, sym.INT_GE, sym.GE };
        FormulaEnumeration e = LadyBug.findSchema("S").formulae();
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], ((Comparison) e.nextFormula()).op.symbol);
        // Looking up LE after the parse must still give the set operator, not its integer form.
        assertEquals(sym.LE, BinaryOperator.findOperator(sym.LE).symbol);
    }
    @Test
    public void negatedSchemaReferenceStaysNegatedWhenImportedPrimedOrCopied() throws Exception
    {
        File f = write("[ A ]\nT = [\n  s : set A\n  |\n  s = {}\n]\nS = [\n  s : set A\n  |\n  not T\n]\n"
            + "Imp = [\n  S\n]\nOp(x : A) = [\n  S\n]\nV = [\n  s : set A\n  |\n  not T <=> s = {}\n]\n"
            + "W = [\n  s : set A\n  y : A\n  |\n  not Op(y)\n]\nImp2 = [\n  W\n]\n"
            + "Wc = [\n  s : set A\n  y : A\n  |\n  not Op(y);Op(y) <=> s = {}\n]\n");
        // The expected output below shows that not T stays negated when S is imported into Imp,
        // into the parameterized Op where it is also primed, inside an equivalence in V, and when
        // Op(y) is negated in W and sequenced in Wc.
        String out = run(new String[] { f.getPath() })[0];
        assertTrue(out, out.indexOf("Imp =" + NL + "not s = {}" + NL) >= 0);
        assertTrue(out, out.indexOf("Op =" + NL + "(not s = {} and not s' = {})" + NL) >= 0);
        assertTrue(out, out.indexOf("V =" + NL + "((s = {}) and (not s = {}))" + NL) >= 0);
        assertTrue(out, out.indexOf("Imp2 =" + NL + "(s = {} or s' = {})" + NL) >= 0);
        assertTrue(out, out.indexOf(" and (not s = {} or s = {} or s' = {}))" + NL) >= 0);
        // A reference left unresolved after an error has no schema to clear.
        new SchemaRef(null, SourceLoc.noLoc).clearEstimates();
    }

    @Test
    public void primedSchemaKeepsItsLocalFormulas()
    {
        assertEquals("true", run(null, new File("examples/book.lb"))[2]);
        // prime renames the state and keeps the formula, so Book's primed copy must end with its
        // constraint over the primed variables.
        String primed = LadyBug.findSchema("Book").prime().toString();
        assertTrue(primed, primed.endsWith("|" + NL + "  dom addr' = known'" + NL + "]"));
    }

    @Test
    public void normalFormKeepsTheWeakerOfTwoClauses() throws IOException
    {
        // (x = {} or y = {}) and (x = {} or z = {}) is x = {} or (y = {} and z = {}).
        File f = write("[ A ]\nP = [\n  x, y, z : set A\n  |\n  x = {} or y = {}\n  x = {} or z = {}\n]\n"
            + "C :: [\n  P\n  |\n  x = {} => y = {} or z = {}\n]\n");
        // -normalize prints P as the two disjuncts and prints the claim C negated: x = {} holds
        // while neither y = {} nor z = {} does.
        String out = run(new String[] { "-normalize", f.getPath() })[0];
        assertTrue(out, out.indexOf("P =" + NL + "(" + NL + " ( x = {} ) or " + NL + "( y = {} and" + NL
                                    + "  z = {} )" + NL + ")" + NL) >= 0);
        assertTrue(out, out.indexOf("C =" + NL + "(" + NL + " ( x = {} and" + NL + "  not y = {} and" + NL
                                    + "  not z = {} )" + NL + ")" + NL) >= 0);
    }

    @Test
    public void contradictoryClauseStaysConstantWhenCopiedOrSummed() throws IOException
    {
        assertEquals("true", run(null, write("[ A ]\nS = [\n  x : set A\n  |\n  x = {}\n]\n"))[2]);
        // This is the formula x = {}; the clause below holds it and its negation, which makes the
        // clause always false.
        AtomicFormula f = (AtomicFormula) LadyBug.findSchema("S").formulae().nextFormula();
        Clause c = new Clause(BinaryOperator.andOp()), plain = new Clause(BinaryOperator.andOp());
        c.addFormula(f);
        c.addFormula((AtomicFormula) f.negated());
        // copy and sum in either order must keep the contradiction and not lose it when the clause
        // is rebuilt.
        assertTrue(c.copy().isAlwaysFalse());
        assertTrue(c.sum(plain).isAlwaysFalse());
        assertTrue(plain.sum(c).isAlwaysFalse());
    }
} // class LanguageJobsTest
