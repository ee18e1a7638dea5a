/*
 * Loads the bundled examples and small inline specifications, then checks the resulting types:
 * every variable and term has a complete type, integer comparisons unify integer types,
 * conflicting imports are reported with file and line, and numValues counts the values of each
 * kind of type under a scope. Specifications are written through SyntaxTreeTest.write and loaded
 * with SyntaxTreeTest.load, whose returned text ends in "true" or "false". Type lookups and scopes
 * are read afterwards from LadyBug's static state, so each check must follow the load it refers
 * to.
 */
package ladybug.parse;

import java.io.File;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ladybug.engine.LadyBug;
import ladybug.engine.Scope;
import ladybug.engine.SolutionDisplayTest;

/** The types of a loaded specification: every variable and term typed, conflicts reported,
  * and the number of values of each kind of type in a scope. */
public class TypesTest
{
    /**
     * Writes the text to a temporary ".lb" file through SyntaxTreeTest's helper.
     */
    static File write(String text) throws Exception
    {
        return SyntaxTreeTest.write(text, ".lb");
    }

    @Test
    public void everyVariableAndTermOfALoadedSpecificationIsTyped() throws Exception
    {
        // The integer constraints make n share m's type and k share the type of #s, and s = {} and
        // r ; r = {} give the empty set a type from the other side.
        File ints = write("[ A ]\nS = [\n  s : set A\n  r : A <-> A\n  n, k : Int\n  m : 0..3\n  |\n"
            + "  n = m\n  k <= #s\n  s = {}\n  r ; r = {}\n  dom r = s\n]\n");
        String[] files = { "examples/book.lb", "examples/hotel.lb", "examples/traffic.lb",
                           ints.getPath() };
        for (int i = 0; i < files.length; i++) {
            assertEquals("true", SyntaxTreeTest.load(new File(files[i])));
            java.util.Enumeration e = LadyBug.getSpec().schemas();
            while (e.hasMoreElements()) {
                Schema s = (Schema) e.nextElement();
                VarEnumeration ve = s.vars();
                while (ve.hasMoreElements()) {
                    Variable v = ve.nextVar();
                    assertTrue(s.getName() + " " + v, v.getType() != null && v.getType().isComplete());
                }
                // Both the variables and every term of the schema's formula must have a type, and
                // isComplete must hold for it.
                TermEnumeration te = s.formula().terms(s).elements();
                while (te.hasMoreElements()) {
                    Term t = te.nextTerm();
                    assertTrue(s.getName() + " " + t, t.getType() != null && t.getType().isComplete());
                }
            }
        }
        // Comparisons unify integer types (n with m, k with #s) and type the empty sets.
        Schema s = LadyBug.findSchema("S");
        // Integer types are compared by name: n = m makes n and m share one type, and k, tied to
        // #s, gets another.
        String n = ((IntType) s.findVar("n").getType()).getName();
        assertEquals(n, ((IntType) s.findVar("m").getType()).getName());
        assertFalse(n.equals(((IntType) s.findVar("k").getType()).getName()));
        FormulaEnumeration fe = s.formulae();
        // The first two formulas are the integer ones; the next two are s = {} and r ; r = {},
        // whose right sides must be typed set A and A <-> A.
        fe.nextFormula();
        fe.nextFormula();
        assertEquals("set A", ((Comparison) fe.nextFormula()).right.getType().toString());
        assertEquals("A <-> A", ((Comparison) fe.nextFormula()).right.getType().toString());
    }

    @Test
    public void conflictingTypesNameFileAndLine() throws Exception
    {
        String head = "[ A, B ]\nT = [\n  x : set A\n]\nR = [\n  f : A <-> B\n]\n"
            + "F = [\n  f : A -> B\n]\n";
        // Importing T (line 13) or using it as a formula (line 14) conflicts with x : set B.
        String[] bad = { "S = [\n  x : set B\n  T\n]\n", "S = [\n  x : set B\n  |\n  T\n]\n",
                         "S = [\n  x : set B\n  |\n  not T\n]\n" };
        String[] lines = { ":13.", ":14.", ":14." };
        for (int i = 0; i < bad.length; i++) {
            File f = write(head + bad[i]);
            String out = SyntaxTreeTest.load(f);
            assertTrue(out, out.startsWith("Error: " + f.getName() + lines[i]));
            assertTrue(out, out.indexOf("importing variable x into S") >= 0);
            assertTrue(out, out.endsWith("false"));
        }
        // A relation imported into a function stays a function; a function narrows a relation.
        File f = write(head + "G = [\n  f : A -> B\n  R\n]\nH = [\n  f : A <-> B\n  F\n]\n");
        // Both G and H must load and end with f typed A -> B, whichever of the two declarations
        // comes first.
        assertEquals("true", SyntaxTreeTest.load(f));
        assertEquals("A -> B", LadyBug.findSchema("G").findVar("f").getType().toString());
        assertEquals("A -> B", LadyBug.findSchema("H").findVar("f").getType().toString());
    }

    @Test
    public void numberOfValuesOfEachTypeInAScope() throws Exception
    {
        File f = write("[ A, B, C == { c0, c1, c2 } ]\nS = [\n  s : set A\n  r : A <-> B\n"
            + "  f : A -> B\n  g : A +> B\n  i : inj A -> B\n  t : tot A <-> B\n  q : seq A\n"
            + "  c : set C\n  n : 0..#A\n]\n");
        assertEquals("true", SyntaxTreeTest.load(f));
        Schema s = LadyBug.findSchema("S");
        Scope scope = LadyBug.getScope();
        // With A bound to 2 and B to 3, and C fixed at its three named elements, each count below
        // follows from these sizes.
        scope.setBound(SolutionDisplayTest.type("A"), 2);
        scope.setBound(SolutionDisplayTest.type("B"), 3);
        String[] names = { "s", "r", "f", "g", "i", "t", "q", "c", "n" };
        // set: 2^2; relation: 2^(2*3); function: (3+1)^2; total function: 3^2; injective
        // function: 1 + 2*3 + 3*2; total relation: (2^3-1)^2; chain: 1 + 2 + 2*1; 2^3; 0..2.
        long[] counts = { 4, 64, 16, 9, 13, 49, 5, 8, 3 };
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], counts[i], s.findVar(names[i]).getType().numValues(scope));
        scope.setBound(SolutionDisplayTest.type("A"), 5);
        // Raising A to 5 recomputes from the same scope: s gives 2^5 = 32, g gives 3^5 = 243, and
        // n : 0..#A becomes 0..5 with 6 values.
        assertEquals(32, s.findVar("s").getType().numValues(scope));
        assertEquals(243, s.findVar("g").getType().numValues(scope));
        assertEquals(6, s.findVar("n").getType().numValues(scope));
    }
    @Test
    public void unboundedIntegerTypesCountTheirValues() throws Exception
    {
        assertEquals("true", SyntaxTreeTest.load(write("[ A ]\nS = [\n  m : Nat\n  k : Int\n]\n")));
        Schema s = LadyBug.findSchema("S");
        // Nat counts the non-negative 32-bit values, 2^31, and Int counts all 32-bit values, 2^32.
        assertEquals(1L << 31, s.findVar("m").getType().numValues(LadyBug.getScope()));
        assertEquals(1L << 32, s.findVar("k").getType().numValues(LadyBug.getScope()));
    }

    @Test
    public void givenTypesWithUnnamedElementsCompareAndNoTypeIsItsOwnSupertype()
    {
        GivenType a = new GivenType("A"), b = new GivenType("A");
        // Only element 1 is named in both, so element 0 is unnamed in each and the types are still
        // equivalent; naming element 0 in just one of them breaks that.
        a.setElementName(1, "x");
        b.setElementName(1, "x");
        assertTrue(a.equiv(b));
        b.setElementName(0, "y");
        assertFalse(a.equiv(b));
        try {
            // Making a type its own supertype must throw TypeConflict and leave hasSuper false.
            a.addSuperType(a);
            fail("A is its own supertype");
        } catch (TypeConflict tc) {
            assertFalse(a.hasSuper(a));
        }
    }
} // class TypesTest
