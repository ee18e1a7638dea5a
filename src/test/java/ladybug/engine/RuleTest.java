/*
 * Loads a small specification with three schemas and checks the rule machinery against it: the
 * size of each rule suite, pattern matching on the loaded atoms, simplification, facts the
 * consequence closure derives, the independence of a copied fact set, a one-pattern MultiRule, and
 * the order of enumeration variables under each ordering class. load reinitializes LadyBug, writes
 * SPEC to a file, loads it and sets the shared out capture before asking for a schema's solver.
 * Tests that turn on the multi-fact closure toggle turn it off in finally, even when an assertion
 * fails.
 */
package ladybug.engine;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import ladybug.parse.BinaryOperator;
import ladybug.parse.Comparison;
import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.FormulaIndex;
import ladybug.parse.GivenType;
import ladybug.parse.Schema;
import ladybug.parse.SyntaxTreeTest;
import ladybug.parse.Term;
import ladybug.parse.VarEnumeration;
import ladybug.parse.VarTerm;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;
import ladybug.selenum.Compiler;
import ladybug.selenum.SelEnumSolver;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rule patterns, the simplifier, the consequence closure and the variable orderings. */
public class RuleTest
{
    /**
     * atoms returns Pat's predicate lines by position: f[0] a = b U c, f[1] a U b U c <= d, f[2] a
     * <= a & b, f[3] the set-difference equation, f[4] the domain restriction, f[5] not x = x,
     * f[6] r <= q, f[7] the two unions; the tests index them by these positions.
     */
    static final String SPEC = "[ A, B ]\n" +
        "Pat = [\n  a, b, c, d : set A\n  x : A\n  r, q : A <-> A\n  |\n" +
        "  a = b U c\n  a U b U c <= d\n  a <= a & b\n  b \\ {} = a \\ (a \\ b)\n" +
        "  dom (c <: r) = c\n  not x = x\n  r <= q\n  a U (b \\ a) = a U (b \\ c)\n]\n" +
        "Multi = [\n  a, b, c : set A\n  |\n  a <= b\n  c <= a U b\n]\n" +
        "Ord = [\n  s : set A\n  x : A\n  f : A -> A\n  y : B\n  |\n  f.x in s\n  not y = y\n]\n";

    /**
     * Shared by the helpers and reassigned by each load; closureAddsWhatTheRulesDerive reuses it
     * for a second schema.
     */
    static SyntaxTreeTest.Capture out;

    static SchemaSolver load(String schema) throws Exception
    {
        LadyBug.init();
        assertTrue(LadyBug.load(SyntaxTreeTest.write(SPEC, ".lb")));
        out = new SyntaxTreeTest.Capture();
        return LadyBug.findSolver(schema, out);
    }

    /** The atoms of the predicates of the schema, in order. */
    static Formula[] atoms(SchemaSolver ss)
    {
        Schema s = ss.getSchema();
        Vector v = new Vector();
        FormulaEnumeration e = s.formula().facts(s).elements();
        while (e.hasMoreElements())
            v.addElement(e.nextFormula());
        Formula[] fs = new Formula[v.size()];
        v.copyInto(fs);
        return fs;
    }

    /** Each replacement of p in f, as "slot=term" joined by blanks, one per element. */
    static Vector matches(String p, Formula f)
    {
        Vector v = new Vector();
        // A replacement is a Term array indexed by pattern variable number, so S0 fills slot 0;
        // unbound slots are null and skipped, giving strings such as "0=a 1=b".
        ReplacementEnumeration e = FormulaPattern.parsePattern(p).matches(f);
        while (e.hasMoreElements()) {
            Term[] r = e.nextReplacement();
            String s = "";
            for (int i = 0; i < r.length; i++)
                if (r[i] != null)
                    s += (s.length() > 0 ? " " : "") + i + "=" + r[i];
            v.addElement(s);
        }
        return v;
    }

    static String facts(SchemaSolver ss)
    {
        // Each fact is framed by bars, so contains("|b <= a|") matches a whole fact and not the
        // tail of a longer one.
        String s = "|";
        FormulaEnumeration e = ss.currentSolver().getFormulaSolver().getFacts().facts();
        while (e.hasMoreElements())
            s += e.nextFormula() + "|";
        return s;
    }

    static int count(Enumeration e)
    {
        int n = 0;
        // Consumes the enumeration, so it cannot be read again afterwards.
        for (; e.hasMoreElements(); e.nextElement())
            n++;
        return n;
    }

    @Test
    public void everyPatternOfTheRuleTablesParses() throws Exception
    {
        SchemaSolver ss = load("Multi");
        // The closure suite is counted with the toggle on and expected to hold 55 rules.
        ss.setToggleOption(SchemaSolver.MultiClosureToggle, true);
        try {
            assertEquals(43 + 12, count(ss.getClosureRules().rules()));
        } finally {
            ss.setToggleOption(SchemaSolver.MultiClosureToggle, false);
        }
        assertEquals(28, count(ss.getSimplifier().rules()));
        assertEquals(44, count(ss.getSimplifier().termSimplifiers()));
        Compiler comp = new Compiler((SelEnumSolver) ss.currentSolver());
        // getBoundedOpps is not public, so it is reached by reflection and called with an empty
        // variable list.
        Method m = Compiler.class.getDeclaredMethod("getBoundedOpps", new Class[] {VariableList.class});
        m.setAccessible(true);
        RuleSuite opps = (RuleSuite) m.invoke(comp, new Object[] {new VariableList()});
        assertEquals(10, count(opps.rules()));

        // Each of these strings must be refused by parsePattern with IllegalArgumentException.
        String[] bad = {"S0 <=", "S0 U S1 U S2", "S <= S1", "S0 # S1", "X0 = S1"};
        for (int i = 0; i < bad.length; i++) {
            try {
                FormulaPattern.parsePattern(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void patternsMatchWithConsistentBindings() throws Exception
    {
        Formula[] f = atoms(load("Pat"));
        assertEquals("a = b U c", f[0].toString());
        // = is commutative: both operand orders match.
        assertEquals("[0=b U c 1=a, 0=a 1=b U c]", matches("S1 = S0", f[0]).toString());
        assertEquals("[0=a 1=b 2=c, 0=a 1=c 2=b]", matches("(S1 U S2) = S0", f[0]).toString());
        // The left pattern takes any one operand of a flattened union, the right the rest.
        assertEquals("[0=d 1=a 2=b U c, 0=d 1=b 2=a U c, 0=d 1=c 2=a U b]",
                     matches("(S1 U S2) <= S0", f[1]).toString());
        // A negated pattern does not match a plain comparison.
        assertTrue(matches("not S1 = S0", f[0]).isEmpty());
        // The S variables did not match the relations r and q, while the R variables do.
        assertTrue(matches("S0 <= S1", f[6]).isEmpty());
        assertEquals("[0=r 1=q]", matches("R0 <= R1", f[6]).toString());
        // A repeated variable needs equivalent terms: b \ c does not match S1 \ S0 with S0 = a.
        assertEquals("[0=a 1=b 2=a U b \\ c]",
                     matches("(S0 U (S1 \\ S0)) = S2", f[7]).toString());
        // The index of a pattern is one of the keys a matching fact is filed under.
        FormulaPattern p = FormulaPattern.parsePattern("(S1 U S2) <= S0");
        assertTrue(f[1].index().possibleKeys().contains(p.index().primaryKey()));
    }

    @Test
    public void simplifierRewritesLoadedFormulas() throws Exception
    {
        SchemaSolver ss = load("Pat");
        Formula[] f = atoms(ss);
        Simplifier s = ss.getSimplifier();
        // a <= a & b reduces to a <= b, and not x = x to false; r <= q is left as it is.
        assertEquals("a <= b", s.simplifyFormula(f[2]).toString());
        assertEquals("false", s.simplifyFormula(f[5]).toString());
        assertEquals("r <= q", s.simplifyFormula(f[6]).toString());
        Comparison c = (Comparison) f[3];
        // b \ {} reduces to b, and a \ (a \ b) to a & b.
        assertEquals("b", s.simplifyTerm(c.left).toString());
        assertEquals("a & b", s.simplifyTerm(c.right).toString());
        Term t = s.simplifyTerm(((Comparison) f[4]).left);
        // dom (c <: r) becomes c & dom r, still a set.
        assertEquals("c & dom r", t.toString());
        assertTrue(t.getType().isSet());
    }

    @Test
    public void closureAddsWhatTheRulesDerive() throws Exception
    {
        SchemaSolver ss = load("Pat");
        String facts = facts(ss);
        // a = b U c gives b U c <= a, and that gives b <= a and c <= a.
        assertTrue(facts, facts.contains("|b U c <= a|"));
        assertTrue(facts, facts.contains("|b <= a|"));
        assertTrue(facts, facts.contains("|c <= a|"));
        // A difference fact also follows from a = b U c.
        assertTrue(facts, facts.contains("|a \\ b <= c|"));

        // Two facts together: from a <= b and c <= a U b, c <= b.
        ss = LadyBug.findSolver("Multi", out);
        // With the toggle off the two-fact rule is not applied, so c <= b is absent.
        assertFalse(facts(ss).contains("|c <= b|"));
        ss.setToggleOption(SchemaSolver.MultiClosureToggle, true);
        try {
            facts = facts(ss);
            assertTrue(facts, facts.contains("|c <= b|"));
        } finally {
            ss.setToggleOption(SchemaSolver.MultiClosureToggle, false);
        }
    }

    @Test
    public void factSetsAnswerForTheirOwnFacts() throws Exception
    {
        SchemaSolver ss = load("Pat");
        FactSet facts = ss.currentSolver().getFormulaSolver().getFacts();
        Formula[] f = atoms(ss);
        // containsNegated asks whether the negation of a formula is held: the set holds a = b U c,
        // so the question is false for that fact and true for its negation.
        assertFalse(facts.containsNegated(f[0]));
        assertTrue(facts.containsNegated(f[0].negated()));

        // What a copy learns stays out of the original's indexes and records.
        VariableList vl = f[0].vars(ss.getSchema());
        Variable c = vl.findVar("c");
        // g is a = c, built by hand from the schema's variables.
        Formula g = new Comparison(new VarTerm(vl.findVar("a")), new VarTerm(c), BinaryOperator.equalsOp());
        FormulaIndex eq = FormulaPattern.parsePattern("S1 = S0").index();
        // Counts by variable, by pattern index and by implication are taken before the copy learns
        // g.
        int byVar = count(facts.facts(c)), byIndex = count(facts.facts(eq));
        int implied = facts.implies(f[0]).size();
        // The copy is dropped at once; the unchanged counts afterwards show its additions never
        // reach the original.
        facts.copy().addImpliedFact(g, f[0], null);
        assertEquals(byVar, count(facts.facts(c)));
        assertEquals(byIndex, count(facts.facts(eq)));
        assertEquals(implied, facts.implies(f[0]).size());
    }

    /** A rule of one pattern: each match against the new fact is a replacement. */
    @Test
    public void aRuleOfOnePatternGivesEachMatch() throws Exception
    {
        SchemaSolver ss = load("Pat");
        Vector pats = new Vector();
        pats.addElement(FormulaPattern.parsePattern("(S1 U S2) <= S0"));
        // One premise pattern and the conclusion S1 <= S0; against f[1] it yields the three union
        // matches also counted in patternsMatchWithConsistentBindings.
        MultiRule r = new MultiRule(pats, FormulaPattern.parsePattern("S1 <= S0"));
        FactSet facts = ss.currentSolver().getFormulaSolver().getFacts();
        assertEquals(3, count(r.enablers(atoms(ss)[1], facts)));
    }

    @Test
    public void orderingsPlaceTheVariables() throws Exception
    {
        SchemaSolver ss = load("Ord");
        GivenType b = SolutionDisplayTest.type("B");
        // setBound is followed by scopeChanged, as in SolutionDisplayTest, before the bound is
        // relied on.
        ss.getScope().setBound(b, 2);
        LadyBug.scopeChanged(b);
        // Both toggles stay off for all three runs, so only the order class differs between them.
        ss.setToggleOption(SelEnumSolver.ConstraintOrderToggle, false);
        ss.setToggleOption(SchemaSolver.DerivedVarToggle, false);
        String[] classes = {SchemaSolver.smallOrderClass, SchemaSolver.sizeOrderClass,
                            SchemaSolver.noOrderClass};
        // Expected orders, in the same positions as classes.
        String[] orders = {"y x s f", "f s x y", "f x s y"};
        for (int i = 0; i < classes.length; i++) {
            ss.setOrderClass(classes[i]);
            // Each run rebuilds the current solver, whose enumeration variables are read
            // afterwards.
            ss.startSolver(true);
            String order = "";
            VarEnumeration e = ss.currentSolver().getFormulaSolver().getEnumVars().elements();
            while (e.hasMoreElements())
                order += (order.length() > 0 ? " " : "") + e.nextVar().getName();
            assertEquals(classes[i], orders[i], order);
        }
    }
} // class RuleTest
