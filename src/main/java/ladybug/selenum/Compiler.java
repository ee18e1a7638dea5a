/*
 * Compiles the solver's facts into one generator per enumerated variable plus testers grouped by
 * enumeration position, for the selective enumeration solver. translate() drives every step in a
 * fixed order: it copies the facts and adds derived-variable equivalences, gathers ordering
 * constraints and fixes the variable order, prunes bounded-generation terms to earlier variables,
 * chooses base and bounded generators, marks facts the generator types already enforce, and
 * compiles every remaining fact into a tester. The order matters because resolveBounds and
 * checkTested read env.varIndex, which the chosen ordering sets, and because facts marked while
 * generators are chosen are skipped by the compile loop. numFacts and factsProcessed feed
 * pctCompleted during translation, _policy is set on each translate call before any coloring is
 * built, and the bounded-generation rule suite in _opps is built once and reused.
 */
package ladybug.selenum;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.engine.BadPeerClass;
import ladybug.engine.DerivedVars;
import ladybug.engine.EnumVars;
import ladybug.engine.FactSet;
import ladybug.engine.FormulaPattern;
import ladybug.engine.FormulaSolver;
import ladybug.engine.FunctionValue;
import ladybug.engine.LadyBug;
import ladybug.engine.RelationValue;
import ladybug.engine.RuleEnumeration;
import ladybug.engine.RuleSuite;
import ladybug.engine.ScalarValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Simplifier;
import ladybug.engine.TermPattern;
import ladybug.engine.Translator;
import ladybug.engine.Value;
import ladybug.parse.AssocTerm;
import ladybug.parse.BinaryOperator;
import ladybug.parse.ChainType;
import ladybug.parse.Comparison;
import ladybug.parse.DelegateType;
import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.FormulaList;
import ladybug.parse.GivenType;
import ladybug.parse.Predicate;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarConstTerm;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.SourceLoc;
import ladybug.parse.Term;
import ladybug.parse.TermEnumeration;
import ladybug.parse.TermList;
import ladybug.parse.Tree;
import ladybug.parse.Type;
import ladybug.parse.TypeConflict;
import ladybug.parse.UnaryOperator;
import ladybug.parse.UnaryTerm;
import ladybug.parse.VarEnumeration;
import ladybug.parse.VarTerm;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;
import ladybug.parse.sym;
import ladybug.selenum.isomorph.AtomicPolicy;
import ladybug.selenum.isomorph.ColorPolicy;
import ladybug.selenum.isomorph.Coloring;
import ladybug.selenum.isomorph.StructuralPolicy;
import ladybug.util.Formatter;
import ladybug.util.Partitioning;

/**
 * Compiler for translating a set of facts into generators and testers
 * for the selective enumeration solver.
 *
 */
public class Compiler extends Translator {

    /**
     * Owning solver; its flags (useSC, useBGen, useIsoElim, constraintOrder, the debug switches)
     * select which translation phases run, and it supplies the execution environment and formula
     * solver.
     */
    private SelEnumSolver _solver;
    /**
     * Denominator for pctCompleted; translate resets it to the fact count plus one unit per
     * translation phase.
     */
    private int numFacts;
    /**
     * Numerator for pctCompleted, bumped once per finished phase and once per fact handled by the
     * compile loop.
     */
    private int factsProcessed;
    /**
     * Bounded-generation rule suite, built on the first call of getBoundedOpps and rebound to the
     * current bounded list on later calls.
     */
    private RuleSuite _opps;
    /**
     * Coloring policy for symmetry breaking; createColoring uses it whenever no earlier coloring
     * exists to extend, so it must be set before chooseGenerators runs.
     */
    private ColorPolicy _policy;

    /**
     * Construct a compiler for a certain solver
     *
     * @param solver solver owning this compiler
     */
    public Compiler(SelEnumSolver solver) {
        // The superclass receives the same solver; this class keeps its own typed reference to
        // reach the solver-specific flags and environment.
        super(solver);
        _solver = solver;
        // Starting at 1 processed-of-0 would be awkward, so progress starts as 0 of 1, and
        // pctCompleted reports 0.0 until translate runs.
        numFacts = 1;
        factsProcessed = 0;
    }

    /**
     * Translate all formulas, and set up for evaluation.
     */
    public void translate() {
        // The solver is reset first so generators, testers and bounds from an earlier translation
        // do not leak into this one.
        _solver.reset();
        FormulaSolver fs = _solver.getFormulaSolver();

        FactSet facts = fs.getFacts();
        if (_solver.debugTimes) {
            fs.getParent().setStatus("Getting derived variables");
        }
        // May be null when there are no derived variables; every later use checks for that.
        DerivedVars derived = fs.getDerivedVars();
        Hashtable peerTypes = _solver.getPeerTable();
        ExecEnv env = _solver.getEnv();
        // Variables that are candidates for bounded generation, each tagged with a BoundedGenInfo;
        // the same list goes to the rule suite, is pruned by resolveBounds and is read by
        // chooseGenerators.
        VariableList bounded = env.getGenBounds();

        if (_solver.debugTimes) {
            fs.getParent().setStatus("Getting enumerated variables");
        }

        EnumVars enums = env.getEnumVars();
        // Collects ordering constraints from short-circuiting and from bounded generation so a
        // single ordering can be computed from both.
        OrderConstraintList ocl = new OrderConstraintList();
        Scope scope = fs.getParent().getScope();
        // Allocated only when bounded generation and expected-value debugging are both on;
        // chooseBoundedGen multiplies reductions into it by enumeration position.
        double[] boundedLevel = null;
        // Running estimate of the fraction of all cases that satisfy the facts, used only for the
        // debug report.
        double expected = 1.0;

        // Structural and atomic policies differ in how they start a coloring; the choice is made
        // per translation from the solver flag.
        if (_solver.useStructural) {
            _policy = new StructuralPolicy(scope);
        } else {
            _policy = new AtomicPolicy(scope);
        }
        // computeTypes returns at once if computed types already exist in the environment, so this
        // only fills them in when nothing has yet.
        if (_solver.useComputedTypes) {
            computeTypes(env, _solver.getController().getFormula(),
                         _solver.getController().getFormula().vars(_solver.getController().getSchema()));
        }

        // Everything below adds to and marks the object returned by copy(), not the FactSet
        // obtained from the formula solver.
        facts = facts.copy();
        // add equivalences of derived relations as facts
        if (derived != null) {
            // Each derived variable's equivalence term carries constraints; adding them as base
            // facts lets them be tested and compiled like any other fact.
            VarEnumeration dve = derived.derivedVars();

            while (dve.hasMoreElements()) {
                Variable dv = dve.nextVar();
                Term eq = derived.findEquiv(dv);
                FormulaList fl = eq.constraints();
                FormulaEnumeration fe = fl.elements();

                while (fe.hasMoreElements()) {
                    facts.addBaseFact(fe.nextFormula());
                }
            }
        }

        // Example: 10 facts give numFacts = 14 and progress starts at 1/14, one step already
        // counted.
        numFacts = facts.size() + 4; // one for each phase of translation
        factsProcessed = 1;

        // compute necessary ordering
        if (_solver.useSC && _solver.constraintOrder) {
            // Short-circuit ordering adds three more progress units to the total, which the
            // increments below and later phases consume.
            numFacts += 3; // 3 steps
            if (_solver.debugTimes) {
                fs.getParent().setStatus("Computing short circuiting ordering constraints");
            }
            // Each fact contributes constraints that put its variables after each other, weighted
            // by how often the fact fails.
            ocl.merge(shortCircOrderings(env, facts, scope));
            factsProcessed++;
        }

        // compute specific var gen opportunities given the variables generated
        if (_solver.useBGen) {
            // Returns the cached rule suite, now bound to this translation's bounded list.
            RuleSuite opps = getBoundedOpps(bounded);

            if (_solver.debugTimes) {
                fs.getParent().setStatus("Computing bounded gen opportunities");
            }
            // Closing the rules over the facts applies them to every fact so matching facts
            // produce bounded-generation terms.
            opps.close(facts);
            factsProcessed++;

            // initialize bounded generation statistics
            if (_solver.debugExpected) {
                // One slot per enumerated variable, starting at 1.0 so that multiplying in each
                // reduction gives the fraction of values left.
                boundedLevel = new double[enums.numVars()];

                for (int i = 0; i < boundedLevel.length; i++) {
                    boundedLevel[i] = 1.0;
                }
            }

            // compute necessary ordering to eliminate variable dependencies
            if (_solver.constraintOrder) {
                if (_solver.debugTimes) {
                    fs.getParent().setStatus("Computing bounded gen ordering constraints");
                }
                // These constraints ask that each bounded variable come after the variables its
                // forbidden or required terms use, so the terms can be evaluated before it is
                // generated.
                ocl.merge(boundedGenOrderings(bounded, env, facts, scope));
                factsProcessed++;
            }
        }

        if (_solver.constraintOrder) {
            if (_solver.debugTimes) {
                fs.getParent().setStatus("Computing optimal ordering");
            }
            // The computed ordering sets the enumeration positions that varIndex, findPosition and
            // every array indexed by position depend on from here on.
            env.setVarOrder(fs, ocl.computeOrdering(enums, derived, scope));
            factsProcessed++;
        }

        // by this point, all needed dependencies have been broken
        resolveBounds(bounded, enums, facts, env);

        // now we know what to enumerate and what not
        // next step: choose generators
        chooseGenerators(fs, env, bounded, facts, boundedLevel);
        // Generator choice counts as one progress step in addition to the per-fact steps below.
        factsProcessed++;

        // now we have generators, so we can make sure agreed types are all consistent
        if (_solver.debugTimes) {
            fs.getParent().setStatus("Checking types");
        }
        // Marks relation and set property facts as tested when the type each generator produces
        // already guarantees them.
        checkEnums(facts, enums, env.generators());
        factsProcessed++;
        // Runs before the compile loop, so any range facts it adds for derived integer variables
        // are compiled below.
        checkDerived(facts, derived, scope);
        factsProcessed++;

        if (_solver.debugTimes) {
            fs.getParent().setStatus("Compiling facts");
        }
        // now translate all fc not already tested
        FormulaEnumeration e = facts.facts();
        // Indexed by enumeration position; compileFormula fills a slot with the AND of all testers
        // whose highest variable sits there.
        Tester[] testers = env.testers();
        // Records every compiled fact, tagged with the tester index it went to, for the
        // probability report below.
        FormulaList tested = new FormulaList();
        double[] expectedLevel = null;

        if (_solver.debugExpected) {
            expectedLevel = new double[enums.numVars()];

            for (int i = 0; i < expectedLevel.length; i++) {
                expectedLevel[i] = 1.0;
            }
        }
        // Each fact is either already covered, by a mark or by derivations from facts evaluated no
        // later, or is compiled into a tester.
        while (e.hasMoreElements()) {
            Formula f = e.nextFormula();
            // A fresh list per fact holds the recursion path that checkTested uses to cut cycles.
            boolean wasTested = checkTested(f, facts, env, env.varIndex(f),
                                            new FormulaList());

            if (wasTested) {
                factsProcessed++;
                continue;
            }
            try {
                int index = compileFormula(f, env, testers, peerTypes);
                tested.addFormula(f, new Integer(index));
            } catch (BadPeerClass bpc) {
                LadyBug.consoleMessage("Error in translation: "
                                       + bpc.getMessage());
            }
            factsProcessed++;
        }

        // compute and possibly print info on probabilities and ordering
        if (_solver.debugExpected || _solver.debugProbability) {
            // Each compiled fact multiplies the estimate by its probability; a derivation of it
            // that includes an uncompiled fact instead divides by that probability once per
            // formula in the derivation.
            FormulaEnumeration testees = tested.elements();

            while (testees.hasMoreElements()) {
                Formula f = testees.nextFormula();
                Vector implied = facts.derivations(f);
                int index = ((Integer) tested.tag(f)).intValue();
                // Estimated chance, between 0 and 1, that a random case satisfies this fact.
                double p = f.probability(scope);

                if (_solver.debugProbability) {
                    // Rounded to a whole percentage: p = 0.456 gives 45.6 + 0.5 = 46.1, shown as
                    // 46%.
                    LadyBug.logMessage("Probability "
                                       + (int) ((p * 100) + 0.5)
                                       + "% for " + f.toString());
                }
                if (implied != null) {
                    Enumeration impliedEnum = implied.elements();

                    while (impliedEnum.hasMoreElements()) {
                        FormulaList impliedBy = (FormulaList) impliedEnum
                                .nextElement();
                        FormulaEnumeration fe = impliedBy.elements();

                        while (fe.hasMoreElements()) {
                            Formula cand = fe.nextFormula();

                            // One uncompiled formula is enough to count the whole derivation as
                            // mitigating.
                            if (!tested.contains(cand)) {

                                // this is mitigated
                                fe = impliedBy.elements();
                                while (fe.hasMoreElements()) {
                                    Formula mitigator = fe.nextFormula();

                                    if (_solver.debugProbability) {
                                        LadyBug.logMessage("    Mitigates "
                                                           + mitigator.toString());
                                    }
                                    if (_solver.debugExpected
                                        && _solver.useSC) {
                                        VariableSet vs = new VariableSet(
                                                env,
                                                mitigator.vars(_solver
                                                               .getController()
                                                               .getSchema()));
                                        // With short-circuiting the division goes to the level of
                                        // the mitigator's latest variable; -1 means it uses no
                                        // enumerated variable, and then no level changes.
                                        int highest = vs.highestIndex();

                                        if (highest >= 0) {
                                            expectedLevel[highest] /= p;
                                        }
                                    } else {
                                        expected /= p;
                                    }
                                }
                                // Ends the scan of this derivation once it has been applied, so it
                                // divides at most once per formula in it.
                                break;
                            }
                        }
                    }
                }
                if (_solver.debugExpected && _solver.useSC) {
                    // Short-circuiting applies the fact's filtering at the tester slot where it
                    // runs; the overall estimate gets it too on the next line.
                    expectedLevel[index] *= p;
                }
                expected *= p;
            }
        }

        if (_solver.debugExpected) {
            // Each derived variable must match exactly one of its type's values, so it scales the
            // estimate by 1/numValues; a 4-valued derived variable multiplies by 0.25.
            double derivedP = 1.0;
            double values[] = new double[enums.numVars()];
            double rawValues[] = new double[enums.numVars()];

            if (derived != null) {
                VarEnumeration dve = derived.derivedVars();

                while (dve.hasMoreElements()) {
                    derivedP *= 1.0 / dve.nextVar().getType().numValues(scope);
                }
                expected *= derivedP;
            }
            LadyBug.logMessage("Expect " + expected
                               + " of all cases to satisfy");
            // Turns the fraction into a case count, rounding to nearest: 0.01 of 1234 cases gives
            // 12.34 + 0.5, shown as 12.
            LadyBug.logMessage("Expect " + Formatter.formatScalar((long)
                    (expected
                     * _solver.getController().totalCases() + 0.5))
                               + " satisfying cases");
            if (_solver.useSC) {
                LadyBug.logMessage("By variable:");
                for (int i = 0; i < expectedLevel.length; i++) {
                    LadyBug.logMessage(enums.findVar(i).getName()
                                       + "["
                                       + i
                                       + "] = "
                                       + expectedLevel[i]);
                }
            }
            if (_solver.useBGen) {
                LadyBug.logMessage("Bounded reduction by variable:");
                for (int i = 0; i < boundedLevel.length; i++) {
                    LadyBug.logMessage(enums.findVar(i).getName()
                                       + "["
                                       + i
                                       + "] = "
                                       + boundedLevel[i]);
                }
            }
            if (derived != null) {
                VarEnumeration dve = derived.derivedVars();

                LadyBug.logMessage("Derived:");
                while (dve.hasMoreElements()) {
                    Variable v = dve.nextVar();
                    LadyBug.logMessage(v.getName() + " = "
                                       + (1.0 / v.getType().numValues(scope)));
                }
            }

            double totalValues = 0.0;
            Generator[] generators = env.generators();

            // Level 0 is the raw count of the first generator's type; each later level multiplies
            // the previous raw count by that level's pass rate and by the next generator's count
            // of values.
            rawValues[0] = generators[0].typeGenerated().numValues(scope);
            values[0] = rawValues[0];
            if (_solver.useBGen) {
                values[0] *= boundedLevel[0];
            }
            totalValues = values[0];
            // Example without bounded generation: two 4-valued variables with expectedLevel[0] =
            // 0.5 give raw[0] = 4 and raw[1] = 4 * 0.5 * 4 = 8, for 12 total values.
            for (int i = 1; i < values.length; i++) {
                rawValues[i] = rawValues[i - 1] * expectedLevel[i - 1]
                        * generators[i].typeGenerated().numValues(scope);
                values[i] = rawValues[i];
                if (_solver.useBGen) {
                    values[i] *= boundedLevel[i];
                    // Without short-circuiting the bounded reduction is carried into the raw count
                    // that later levels build on; with it, the raw count stays unreduced and only
                    // this level's value is scaled.
                    if (!_solver.useSC) {
                        rawValues[i] = values[i];
                    }
                }
                totalValues += values[i];
            }
            LadyBug.logMessage("Expect " + Formatter.formatScalar(totalValues)
                               + " total values with");
            for (int i = 0; i < values.length; i++) {
                LadyBug.logMessage("   " + enums.findVar(i).getName()
                                   + " = " + Formatter.formatScalar(values[i]));
            }
        }
    }

    // compile this formula, and return the index in testers array
    // where it was put.  Will co-opt another formula with the same
    // index
    private int compileFormula(Formula f, ExecEnv env, Tester[] testers,
                               Hashtable peerTypes) throws BadPeerClass {

        // Builds the compiler peer registered for this formula's class in peerTypes; a missing or
        // unsuitable class raises BadPeerClass to the caller.
        FormulaCompiler fc = (FormulaCompiler) f.createPeer(peerTypes);
        Tester t = fc.compile(env);
        // The slot is the highest enumeration position the tester reads, so it runs only once
        // every variable it needs has a value; a tester reading positions 0 and 2 goes to slot 2.
        int index = t.highestIndex();

        // in case index is -1 (not enumerated)
        if (index < 0) {
            // A tester that reads no enumerated variable gets -1 and is put in slot 0 so it runs
            // with the first generator.
            index = 0;
        }

        if (testers[index] == null) {
            // nothing to join with
            testers[index] = t;
        } else {
            // Several facts that end at the same position are merged into a single conjunction in
            // that slot.
            testers[index] = testers[index].and(t);
        }

        return index;
    }

    // use the order of enumeration to select generators for base values
    private void chooseGenerators(FormulaSolver fs, ExecEnv env,
                                  VariableList bounds, FactSet facts,
                                  double[] boundedLevel) {
        // Generators and base generators are stored by findPosition, so the slots follow the
        // enumeration order whatever order elements() yields.
        EnumVars enums = env.getEnumVars();
        VarEnumeration e = enums.elements();
        Generator[] generators = env.generators();
        Generator[] bgens = env.baseGenerators();
        Scope scope = fs.getParent().getScope();
        Simplifier simple = fs.getParent().getSimplifier();
        // Grows with each variable handled; after a non-final variable it is extended with that
        // variable's universes and attached to that variable's generator.
        Coloring baseColoring = null;

        if (_solver.debugTimes) {
            fs.getParent().setStatus("Choosing generators");
        }
        while (e.hasMoreElements()) {
            Variable v = e.nextVar();
            Generator gen;
            Generator bgen;
            int index = enums.findPosition(v); // index in enumeration
            // With symmetry breaking the first variable gets a fresh coloring of its own type;
            // each later one starts from the coloring built through the variables before it.
            Coloring c = baseColoring;

            // if symmetry breaking is on, we should create a partial coloring here
            // (coloring everything of the same type with the same value)
            if (env.solver().useIsoElim && c == null) {
                c = createColoring(v, scope, null, env);
            }
            // Base generator choice can mark property facts as tested when the generator enforces
            // them.
            bgen = chooseBaseGenerator(env, v, facts, scope, c);
            // The unwrapped base generator is kept separately even when a bounded wrapper becomes
            // the enumeration generator.
            bgens[index] = bgen;
            gen = bgen;
            // Only variables still in bounds after resolveBounds get a bounded wrapper; their tag
            // holds the surviving required and forbidden terms.
            if (bounds.contains(v)) {
                BoundedGenInfo bgi = (BoundedGenInfo) bounds.tag(v);

                gen = chooseBoundedGen(env, gen, v, bgi, index, scope, facts,
                                       simple, boundedLevel);
            }
            // now the coloring after the terminal gen
            // this is for the NEXT gen
            if (env.solver().useIsoElim && e.hasMoreElements()) {
                // Not done after the last variable since no generator follows it.
                baseColoring = createColoring(v, scope, baseColoring, env);
                // The coloring goes on gen, which is the bounded wrapper when one was made.
                gen.setColoring(baseColoring);
            }

            generators[index] = gen;
            // Terminated only after any coloring is attached, as the final step for this variable.
            gen.terminate();
        }
    }

    // select a base generator for variable v
    private Generator chooseBaseGenerator(ExecEnv env, Variable v,
                                          FactSet facts, Scope scope, Coloring c) {
        // Selection goes by type kind (scalar, set, function, relation), then by isomorphism
        // elimination, then by which property facts are present.
        Generator gen;
        Type ty = v.getType();
        // The generator writes into this environment value, which testers and later generators
        // read.
        Value val = env.getVarValue(v);

        // A computed type replaces the declared one so the generator works over the same delegate
        // universes that createColoring uses.
        if (_solver.useComputedTypes) {
            Hashtable types = env.getComputedTypes();
            if (types.containsKey(v)) {
                ty = (Type) types.get(v);
            }
        }
        // Scalars and sets have no property facts to exploit; the only choice is isomorph-aware
        // versus exhaustive.
        if (ty.isScalarType()) {
            // handle start space
            if (env.solver().useIsoElim) {
                gen = new ScalarIsoGenerator((ScalarValue) val, v, ty, scope,
                                             c);
            } else {
                gen = new ScalarExhGenerator((ScalarValue) val, v, ty, scope);
            }
        } else if (ty.isSet()) {
            if (env.solver().useIsoElim) {
                gen = new SetIsoGenerator((SetValue) val, v, ty, scope, c);
            } else {
                gen = new SetExhGenerator((SetValue) val, v, ty, scope);
            }
        } else {
            // 1a. use only legal functions
            // 1b. use only iso functions
            // 2. use only injective set or non-injective relations
            // 3. use only total
            // 4. if not total, use all (legal/iso)

            RelationType rt = (RelationType) ty;
            // Reused as a probe: each predicate built below is looked up with containsEquiv and,
            // when a generator enforces it, marked tested.
            Formula fact;

            // Functions split on whether they form a chain, which holds when the type says so or a
            // matching predicate on v appears among the facts.
            if (rt.isFunction()) {
                // chains are easier to handle, so do that first
                fact = new Predicate(UnaryOperator.findOperator(sym.SEQ),
                                     new VarTerm(v), SourceLoc.noLoc);
                if (rt.isChain() || facts.containsEquiv(fact)) {
                    if (env.solver().useIsoElim) {
                        // The chain predicate is marked so the compile loop skips it; the iso
                        // chain generator is used whether or not the chain is total.
                        facts.markTested(fact);
                        gen = new ChainIsoGenerator((FunctionValue) val, v, ty,
                                                    scope, c);
                    } else {
                        // check for total chain
                        fact = new Predicate(UnaryOperator.totalOp(),
                                             new VarTerm(v), SourceLoc.noLoc);
                        // A total chain fact selects the total chain generator and is marked;
                        // otherwise the plain chain generator is used and the total fact, if any,
                        // stays to be compiled.
                        if (facts.containsEquiv(fact)) {
                            gen = new ChainTotExhGenerator((FunctionValue) val,
                                    v, ty, scope);
                            facts.markTested(fact);
                        } else {
                            gen = new ChainExhGenerator((FunctionValue) val, v,
                                                        ty, scope);
                        }
                    }
                } else {
                    // now the harder case

                    fact = new Predicate(UnaryOperator.totalOp(),
                                         new VarTerm(v), SourceLoc.noLoc);
                    // A total fact with iso elimination still uses the general iso function
                    // generator, and the total fact is not marked here.
                    if (facts.containsEquiv(fact)) {
                        if (env.solver().useIsoElim) {
                            gen = new FuncIsoGenerator(
                                    (FunctionValue) val, v, ty, scope, c);
                        } else {
                            // Without iso elimination a total function is generated total, so its
                            // fact is marked; an injective fact as well upgrades to the bijective
                            // generator.
                            facts.markTested(fact);
                            fact = new Predicate(UnaryOperator.injOp(),
                                                 new VarTerm(v),
                                                 SourceLoc.noLoc);
                            if (facts.containsEquiv(fact)) {
                                facts.markTested(fact);
                                gen = new FuncBijExhGenerator(
                                        (FunctionValue) val, v, ty, scope);
                            } else {
                                gen = new FuncTotExhGenerator(
                                        (FunctionValue) val, v, ty, scope);
                            }
                        }
                    } else {
                        // Without a total fact the function generator enumerates partial functions
                        // as well, with or without iso elimination.
                        if (env.solver().useIsoElim) {
                            gen = new FuncIsoGenerator(
                                    (FunctionValue) val, v, ty, scope, c);
                        } else {
                            gen = new FuncExhGenerator((FunctionValue) val, v,
                                    ty, scope);
                        }
                    }
                }
            } else {
                // With iso elimination every non-function relation uses RelIsoGenerator whether or
                // not domain and range match.
                if (env.solver().useIsoElim) {
                    if (rt.domain().equals(rt.range())) {
                        gen = new RelIsoGenerator((RelationValue) val, v, ty,
                                                  scope, c);
                    } else {
                        // can possibly do better here, for instance with
                        // ChainIsoEnumeration
                        // need to sort out the right bounds for partial
                        // isomorphism here
                        gen = new RelIsoGenerator((RelationValue) val, v, ty,
                                                  scope, c);
                    }
                } else {
                    // An injective fact selects the injective relation generator and is marked;
                    // otherwise every relation value is enumerated and any property facts remain
                    // for testing.
                    fact = new Predicate(UnaryOperator.injOp(), new VarTerm(v),
                                         SourceLoc.noLoc);
                    if (facts.containsEquiv(fact)) {
                        gen = new RelInjExhGenerator((RelationValue) val, v,
                                                     ty, scope);
                        facts.markTested(fact);
                    } else {
                        gen = new RelExhGenerator((RelationValue) val, v, ty,
                                                  scope);
                    }
                }
            }
        }
        return gen;
    }

    // select a bounded generator for variable v
    private Generator chooseBoundedGen(ExecEnv env, Generator gen, Variable v,
                                       BoundedGenInfo bgi, int index,
                                       Scope scope, FactSet facts,
                                       Simplifier simple, double[] boundedLevel) {
        // Each branch returns either a wrapper built from the compiled term values or, if there is
        // nothing to bound, gen itself.
        Generator egen;
        // Wraps the base generator gen in a bounded one. The terms of each list are joined
        // pairwise with the union operator, then simplified and compiled into one
        // value. Every term's covering formula is marked tested, and the term's variables are
        // added to depends[index].
        Type ty = v.getType();
        Value val = env.getVarValue(v);
        // Indexed by enumeration position; the variables of every bounding term are added so v's
        // generator is known to read them.
        VariableSet[] depends = env.getDepends();
        SelEnumSolver solver = env.solver();

        //////// scalars

        if (ty.isScalarType()) {
            Term unioned = null;
            TermList tl = bgi.getDForbidden();

            if (tl != null) {
                TermEnumeration et = tl.elements();
                boolean first = true;

                while (et.hasMoreElements()) {
                    Term t = et.nextTerm();
                    Formula covered = (Formula) tl.tag(t);

                    if (covered != null) {
                        facts.markTested(covered);
                    }
                    depends[index].unionInPlace(env.varSet(t));
                    if (solver.debugExpected || solver.debugProbability) {
                        // Share of values left after excluding the term: a 10-valued type with an
                        // estimated term size of 3 gives r = (10 - 3) / 10 = 0.7.
                        double r = ty.numValues(scope) - t.estCard(scope);

                        r /= (double) ty.numValues(scope);
                        if (solver.debugProbability) {
                            LadyBug.logMessage("Excluding term " + t.toString()
                                               + " reduces " + v.toString()
                                               + " by " + r);
                        }
                        if (solver.debugExpected) {
                            boundedLevel[index] *= r;
                        }
                    }
                    if (first) {
                        first = false;
                        // The first term seeds the union and later ones nest on the left, so terms
                        // t1, t2, t3 become (t1 ∪ t2) ∪ t3.
                        unioned = t;
                    } else {
                        unioned = new AssocTerm(unioned, t,
                                                BinaryOperator.findOperator(sym.UNION));
                    }
                }
                try {
                    // The union is simplified, turned into a term compiler peer and evaluated in
                    // the environment; the resulting set value is what the bounded generator
                    // excludes.
                    unioned = simple.simplifyTerm(unioned);
                    Computation c = env.termValue((TermCompiler) unioned
                                                  .createPeer(solver
                            .getPeerTable()));
                    SetValue dForbidden = (SetValue) c.getValue();

                    // The description tags the set for display, with a minus for forbidden terms.
                    dForbidden.setDescr("BndGen-" + v.getName());
                    egen = new ScalarBndGenerator((ScalarValue) val, v, ty,
                                                  scope,
                                                  (ScalarGenerator) gen,
                                                  dForbidden);
                } catch (BadPeerClass bpc) {
                    // If the union's peer class cannot be built, the unwrapped base generator is
                    // used.
                    egen = gen;
                }
                // Returned from inside the null check; a null forbidden list falls through to
                // return gen.
                return egen;
            }
            return gen;
        }

        //////// sets

        if (ty.isSet()) {
            // A set has both a required list and a forbidden list; each either compiles to a set
            // value or stays null.
            SetValue sRequired;
            SetValue dForbidden;
            Term unioned = null;
            TermList tl = bgi.getDRequired();

            if (tl != null) {
                TermEnumeration et = tl.elements();
                boolean first = true;

                while (et.hasMoreElements()) {
                    Term t = et.nextTerm();
                    Formula covered = (Formula) tl.tag(t);

                    if (covered != null) {
                        facts.markTested(covered);
                    }
                    depends[index].unionInPlace(env.varSet(t));
                    if (solver.debugExpected || solver.debugProbability) {
                        // Counts subsets left free once the required term's estimated members are
                        // fixed: 4 element values with an estimate of 1 give 2^(4 - 1) = 8, then
                        // divided by the set type's count of values.
                        double r = Math.pow(2.0, ((SetType) ty).elemType()
                                .numValues(scope) - t.estCard(scope));

                        r /= (double) ty.numValues(scope);
                        if (solver.debugProbability) {
                            LadyBug.logMessage("Requiring term "
                                               + t.toString() + " reduces "
                                               + v.toString() + " by " + r);
                        }
                        if (solver.debugExpected) {
                            boundedLevel[index] *= r;
                        }
                    }
                    if (first) {
                        first = false;
                        unioned = t;
                    } else {
                        unioned = new AssocTerm(unioned, t,
                                                BinaryOperator.findOperator(sym.UNION));
                    }
                }
                try {
                    unioned = simple.simplifyTerm(unioned);
                    Computation c = env.termValue((TermCompiler) unioned
                            .createPeer(solver
                                        .getPeerTable()));

                    sRequired = (SetValue) c.getValue();
                    sRequired.setDescr("BndGen+" + v.getName());
                } catch (BadPeerClass bpc) {
                    sRequired = null;
                }
            } else {
                sRequired = null;
            }

            // Reset for the forbidden list, which is unioned and compiled the same way as the
            // required list.
            boolean first = true;

            unioned = null;
            tl = bgi.getDForbidden();
            if (tl != null) {
                TermEnumeration et = tl.elements();

                while (et.hasMoreElements()) {
                    Term t = et.nextTerm();
                    Formula covered = (Formula) tl.tag(t);

                    if (covered != null) {
                        facts.markTested(covered);
                    }
                    depends[index].unionInPlace(env.varSet(t));
                    if (solver.debugExpected || solver.debugProbability) {
                        // Uses the same subset count as the required case: a fixed estimate
                        // removes that many elements from free choice.
                        double r = Math.pow(2.0, ((SetType) ty).elemType()
                                .numValues(scope) - t.estCard(scope));

                        r /= (double) ty.numValues(scope);
                        if (solver.debugProbability) {
                            LadyBug.logMessage("Excluding term "
                                               + t.toString() + " reduces "
                                               + v.toString() + " by " + r);
                        }
                        if (solver.debugExpected) {
                            boundedLevel[index] *= r;
                        }
                    }
                    if (first) {
                        first = false;
                        unioned = t;
                    } else {
                        unioned = new AssocTerm(unioned, t,
                                                BinaryOperator.findOperator(sym.UNION));
                    }
                }
                try {
                    unioned = simple.simplifyTerm(unioned);
                    Computation c = env.termValue((TermCompiler) unioned
                            .createPeer(solver
                                        .getPeerTable()));

                    dForbidden = (SetValue) c.getValue();
                    dForbidden.setDescr("BndGen-" + v.getName());
                } catch (BadPeerClass bpc) {
                    dForbidden = null;
                }
            } else {
                dForbidden = null;
            }

            // Either bound may be null when its list is absent or its peer class failed, and the
            // set wrapper gets both as they stand.
            return new SetBndGenerator((SetValue) val, v, ty, scope,
                                       (SetGenerator) gen, dForbidden,
                                       sRequired);
        }

        //////// relations

        if (ty.isRelation()) {
            RelationType rt = (RelationType) ty;

            if (rt.isFunction()) {

                // Functions can carry a required domain term, a forbidden domain term and, unless
                // they are chains, a forbidden range term.
                FunctionValue fRequired;
                SetValue dForbidden;
                SetValue rForbidden;
                Term req = null;
                Term unioned = null;
                boolean first = true;
                TermList tl = bgi.getDRequired();

                if (tl != null) {
                    TermEnumeration et = tl.elements();

                    while (et.hasMoreElements()) {
                        Term t = et.nextTerm();
                        Formula covered = (Formula) tl.tag(t);

                        if (covered != null) {
                            facts.markTested(covered);
                        }
                        depends[index].unionInPlace(env.varSet(t));
                        if (solver.debugExpected || solver.debugProbability) {
                            // Each domain element maps to one of the range values or to nothing,
                            // hence range + 1; with 3 range values, 4 domain values and an
                            // estimate of 1, the numerator is 4^3 = 64.
                            double r = Math.pow(rt.range().numValues(scope)
                                                + 1.0,
                                                rt.domain().numValues(scope)
                                                - t.estCard(scope));

                            r /= (double) ty.numValues(scope);
                            if (solver.debugProbability) {
                                LadyBug.logMessage("Requiring dom term "
                                                   + t.toString()
                                                   + " reduces "
                                                   + v.toString() + " by "
                                                   + r);
                            }
                            if (solver.debugExpected) {
                                boundedLevel[index] *= r;
                            }
                        }
                        if (first) {
                            first = false;
                            unioned = t;
                        } else {
                            unioned = new AssocTerm(unioned, t,
                                                    BinaryOperator.findOperator(sym.UNION));
                        }
                    }
                    try {
                        unioned = simple.simplifyTerm(unioned);
                        req = unioned;
                        // The funcCastOp wrapper makes the compiled value a function value,
                        // matching the FunctionValue cast below.
                        unioned = new UnaryTerm(unioned,
                                                UnaryOperator.funcCastOp(),
                                                SourceLoc.noLoc);
                        Computation c = env.termValue(
                                (TermCompiler) unioned.createPeer(solver
                                .getPeerTable()));

                        fRequired = (FunctionValue) c.getValue();
                        // A plus in the description marks a required bound.
                        fRequired.setDescr("BndGen+" + v.getName());
                    } catch (BadPeerClass bpc) {
                        fRequired = null;
                    }
                } else {
                    fRequired = null;
                }
                tl = bgi.getDForbidden();
                if (tl != null) {
                    unioned = null;
                    first = true;
                    TermEnumeration et = tl.elements();

                    while (et.hasMoreElements()) {
                        Term t = et.nextTerm();
                        Formula covered = (Formula) tl.tag(t);

                        if (covered != null) {
                            facts.markTested(covered);
                        }
                        depends[index].unionInPlace(env.varSet(t));
                        if (solver.debugExpected || solver.debugProbability) {
                            double r = Math.pow(rt.range().numValues(scope)
                                                + 1.0,
                                                rt.domain().numValues(scope)
                                                - t.estCard(scope));

                            r /= (double) ty.numValues(scope);
                            if (solver.debugProbability) {
                                LadyBug.logMessage("Excluding dom term "
                                                   + t.toString()
                                                   + " reduces "
                                                   + v.toString() + " by "
                                                   + r);
                            }
                            if (solver.debugExpected) {
                                boundedLevel[index] *= r;
                            }
                        }
                        if (first) {
                            first = false;
                            unioned = t;
                        } else {
                            unioned = new AssocTerm(unioned, t,
                                                    BinaryOperator.findOperator(sym.UNION));
                        }
                    }
                    try {
                        unioned = simple.simplifyTerm(unioned);
                        Computation c = env.termValue((TermCompiler) unioned
                                .createPeer(solver
                                            .getPeerTable()));

                        dForbidden = (SetValue) c.getValue();
                        dForbidden.setDescr("BndGen-dom " + v.getName());
                    } catch (BadPeerClass bpc) {
                        dForbidden = null;
                    }
                } else {
                    dForbidden = null;
                }
                // Chain types never get a forbidden range; rForbidden is set to null for them.
                if (!rt.isChain()) {
                    tl = bgi.getRForbidden();
                    if (tl != null) {
                        unioned = null;
                        first = true;
                        TermEnumeration et = tl.elements();

                        while (et.hasMoreElements()) {
                            Term t = et.nextTerm();
                            Formula covered = (Formula) tl.tag(t);

                            if (covered != null) {
                                facts.markTested(covered);
                            }
                            depends[index].unionInPlace(env.varSet(t));
                            if (solver.debugExpected || solver.debugProbability) {
                                // Computes the share of functions that use only the allowed range
                                // values, then takes 1 minus it; range 3, estimate 1 and domain 2
                                // give 3^2 = 9 over the type count.
                                double r = Math.pow(
                                        rt.range().numValues(scope) + 1.0
                                        - t.estCard(scope),
                                        rt.domain().numValues(scope));

                                r /= (double) ty.numValues(scope);
                                r = 1.0 - r;
                                if (solver.debugProbability) {
                                    LadyBug.logMessage("Excluding ran term "
                                                       + t.toString()
                                                       + " reduces "
                                                       + v.toString()
                                                       + " by " + r);
                                }
                                if (solver.debugExpected) {
                                    boundedLevel[index] *= r;
                                }
                            }
                            if (first) {
                                first = false;
                                unioned = t;
                            } else {
                                unioned = new AssocTerm(unioned, t,
                                        BinaryOperator.findOperator(sym.UNION));
                            }
                        }
                        try {
                            unioned = simple.simplifyTerm(unioned);
                            Computation c = env.termValue((TermCompiler) unioned
                                    .createPeer(solver
                                            .getPeerTable()));

                            rForbidden = (SetValue) c.getValue();
                            rForbidden.setDescr("BndGen-ran " + v.getName());
                        } catch (BadPeerClass bpc) {
                            rForbidden = null;
                        }
                    } else {
                        rForbidden = null;
                    }
                } else {
                    rForbidden = null;
                }
                // Any of the three bounds may be null here, depending on which lists existed and
                // compiled.
                return new FuncBndGenerator((FunctionValue) val, v, ty, scope,
                                            (FunctionGenerator) gen, dForbidden,
                                            rForbidden, fRequired);

            } else {
                // Non-function relations use only forbidden domain and forbidden range terms,
                // since resolveBounds drops their requirements.
                SetValue dForbidden;
                SetValue rForbidden;
                Term unioned = null;
                boolean first = true;
                TermList tl = bgi.getDForbidden();

                if (tl != null) {
                    TermEnumeration et = tl.elements();

                    while (et.hasMoreElements()) {
                        Term t = et.nextTerm();
                        Formula covered = (Formula) tl.tag(t);

                        if (covered != null) {
                            facts.markTested(covered);
                        }
                        depends[index].unionInPlace(env.varSet(t));
                        if (solver.debugExpected || solver.debugProbability) {
                            // Each allowed domain element may pair with any subset of the range:
                            // range 2, domain 3 and an estimate of 1 give 2^(2 * 2) = 16 over the
                            // type count.
                            double r = Math.pow(2.0, rt.range().numValues(scope)
                                                * (rt.domain().numValues(scope)
                                                   - t.estCard(scope)));

                            r /= (double) ty.numValues(scope);
                            if (solver.debugProbability) {
                                LadyBug.logMessage("Excluding dom term "
                                                   + t.toString()
                                                   + " reduces "
                                                   + v.toString() + " by "
                                                   + r);
                            }
                            if (solver.debugExpected) {
                                boundedLevel[index] *= r;
                            }
                        }
                        if (first) {
                            first = false;
                            unioned = t;
                        } else {
                            unioned = new AssocTerm(unioned, t,
                                                    BinaryOperator.findOperator(sym.UNION));
                        }
                    }
                    try {
                        unioned = simple.simplifyTerm(unioned);
                        Computation c = env.termValue((TermCompiler) unioned
                                .createPeer(solver
                                            .getPeerTable()));

                        dForbidden = (SetValue) c.getValue();
                        dForbidden.setDescr("BndGen-dom " + v.getName());
                    } catch (BadPeerClass bpc) {
                        dForbidden = null;
                    }
                } else {
                    dForbidden = null;
                }
                tl = bgi.getRForbidden();
                if (tl != null) {
                    unioned = null;
                    first = true;
                    TermEnumeration et = tl.elements();

                    while (et.hasMoreElements()) {
                        Term t = et.nextTerm();
                        Formula covered = (Formula) tl.tag(t);

                        if (covered != null) {
                            facts.markTested(covered);
                        }
                        depends[index].unionInPlace(env.varSet(t));
                        if (solver.debugExpected || solver.debugProbability) {
                            // Same count with the range shrunk instead: range 3, estimate 1 and
                            // domain 2 give 2^((3 - 1) * 2) = 16 over the type count.
                            double r = Math.pow(2.0, (rt.range().numValues(scope)
                                                      - t.estCard(scope))
                                                * rt.domain().numValues(scope));

                            r /= (double) ty.numValues(scope);
                            if (solver.debugProbability) {
                                LadyBug.logMessage("Excluding dom term "
                                                   + t.toString()
                                                   + " reduces "
                                                   + v.toString() + " by "
                                                   + r);
                            }
                            if (solver.debugExpected) {
                                boundedLevel[index] *= r;
                            }
                        }
                        if (first) {
                            first = false;
                            unioned = t;
                        } else {
                            unioned = new AssocTerm(unioned, t,
                                                    BinaryOperator.findOperator(sym.UNION));
                        }
                    }
                    try {
                        unioned = simple.simplifyTerm(unioned);
                        Computation c = env.termValue((TermCompiler) unioned
                                .createPeer(solver
                                            .getPeerTable()));

                        rForbidden = (SetValue) c.getValue();
                        rForbidden.setDescr("BndGen-ran " + v.getName());
                    } catch (BadPeerClass bpc) {
                        rForbidden = null;
                    }
                } else {
                    rForbidden = null;
                }
                // Both forbidden sets may be null, and the relation wrapper receives them as they
                // stand.
                return new RelBndGenerator((RelationValue) val, v, ty, scope,
                                           (RelationGenerator) gen, dForbidden,
                                           rForbidden);
            }
        }
        // Reached only for a type that is neither scalar, set nor relation, which keeps the base
        // generator.
        return gen;
    }

    // create a new coloring with the newly colored variable v
    private Coloring createColoring(Variable v, Scope scope, Coloring prev,
                                    ExecEnv env) {
        // The computed type is used when present so the coloring covers the same universes the
        // generator enumerates.
        Type t = v.getType();

        if (_solver.useComputedTypes) {
            Hashtable types = env.getComputedTypes();
            if (types.containsKey(v)) {
                t = (Type) types.get(v);
            }
        }
        // Relations color both the domain and the range universe; with a previous coloring they
        // extend it, otherwise the policy starts a new one.
        if (t.isRelation()) {
            RelationType rt = (RelationType) t;
            SetValue domain = rt.domain().universe(scope);
            SetValue range = rt.range().universe(scope);

            if (prev != null) {
                return prev.extend(domain, range);
            }
            return _policy.createColoring(domain, range);
        } else if (t.isSet()) {
            if (prev != null) {
                return prev.extend(((SetType) t).elemType().universe(scope));
            }
            return _policy.createColoring(
                    ((SetType) t).elemType().universe(scope));
        } else {
            // Any type that is neither relation nor set is cast to ScalarType and its own universe
            // is colored.
            if (prev != null) {
                return prev.extend(((ScalarType) t).universe(scope));
            }
            return _policy.createColoring(((ScalarType) t).universe(scope));
        }
    }

    // returns true if formula is tested now
    // (ie some derivation of it consists only of formulas that are tested by then)
    private boolean checkTested(Formula f, FactSet facts, ExecEnv env, int vi,
                                FormulaList checked) {
        // A mark, made by generator choice or by checkVarType, settles the question at once.
        if (facts.isMarkedTested(f)) {
            return true;
        }

        // avoid cycles
        if (checked.containsEquiv(f)) {
            return false;
        }

        // Each entry is a FormulaList of formulas that together imply f; null means f has no
        // derivation.
        Vector impl = facts.derivations(f);

        if (impl == null) {
            return false;
        }

        // f stays on the path only while its derivations are explored and is removed on both
        // return paths, so other branches may still visit it.
        checked.addFormula(f);
        Enumeration e = impl.elements();

        while (e.hasMoreElements()) {
            FormulaList fl = (FormulaList) e.nextElement();
            FormulaEnumeration ef = fl.elements();
            boolean allTested = true;

            while (ef.hasMoreElements()) {
                Formula im = ef.nextFormula();

                // formulas evaluated no later than f count as tested
                if (env.varIndex(im) <= vi) {
                    continue;
                }
                // Otherwise the formula is itself tested only if marked or derivable in the same
                // way, judged against the same vi.
                if (!checkTested(im, facts, env, vi, checked)) {

                    // this derivation not yet tested
                    allTested = false;
                    break;
                }
            }
            // One fully tested derivation is enough for f.
            if (allTested) {

                // this derivation has now been tested
                checked.removeFormula(f);
                return true;
            }
        }

        checked.removeFormula(f);
        return false;
    }

    /**
     * Progress as a fraction clamped to 1.0: 7 of 14 units gives 0.5, and any overrun gives 1.0.
     */
    public double pctCompleted() {
        if (factsProcessed >= numFacts) {
            return 1.0;
        } else if (numFacts == 0) {
            return 0.0;
        }
        return (double) factsProcessed / (double) numFacts;
    }

    // check enumerated var's agree with generator return type
    private void checkEnums(FactSet facts, EnumVars enums,
                            Generator[] generators) {
        // Each enumerated variable is compared with the type its generator produces, found by
        // enumeration position.
        VarEnumeration e = enums.elements();

        while (e.hasMoreElements()) {
            Variable v = e.nextVar();

            checkVarType(facts, v, generators[enums.findPosition(v)]
                         .typeGenerated());
        }
    }

    // check derived var's agree with derived equivalence
    private void checkDerived(FactSet facts, DerivedVars derived, Scope scope) {
        // Without derived variables there is nothing to compare or add.
        if (derived == null) {
            return;
        }

        VarEnumeration e = derived.derivedVars();

        while (e.hasMoreElements()) {
            Variable v = e.nextVar();
            Term equiv = derived.findEquiv(v);

            // A derived variable is compared with the type of its equivalence term, since that
            // term computes its value.
            checkVarType(facts, v, equiv.getType());
            // A derived integer is computed, not generated within its range, so the finite bounds
            // of its range become facts to test. The equivalence's type cannot stand in for them:
            // n + 1 has the type of n. Example: m : 2..4 derived from n + 1 gets 2 <= m and m <= 4.
            if (v.getType().isIntType()) {
                // The constants below are typed vt and hold 0 and hi - lo; for a 2..4 range these
                // are 0 and 2.
                ScalarType vt = (ScalarType) v.getType();
                int lo = vt.minValue(scope);
                int hi = vt.maxValue(scope);

                // Integer.MIN_VALUE stands for no lower bound, so no lower fact is added.
                if (lo != Integer.MIN_VALUE) {
                    facts.addBaseFact(new Comparison(new ScalarConstTerm(0, vt, SourceLoc.noLoc),
                                                     new VarTerm(v), BinaryOperator.findOperator(sym.LE)));
                }
                // Integer.MAX_VALUE stands for no upper bound, so no upper fact is added.
                if (hi != Integer.MAX_VALUE) {
                    facts.addBaseFact(new Comparison(new VarTerm(v),
                                                     new ScalarConstTerm(hi - lo, vt, SourceLoc.noLoc),
                                                     BinaryOperator.findOperator(sym.LE)));
                }
            }
        }
    }

    // check if variable type agrees with enumeration type, and if so - add
    // property facts appropriately
    private void checkVarType(FactSet facts, Variable v, Type t) {
        // Each property predicate on v is marked tested only when both the declared type and the
        // produced type have it; a partial function generated as total leaves the total fact to be
        // compiled.
        if (t.isRelation()) {
            RelationType rt = (RelationType) t;
            // The cast requires v's declared type to be a relation whenever the produced type is
            // one.
            RelationType vrt = (RelationType) v.getType();

            if (vrt.isFunction() && rt.isFunction()) {
                Formula f =
                        new Predicate(UnaryOperator.funcOp(),
                                      new VarTerm(v), SourceLoc.noLoc);

                facts.markTested(f);
            }
            if (vrt.isInjection() && rt.isInjection()) {
                Formula f =
                        new Predicate(UnaryOperator.injOp(),
                                      new VarTerm(v), SourceLoc
                        .noLoc);
                facts.markTested(f);
            }
            if (vrt.isTotal() && rt.isTotal()) {
                Formula f = new Predicate(UnaryOperator.totalOp(),
                                          new VarTerm(v), SourceLoc.noLoc);
                facts.markTested(f);
            }
            if (vrt.isOnto() && rt.isOnto()) {
                Formula f = new Predicate(UnaryOperator.sujOp(),
                                          new VarTerm(v), SourceLoc.noLoc);
                facts.markTested(f);
            }
        } else if (t.isSet()) {
            SetType st = (SetType) t;
            SetType vst = (SetType) v.getType();

            // Only a maximum cardinality of exactly 1 on both types marks the one predicate; any
            // other limit stays to be tested.
            if (vst.hasMaxCard() && vst.maxCard() == 1
                && st.hasMaxCard() && st.maxCard() == 1) {
                Formula f = new Predicate(UnaryOperator.oneOp(),
                                          new VarTerm(v), SourceLoc.noLoc);
                facts.markTested(f);
            }
        }
    }

    // create or initialize the set of opportunities for this set of variable
    // decls
    private RuleSuite getBoundedOpps(VariableList bounded) {
        // Built once, on the first call; each rule pairs a formula pattern to match among the
        // facts with a term pattern for the resulting bound, such as GV0 in S1 paired with SUn \
        // S1.
        if (_opps == null) {
            _opps = new RuleSuite("Bounded Gen Opps", false,
                                  _solver.getFormulaSolver().getParent()
                                  .getSimplifier());
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("S1 <= SV0"),
                    TermPattern.parsePattern("S1"), bounded, 0, true, true,
                    true));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("R1 <= RV0"),
                    TermPattern.parsePattern("R1"), bounded, 0, true, true,
                    true));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("SV0 <= S1"),
                    TermPattern.parsePattern("SUn \\ S1"), bounded, 0, false,
                    true,
                    true));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("(dom RV0) <= S1"),
                    TermPattern.parsePattern("SUn \\ S1"), bounded, 0, false,
                    true, false));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("(ran RV0) <= S1"),
                    TermPattern.parsePattern("SUn \\ S1"), bounded, 0, false,
                    false, false));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("not GV0 = G1"),
                    TermPattern.parsePattern("{ G1 }"), bounded, 0, false, true,
                    true));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("not GV0 in S1"),
                    TermPattern.parsePattern("S1"), bounded, 0, false, true,
                    true));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("GV0 in S1"),
                    TermPattern.parsePattern("SUn \\ S1"), bounded, 0, false,
                    true,
                    true));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("not G1 in SV0"),
                    TermPattern.parsePattern("{ G1 }"), bounded, 0, false, true,
                    true));
            _opps.addRule(new SimpleBGenRule(FormulaPattern
                    .parsePattern("G1 in SV0"),
                    TermPattern.parsePattern("{ G1 }"), bounded, 0, true, true,
                    true));
            return _opps;
        } else {
            // On later calls only the bounded list changes; every rule in the suite must be a
            // BoundedGenRule for this cast.
            RuleEnumeration e = _opps.rules();

            while (e.hasMoreElements()) {
                BoundedGenRule bgr = (BoundedGenRule) e.nextRule();

                bgr.setBounds(bounded);
            }
            return _opps;
        }
    }

    // clean up bounded generation requests by eliminating stuff requiring or forbidding *other* bounded variables
    private void resolveBounds(VariableList bounds, EnumVars enums,
                               FactSet facts, ExecEnv env) {
        // Removals are collected and applied after the loop so bounds is not changed while it is
        // being enumerated.
        VarEnumeration e = bounds.elements();
        VariableList removes = new VariableList(); // get rid of these afterwards

        while (e.hasMoreElements()) {
            Variable v = e.nextVar();
            Type ty = v.getType();

            // if not enumerated, we have nothing to do
            if (!enums.isEnumerated(v)) {
                removes.addVar(v);
                continue;
            }

            // get the values and throw out those that depend on us
            BoundedGenInfo bgi = (BoundedGenInfo) bounds.tag(v);
            TermList dreq = bgi.getDRequired();
            TermList dforb = bgi.getDForbidden();
            TermList rreq = bgi.getRRequired();
            TermList rforb = bgi.getRForbidden();

            // we can't satisfy function requirements if we are not a function
            if ((dreq != null || rreq != null) && ty.isRelation()) {
                RelationType rtype = (RelationType) ty;

                if (!rtype.isFunction()) {

                    // we keep the constraints if we are just excluding terms
                    if (rforb == null && dforb == null) {
                        removes.addVar(v);
                        continue;
                    }

                    // but we definitely loose our requirements because we can't be a function
                    dreq = null;
                    rreq = null;
                    bgi.clearRequired();
                }
            }
            // Terms may only use variables generated before v; a term mentioning v itself or a
            // later variable cannot be evaluated when v is generated.
            int varIndex = env.varIndex(v);

            if (dreq != null) {
                TermEnumeration et = dreq.elements();

                while (et.hasMoreElements()) {
                    Term t = et.nextTerm();
                    VariableList vl = t.vars();
                    VarEnumeration ev = vl.elements();

                    while (ev.hasMoreElements()) {
                        Variable bv = ev.nextVar();

                        // Example: v at position 2, a term using a variable at position 3 is
                        // removed, one using only position 1 is kept.
                        if (env.varIndex(bv) >= varIndex) {

                            // this term is no good
                            bgi.removeDRequired(t);
                            // One late variable is enough to reject the term, so the rest of its
                            // variables are not checked.
                            break;
                        }
                    }
                }
            }
            if (rreq != null) {
                TermEnumeration et = rreq.elements();

                while (et.hasMoreElements()) {
                    Term t = et.nextTerm();
                    VariableList vl = t.vars();
                    VarEnumeration ev = vl.elements();

                    while (ev.hasMoreElements()) {
                        Variable bv = ev.nextVar();

                        if (env.varIndex(bv) >= varIndex) {

                            // this term is no good
                            bgi.removeRRequired(t);
                            break;
                        }
                    }
                }
            }
            if (dforb != null) {
                TermEnumeration et = dforb.elements();

                while (et.hasMoreElements()) {
                    Term t = et.nextTerm();
                    VariableList vl = t.vars();
                    VarEnumeration ev = vl.elements();

                    while (ev.hasMoreElements()) {
                        Variable bv = ev.nextVar();

                        if (env.varIndex(bv) >= varIndex) {

                            // this term is no good
                            bgi.removeDForbidden(t);
                            break;
                        }
                    }
                }
            }
            if (rforb != null) {
                TermEnumeration et = rforb.elements();

                while (et.hasMoreElements()) {
                    Term t = et.nextTerm();
                    VariableList vl = t.vars();
                    VarEnumeration ev = vl.elements();

                    while (ev.hasMoreElements()) {
                        Variable bv = ev.nextVar();

                        if (env.varIndex(bv) >= varIndex) {

                            // this term is no good
                            bgi.removeRForbidden(t);
                            break;
                        }
                    }
                }
            }

            // A variable whose four term lists have all been emptied no longer needs a bounded
            // generator.
            if (bgi.isEmpty()) {
                removes.addVar(v);
            }
        }

        // drop the variables that are no longer bounded
        e = removes.elements();
        while (e.hasMoreElements()) {
            bounds.removeVar(e.nextVar());
        }
    }

    // compute necessary orderings for shortcircuiting
    private OrderConstraintList shortCircOrderings(ExecEnv env,
                                                   FactSet facts, Scope scope) {
        // Derived variables are removed from each fact's variables, since they are computed rather
        // than enumerated.
        OrderConstraintList ocl = new OrderConstraintList();
        DerivedVars derived = env.getDerivedVars();
        FormulaEnumeration fe = facts.facts();

        // The label lets a qualifying derivation skip straight to the next fact from inside the
        // nested loops.
        nextFormula:
        while (fe.hasMoreElements()) {
            Formula f = fe.nextFormula();
            VariableList vars = f.vars(null);

            if (derived != null) {
                vars = derived.extractVars(vars);
            }

            // skip formulas with a derivation that uses as many variables
            Vector impls = facts.derivations(f);

            if (impls != null) {
                Enumeration e = impls.elements();

                while (e.hasMoreElements()) {
                    FormulaList fl = (FormulaList) e.nextElement();
                    VariableList implVars = new VariableList();
                    FormulaEnumeration fle = fl.elements();

                    while (fle.hasMoreElements()) {
                        Formula fimpl = fle.nextFormula();

                        implVars.union(fimpl.vars(null));
                    }

                    if (derived != null) {
                        implVars = derived.extractVars(implVars);
                    }
                    // Only the number of variables is compared, not which variables they are.
                    if (implVars.size() == vars.size()) {
                        continue nextFormula;
                    }
                }
            }

            // each variable should come after the others, weighted by the
            // chance that the formula fails
            double weight = 1.0 - f.probability(scope);
            VarEnumeration ve = vars.elements();

            while (ve.hasMoreElements()) {
                Variable v = ve.nextVar();
                // Each variable gets one constraint against all the others, so a fact over a, b
                // and c adds three constraints.
                VariableList vl2 = vars.copy();

                vl2.removeVar(v);
                ocl.addConstraint(new OrderConstraint(v, vl2, weight, false));
            }
        }

        if (_solver.debugOrder) {
            LadyBug.logMessage("ShCirc constraints" + Tree.linesep()
                    + ocl.toString());
        }
        return ocl;
    }

    // compute necessary orderings for bounded generation
    private OrderConstraintList boundedGenOrderings(VariableList bounded,
                                                    ExecEnv env,
                                                    FactSet facts, Scope scope) {
        // Each bounding term that does not use v itself asks for v after the term's variables,
        // weighted by a rough estimate of how much the term narrows v.
        OrderConstraintList ocl = new OrderConstraintList();
        DerivedVars derived = env.getDerivedVars();
        VarEnumeration ve = bounded.elements();

        while (ve.hasMoreElements()) {
            BoundedGenInfo bgi = (BoundedGenInfo) bounded.tag(ve.nextVar());
            Variable v = bgi.getVariable();
            TermList tl = bgi.getDForbidden();

            if (tl != null) {
                TermEnumeration te = tl.elements();

                while (te.hasMoreElements()) {
                    Term t = te.nextTerm();
                    VariableList tvars = t.vars();

                    if (derived != null) {
                        tvars = derived.extractVars(tvars);
                    }
                    if (!tvars.contains(v)) {
                        double weight;

                        // Scalars use a fixed weight of 0.5.
                        if (v.getType().isScalarType()) {
                            weight = 0.5;
                        } else // this doesn't need to be very precise - it is just used for ordering of exclusions
                        if (v.getType().isSet()) {
                            weight = 1.0;
                            // The loop runs n/2 + 1 times for n element values: 6 values run i = 3
                            // down to 0, four halvings, giving 1/16.
                            for (int i = (int) ((SetType) v.getType())
                                    .elemType().numValues(scope) / 2; i >= 0;
                                 i--) {
                                weight *= 0.5;
                            }
                        } else {

                            // relation
                            RelationType rt = (RelationType) v.getType();

                            if (rt.isFunction()) {
                                weight = 1.0;
                                // A partial function also maps to nothing, so bound counts one
                                // extra value: range 3 partial gives 4, and domain 4 divides three
                                // times to 1/64.
                                int bound = (int) rt.range().numValues(scope);

                                if (!rt.isTotal()) {
                                    bound++;
                                }
                                for (int i =
                                             (int) rt.domain().numValues(scope) / 2;
                                     i >= 0; i--) {
                                    weight /= (double) bound;
                                }
                            } else {

                                // relation
                                weight = 1.0;

                                // Subsets of the range, less the empty one when total: range 2
                                // gives 4, or 3 if total.
                                int bound = 1 << (int) rt.range().numValues(
                                        scope);

                                if (rt.isTotal()) {
                                    bound--;
                                }
                                for (int i =
                                             (int) rt.domain().numValues(scope) / 2;
                                     i >= 0; i--) {
                                    weight /= (double) bound;
                                }
                            }
                        }
                        ocl.addConstraint(new OrderConstraint(v, tvars, weight,
                                true));
                    }
                }
            }
            tl = bgi.getRForbidden();
            if (tl != null) {
                TermEnumeration te = tl.elements();

                while (te.hasMoreElements()) {
                    Term t = te.nextTerm();
                    VariableList tvars = t.vars();

                    if (derived != null) {
                        tvars = derived.extractVars(tvars);
                    }
                    if (!tvars.contains(v)) {
                        if (v.getType().isRelation()) {

                            // its's a relation
                            RelationType rt = (RelationType) v.getType();
                            double weight;

                            if (rt.isFunction()) {
                                weight = 1.0;
                                int bound = (int) rt.range().numValues(scope);

                                if (!rt.isTotal()) {
                                    bound++;
                                }
                                for (int i =
                                             (int) rt.domain().numValues(scope) / 2;
                                     i >= 0; i--) {
                                    weight /= (double) bound;
                                }
                            } else {

                                // relation
                                weight = 1.0;

                                int bound = 1 << (int) rt.range().numValues(
                                        scope);

                                if (rt.isTotal()) {
                                    bound--;
                                }
                                for (int i =
                                             (int) rt.domain().numValues(scope) / 2;
                                     i >= 0; i--) {
                                    weight /= (double) bound;
                                }
                            }
                            ocl.addConstraint(new OrderConstraint(v, tvars,
                                    weight,
                                    true));
                        } else {
                            // A non-relation ends the scan of the forbidden range list for this
                            // variable.
                            break;
                        }
                    }
                }
            }
            tl = bgi.getDRequired();
            if (tl != null) {
                TermEnumeration te = tl.elements();

                while (te.hasMoreElements()) {
                    Term t = te.nextTerm();
                    VariableList tvars = t.vars();

                    if (derived != null) {
                        tvars = derived.extractVars(tvars);
                    }
                    if (!tvars.contains(v)) {
                        double weight;

                        // Required terms weigh sets and relations as in the forbidden case; scalar
                        // required terms add no constraint.
                        if (v.getType().isSet()) {
                            weight = 1.0;
                            for (int i = (int) ((SetType) v.getType())
                                    .elemType().numValues(scope) / 2; i >= 0;
                                 i--) {
                                weight *= 0.5;
                            }
                        } else if (v.getType().isRelation()) {
                            RelationType rt = (RelationType) v.getType();

                            if (rt.isFunction()) {
                                weight = 1.0;
                                int bound = (int) rt.range().numValues(scope);

                                if (!rt.isTotal()) {
                                    bound++;
                                }
                                for (int i =
                                             (int) rt.domain().numValues(scope) / 2;
                                     i >= 0; i--) {
                                    weight /= (double) bound;
                                }
                            } else {

                                // relation
                                weight = 1.0;

                                int bound = 1 << (int) rt.range().numValues(
                                        scope);

                                if (rt.isTotal()) {
                                    bound--;
                                }
                                for (int i =
                                             (int) rt.domain().numValues(scope) / 2;
                                     i >= 0; i--) {
                                    weight /= (double) bound;
                                }
                            }
                        } else {
                            // A scalar ends the scan of the required list, so its constraint below
                            // is never added.
                            break;
                        }
                        ocl.addConstraint(new OrderConstraint(v, tvars, weight,
                                true));
                    }
                }
            }
        }

        if (_solver.debugOrder) {
            LadyBug.logMessage("BGen constraints" + Tree.linesep()
                    + ocl.toString());
        }
        return ocl;
    }

    // if TypeCompiler has not run, we can do it
    // we are computing minimal equivalence of IS_OF relation over types
    private void computeTypes(ExecEnv env, Formula f, VariableList vars) {
        // An existing map means computed types were already set up, and it is used as it stands.
        Hashtable ct = env.getComputedTypes();

        // if not null, the TypeCompiler has run, so what we have is just fine
        if (ct != null) {
            return;
        }
        // Groups delegate types; the formula joins groups whose types must agree.
        Partitioning p = new Partitioning();

        ct = new Hashtable();
        env.setComputedTypes(ct);

        // set up params for types
        VarEnumeration ve = vars.elements();
        // Counts the delegates created and sizes firstTypes below, one slot per delegate.
        int index = 0;

        while (ve.hasMoreElements()) {
            Variable v = ve.nextVar();
            Type t = v.getType();

            if (t.isGivenType()) {
                // Each occurrence of a given type gets its own numbered delegate so uses of the
                // same given type can later be split or joined.
                DelegateType dt1 = new DelegateType((GivenType) t, index++);
                p.addElement(dt1);
                t = dt1;
            } else if (t.isSet()) {
                SetType st = (SetType) t;

                if (!st.elemType().isGivenType()) {
                    // Variables with no given type in their element, domain or range get no entry
                    // and keep their declared type.
                    continue;
                }

                DelegateType dt1 = new DelegateType((GivenType) st.elemType(),
                                                    index++);

                t = new SetType(dt1);
            } else if (t.isChain()) {
                ChainType cht = (ChainType) t;

                if (!cht.domain().isGivenType()) {
                    continue;
                }

                DelegateType dt1 = new DelegateType((GivenType) cht.domain(),
                                                    index++);

                p.addElement(dt1);
                // A chain is rebuilt over its delegate domain and keeps its totality.
                t = new ChainType(dt1, cht.isTotal());
            } else if (t.isRelation()) {
                RelationType rt = (RelationType) t;

                if (!rt.domain().isGivenType()) {
                    if (!rt.range().isGivenType()) {
                        continue;
                    } else {
                        DelegateType dt1 = new DelegateType(
                                (GivenType) rt.range(),
                                index++);

                        p.addElement(dt1);
                        // Only the side that is a given type is replaced by a delegate; the other
                        // side and all relation flags are carried over.
                        t = new RelationType(rt.domain(), dt1,
                                             rt.isFunction(),
                                             rt.isInjection(),
                                             rt.isTotal(),
                                             rt.isOnto(),
                                             rt.isPartition());
                    }
                } else {
                    if (!rt.range().isGivenType()) {
                        DelegateType dt1 = new DelegateType(
                                (GivenType) rt.domain(),
                                index++);

                        p.addElement(dt1);
                        t = new RelationType(dt1, rt.range(),
                                             rt.isFunction(),
                                             rt.isInjection(),
                                             rt.isTotal(),
                                             rt.isOnto(),
                                             rt.isPartition());
                    } else {
                        DelegateType dt1 = new DelegateType(
                                (GivenType) rt.domain(),
                                index++);

                        p.addElement(dt1);
                        DelegateType dt2 = new DelegateType(
                                (GivenType) rt.range(),
                                index++);

                        p.addElement(dt2);
                        t = new RelationType(dt1, dt2,
                                             rt.isFunction(),
                                             rt.isInjection(),
                                             rt.isTotal(),
                                             rt.isOnto(),
                                             rt.isPartition());
                    }
                }
            } else {
                continue;
            }
            ct.put(v, t);
        }

        // Hands the map and partitioning to the formula, which merges delegates according to how
        // its terms combine the variables.
        f.mergeTypes(ct, p);

        // replace with the representative delegate
        // rather than all constructors to match up their description with "same" delegate
        DelegateType firstTypes[] = new DelegateType[index];
        int numFound = 0;

        ve = vars.elements();
        while (ve.hasMoreElements()) {
            Variable v = ve.nextVar();
            Type t = (Type) ct.get(v);

            // A variable whose type holds no given type has no entry in ct.
            if (t == null) {
                // The loop below casts element, domain and range to DelegateType, which holds only
                // for variables placed in ct above.
                continue;
            }
            if (t.isGivenType()) {
                DelegateType dt1 = (DelegateType) t;
                int i;

                // Example: x and y both of given type A whose delegates were joined; x's delegate
                // is recorded first and y's entry is replaced by it.
                for (i = 0; i < numFound; i++) {
                    if (p.same(dt1, firstTypes[i])) {
                        ct.put(v, firstTypes[i]);
                        break;
                    }
                }
                // No earlier group matched, so this delegate becomes its group's representative.
                if (i == numFound) {
                    firstTypes[i] = dt1;
                    numFound++;
                }
            } else if (t.isSet()) {
                SetType st = (SetType) t;
                DelegateType dt1 = (DelegateType) st.elemType();
                int i = 0;

                while (i < numFound) {
                    if (!p.same(dt1, firstTypes[i])) {
                        i++;
                        continue;
                    } else {
                        try {
                            // The set type object in ct is changed in place; a TypeConflict leaves
                            // the element type unchanged.
                            st.setElemType(firstTypes[i]);
                        } catch (TypeConflict tc) {
                        }
                        break;
                    }
                }
                if (i == numFound) {
                    firstTypes[i] = dt1;
                    numFound++;
                }
            } else if (t.isChain()) {
                ChainType cht = (ChainType) t;
                DelegateType dt1 = (DelegateType) cht.domain();
                int i;

                for (i = 0; i < numFound; i++) {
                    if (p.same(dt1, firstTypes[i])) {
                        // A chain is replaced by a new chain over the representative, keeping its
                        // totality.
                        ct.put(v, new ChainType(firstTypes[i], cht.isTotal()));
                        break;
                    }
                }
                if (i == numFound) {
                    firstTypes[i] = dt1;
                    numFound++;
                }
            } else if (t.isRelation()) {
                RelationType rt = (RelationType) t;

                // Only the given-type side of a relation holds a delegate, so only that side is
                // looked up and set.
                if (!rt.domain().isGivenType()) {
                    DelegateType dt1 = (DelegateType) rt.range();
                    int i = 0;

                    while (i < numFound) {
                        if (!p.same(dt1, firstTypes[i])) {
                            i++;
                            continue;
                        } else {
                            try {
                                rt.setRange(firstTypes[i]);
                            } catch (TypeConflict tc) {
                            }
                            break;
                        }
                    }
                    if (i == numFound) {
                        firstTypes[i] = dt1;
                        numFound++;
                    }
                } else if (!rt.range().isGivenType()) {
                    DelegateType dt1 = (DelegateType) rt.domain();
                    int i = 0;

                    while (i < numFound) {
                        if (!p.same(dt1, firstTypes[i])) {
                            i++;
                            continue;
                        } else {
                            try {
                                rt.setDomain(firstTypes[i]);
                            } catch (TypeConflict tc) {
                            }
                            break;
                        }
                    }
                    if (i == numFound) {
                        firstTypes[i] = dt1;
                        numFound++;
                    }
                } else {
                    // When both sides are delegates, domain and range are each matched and may
                    // join the same or different groups.
                    DelegateType dt1 = (DelegateType) rt.domain();
                    int i = 0;

                    while (i < numFound) {
                        if (!p.same(dt1, firstTypes[i])) {
                            i++;
                            continue;
                        } else {
                            try {
                                rt.setDomain(firstTypes[i]);
                            } catch (TypeConflict tc) {
                            }
                            break;
                        }
                    }
                    if (i == numFound) {
                        firstTypes[i] = dt1;
                        numFound++;
                    }
                    dt1 = (DelegateType) rt.range();
                    i = 0;
                    while (i < numFound) {
                        if (!p.same(dt1, firstTypes[i])) {
                            i++;
                            continue;
                        } else {
                            try {
                                rt.setRange(firstTypes[i]);
                            } catch (TypeConflict tc) {
                            }
                            break;
                        }
                    }
                    if (i == numFound) {
                        firstTypes[i] = dt1;
                        numFound++;
                    }
                }
            }
        }
    }
}
