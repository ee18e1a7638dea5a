package ladybug.parse;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ladybug.engine.LadyBug;
import ladybug.engine.ScalarValue;
import ladybug.engine.Script;
import ladybug.util.SimpleConsole;

/** The syntax tree of a loaded specification: type errors, priming and renaming of schemas,
  * equivalence of terms, and schemas used as formulas. */
public class SyntaxTreeTest
{
    /** Collects what LadyBug prints (the tests of every package use it). */
    public static class Capture extends SimpleConsole
    {
        public StringBuffer text = new StringBuffer();
        public synchronized void appendText(String t) { text.append(t); }
        public void setStatus(String t) { }
    }

    /** A temporary file, deleted on exit, holding text. */
    public static File write(String text, String suffix) throws Exception
    {
        File f = File.createTempFile("tree", suffix);
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** Load the specification <i>text</i>; return what was printed, then "true" or "false". */
    static String load(File f)
    {
        LadyBug.init();
        Capture c = new Capture();
        LadyBug.setConsole(c);
        boolean ok = LadyBug.load(f);
        return c.text.toString().replace("\r", "") + ok;
    }

    /** Run the script <i>text</i> as the main window does and return what it printed. */
    static String script(String text) throws Exception
    {
        LadyBug.init();
        Capture c = new Capture();
        LadyBug.setConsole(c);
        LadyBug.runScript(new Script(write(text, ".lbs")));
        for (int i = 0; i < 600 && c.text.toString().indexOf(" finshed") < 0; i++)
            Thread.sleep(50);
        return c.text.toString().replace("\r", "");
    }

    @Test
    public void typeErrorsNameFileAndLineAndTheLoadFails() throws Exception
    {
        String head = "[ A, B ]\nOp(p : A) = [\n  s : set A\n]\nS = [\n  x : A\n  y : B\n"
            + "  s : set A\n  r : A <-> B\n  |\n";
        // Each predicate sits on line 11 of its file.
        String[] bad = { "x = y", "s U r = s", "{ x, y } = s", "r.y = y", "x in r", "#x = 1" };
        for (int i = 0; i < bad.length; i++) {
            File f = write(head + "  " + bad[i] + "\n]\n", ".lb");
            String out = load(f);
            assertTrue(bad[i] + ": " + out, out.startsWith("Error: " + f.getName() + ":11."));
            assertTrue(out, out.endsWith("false"));
        }
        // An argument of the wrong type in an invocation: line 14.
        File f = write(head + "  true\n]\nC(q : B) :: [\n  Op(q)\n]\n", ".lb");
        String out = load(f);
        assertTrue(out, out.startsWith("Error: " + f.getName() + ":14."));
        assertTrue(out, out.endsWith("false"));
        assertEquals("true", load(write(head + "  ran r = { y }\n]\n", ".lb")));
    }

    @Test
    public void primingAndImportingGiveTheVariablesOfTheNewSchema() throws Exception
    {
        assertEquals("true", load(new File("examples/book.lb")));
        Schema book = LadyBug.findSchema("Book");
        Schema primed = book.prime();
        assertEquals("Book'", primed.getName());
        assertTrue(primed.isPrime());
        assertSame(primed, book.prime());
        VarEnumeration ve = primed.vars();
        while (ve.hasMoreElements()) {
            Variable v = ve.nextVar();
            assertTrue(v.getName(), v.isPrime() && v.getName().endsWith("'"));
            assertSame(primed, v.getSchema());
            assertNotNull(book.findVar(v.unprime().getName()));
        }
        assertEquals("dom addr' = known'", primed.formula().toString());
        assertOwnVariables(primed, primed.formula());

        // Importing Book into the operation Add renames its formula to Add's variables, and
        // adds the primed copy of the state and of the formula.
        Schema add = LadyBug.findSchema("Add");
        assertNull(add.prime());
        String[] names = { "n", "a", "known", "known'", "addr", "addr'" };
        for (int i = 0; i < names.length; i++)
            assertNotNull(names[i], add.findVar(names[i]));
        assertSame(add.findVar("known").prime(), add.findVar("known'"));
        String text = add.formula().toString();
        assertTrue(text, text.indexOf("dom addr = known") >= 0 && text.indexOf("dom addr' = known'") >= 0);
        assertOwnVariables(add, add.formula());

        Schema copy = book.copy("Copy");
        assertNotSame(book.findVar("known"), copy.findVar("known"));
        assertOwnVariables(copy, copy.formula());
    }

    /** Every variable of formula f is the variable of the same name in schema s. */
    static void assertOwnVariables(Schema s, Formula f)
    {
        VarEnumeration ve = f.vars(s).elements();
        while (ve.hasMoreElements()) {
            Variable v = ve.nextVar();
            assertSame(s.getName() + " " + v.getName(), s.findVar(v.getName()), v);
        }
    }

    @Test
    public void equivalentTermsAreEquivAndHashAlike() throws Exception
    {
        File f = write("[ A ]\nS = [\n  s, t, u : set A\n  r : A <-> A\n  x, y : A\n  |\n"
            + "  s U t & u = s\n  u & t U s = s\n  { x, y } = r.s\n  r.s = { y, x }\n"
            + "  s \\ t = s\n  t \\ s = s\n  r ; r~ = r\n  r~ ; r = r\n  x in s\n  y in s\n]\n", ".lb");
        assertEquals("true", load(f));
        FormulaEnumeration e = LadyBug.findSchema("S").formulae();
        FormulaSet formulas = new FormulaSet();
        TermSet terms = new TermSet();
        for (int i = 0; e.hasMoreElements(); i++) {
            Comparison c = (Comparison) e.nextFormula();
            Comparison d = (Comparison) e.nextFormula();
            boolean same = i < 2;
            assertEquals(c + " / " + d, same, c.equiv(d));
            assertEquals(c + " / " + d, same, d.equiv(c));
            if (same)
                assertEquals(c + " / " + d, FormulaSet.hash(c), FormulaSet.hash(d));
            formulas.addFormula(c, null);
            terms.putTerm(c.left, c);
            assertEquals(same, formulas.contains(d));
            assertEquals(same, terms.tag(d.left) == c || terms.tag(d.right) == c);
        }
    }

    @Test
    public void aSchemaUsedAsAFormulaIsCheckedOverTheVariablesOfItsUser() throws Exception
    {
        // A referenced schema's variables join the schema that uses it (y here).
        File f = write("[ A ]\nT = [\n  x, y : set A\n  |\n  x <= y\n]\nS = [\n  x : set A\n"
            + "  |\n  not T\n]\nGrow(n : A) = [\n  T\n  |\n  x' = x U { n }\n  y' = y\n]\n"
            + "Eq = [\n  x, y : set A\n  |\n  x = y\n]\nGrowEq(n : A) :: [\n  Grow(n)\n  |\n"
            + "  Eq'\n]\n", ".lb");
        assertEquals("true", load(f));
        assertNotNull(LadyBug.findSchema("S").findVar("y"));
        assertOwnVariables(LadyBug.findSchema("GrowEq"), LadyBug.findSchema("GrowEq").formula());

        String out = script("load examples/book.lb\nclaim AddKeepsBook\ncheck\n"
                            + "load " + f.getPath() + "\nclaim GrowEq\ncheck\n");
        assertTrue(out, out.indexOf("AddKeepsBook imposes inconsistent requirements") >= 0);
        assertTrue(out, out.indexOf("Found 1 Counterexamples") >= 0);
        // One line per variable: n, x, x', y and y'.
        String model = out.substring(out.indexOf("Claim GrowEq:"), out.indexOf("Found 1"));
        assertEquals(out, 5, model.split(" = ").length - 1);
    }

    @Test
    public void aContradictionInsideAProductStaysFalse() throws Exception
    {
        // Graph holds e+ & Id = {}, and the claim's negation contains its negation: no
        // counterexample exists.
        File f = write("[ N ]\nGraph = [\n  e : N <-> N\n  |\n  e+ & Id = {}\n]\n"
            + "Acyclic :: [\n  Graph\n  |\n  e+ & Id = {} or not fun e\n]\n", ".lb");
        assertEquals("true", load(f));
        assertTrue(LadyBug.findSchema("Acyclic").formula().normalize(true).isEmpty());
        String out = script("load " + f.getPath() + "\nclaim Acyclic\ncheck\n");
        assertTrue(out, out.indexOf("Acyclic imposes inconsistent requirements") >= 0);
        assertFalse(out, out.indexOf("Found Counterexample") >= 0);
    }

    /** A variable term of type <i>t</i>. */
    static VarTerm var(String name, Type t) throws Exception
    {
        return new VarTerm(new Variable(name, t, null, SourceLoc.noLoc));
    }

    @Test
    public void termsTakeADomainRangeOrElementTypeIntoTheirOwnType() throws Exception
    {
        // {} takes the range of the set beside it, not its domain.
        assertEquals("true", load(write("[ A, B ]\nS = [\n  r : A <-> B\n  s : set B\n  |\n"
                                        + "  r = {} :> s\n]\n", ".lb")));
        GivenType a = new GivenType("A"), b = new GivenType("B");
        // The variable terms' own setDomain, setRange and setElemType take a Type.
        Type ta = a, tb = b;
        VarTerm r = var("r", new RelationType(null, null)), s = var("s", new SetType(null));
        r.setDomain(ta);
        r.setRange(tb);
        s.setElemType(ta);
        assertSame(a, ((RelationType) r.getType()).domain());
        assertSame(b, ((RelationType) r.getType()).range());
        assertSame(a, ((SetType) s.getType()).elemType());
        // A sum of integers is an integer.
        AssocTerm sum = new AssocTerm(var("x", new IntType(0, 3)), var("y", new IntType(0, 3)),
                                      BinaryOperator.findOperator(sym.INT_PLUS));
        assertTrue(sum.getType().isIntType());
        assertNotNull(sum.index());
    }

    @Test
    public void untypedConstantsAreEquivOnlyWithEqualValues()
    {
        GivenType a = new GivenType("A");
        ConstantTerm c0 = new ConstantTerm(null, new ScalarValue(a, 0), SourceLoc.noLoc);
        assertTrue(c0.equiv(new ConstantTerm(null, new ScalarValue(a, 0), SourceLoc.noLoc)));
        assertFalse(c0.equiv(new ConstantTerm(null, new ScalarValue(a, 1), SourceLoc.noLoc)));
    }
} // class SyntaxTreeTest
