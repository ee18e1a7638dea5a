package ladybug.selenum;

import ladybug.engine.LadyBug;
import ladybug.engine.SchemaSolver;
import ladybug.parse.SyntaxTreeTest;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Checks that once missed models or counted wrong ones, run through scripts as a user runs them.
 * With symmetry elimination off each count is that of a brute-force enumeration of the scope;
 * with it on, one model is shown for each isomorphism class.
 */
public class RightAnswersTest
{
    static final String SPEC =
        "[ Atom, Book, Member, Res, User ]\n[ Key == { k1, k2 } ]\n[ Level == { low, mid } ]\n" +
        "Pair = [ f, g : Atom -> Key | f & g = {} ]\n" +
        "SomeMapped :: [ Pair | not f = {} ]\n" +
        "D1 = [ a, b, c, d : set Atom | a <= b \\ (c U d) ]\n" +
        "Disj = [ p, r : Atom <-> Key | r & p = {} ]\n" +
        "DomDisj = [ p, r : Atom <-> Key | dom r & dom p = {} ]\n" +
        "Tot = [ r : Atom <-> Key\n f : Atom +> Key | f <= r ]\n" +
        "S = [ s : set Member\n f : Book -> Member | ran f <= s ]\n" +
        "NonEmpty :: [ S | 0 < #s ]\n" +
        "M = [ g : User +> Level\n f : Res -> User | ran f <= g~ . { mid } ]\n" +
        "OneMid :: [ M | #(g~ . { mid }) = 1 => ran f = {} ]\n" +
        "Guarded = [ owner : Res -> User\n admins : set User\n r : Res |\n" +
        "  r in dom owner => owner.r in admins ]\n" +
        "Outside = [ f : Res -> Res\n x : Res\n s : set Res | not f.x in s ]\n";

    static final String ALL = "set LimitSearch all\nuntoggle Symmetry Elimination\n";

    @Test
    public void closureRulesAddOnlyTrueFacts() throws Exception
    {
        // Un \ g is a relation, not a function like g; a <= b \ c holds for an empty a too.
        String script = "claim SomeMapped\n# Atom 2\n" + ALL + "check\n" +
            "schema Pair\n# Atom 2\n" + ALL + "check\n" +
            "schema D1\n# Atom 2\n" + ALL + "check\n";
        assertEquals("[Found 9 Counterexamples, Found 49 Instances, Found 81 Instances]",
                     SymmetryToggleTest.found(SymmetryToggleTest.run(SPEC, script)));
    }

    @Test
    public void boundedGeneratorsGiveEveryValueAndNoOther() throws Exception
    {
        String script = "schema Disj\n# Atom 2\n" + ALL + "check\n" +
            "schema DomDisj\n# Atom 2\n" + ALL + "check\n" +
            // a total function has no value once its bound forbids an element
            "schema Tot\n# Atom 2\n" + ALL + "untoggle Constraint Ordering\ncheck\n" +
            // symmetry elimination on: the empty function when the allowed range is empty,
            // and ranges with gaps (one mid user)
            "claim NonEmpty\n# Book 2\n# Member 2\nset LimitSearch all\ncheck\n" +
            "claim OneMid\n# Res 1\n# User 2\nset LimitSearch all\ncheck\n" +
            "claim OneMid\n# Res 2\n# User 3\nset LimitSearch all\ncheck\n";
        assertEquals("[Found 81 Instances, Found 49 Instances, Found 16 Instances, " +
                     "Found 1 Counterexamples, Found 1 Counterexamples, Found 2 Counterexamples]",
                     SymmetryToggleTest.found(SymmetryToggleTest.run(SPEC, script)));
    }

    @Test
    public void anUndefinedApplicationMakesOnlyItsOwnFormulaFalse() throws Exception
    {
        // Without normalizing, the guard keeps the models where owner.r has no value; a
        // negated formula on an undefined term is false too, as in its own clause.
        String script = "schema Guarded\n# Res 2\n# User 2\nset Normalize false\n" + ALL + "check\n" +
            "schema Outside\n# Res 2\nset Normalize false\n" + ALL + "check\n";
        assertEquals("[Found 48 Instances, Found 24 Instances]",
                     SymmetryToggleTest.found(SymmetryToggleTest.run(SPEC, script)));
    }

    @Test
    public void renewedClauseSolversKeepTheObserverTogglesAndDebugOptions() throws Exception
    {
        LadyBug.init();
        LadyBug.setConsole(new SyntaxTreeTest.Capture());
        assertTrue(LadyBug.load(SyntaxTreeTest.write(SPEC, ".lb")));
        SchemaSolver ss = LadyBug.findSolver(LadyBug.findSchema("Guarded"));
        CheckJobsTest.Waiter w = new CheckJobsTest.Waiter(ss);
        double clauses = ss.totalCases();
        ss.setUnlimitedModelsWanted(true);
        ss.setToggleOption("Symmetry Elimination", false);
        ss.setDebug(SelEnumSolver.DebugTimes, true);
        ss.setToggleOption(SchemaSolver.NormalizeToggle, false);	// as Options >>> does
        assertTrue(!ss.getToggleOption("Symmetry Elimination"));
        assertTrue(ss.getDebug(SelEnumSolver.DebugTimes));
        assertEquals(clauses + " before", 3 * 64 * 8, ss.totalCases(), 0);	// r, owner, admins
        ss.startSolver();
        w.await(-1);
        assertTrue("the window's progress bar saw no run", w.progressor != null);
        assertEquals(960, ss.numModelsFound());		// every model at Res 3, User 3
    }
} // class RightAnswersTest
