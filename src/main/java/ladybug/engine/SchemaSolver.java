/*
 * Drives the checking of one schema or claim by splitting its formula into one FormulaSolver per
 * clause and running those solvers one after another. The formula comes from the schema, is
 * negated for a claim, and is normalized when that option is on; a normalized formula that is not
 * simple yields one child per clause, and an empty one yields none. startSolver runs the first
 * child, and finishedSolver and skipClause move on to the next child until the children run out or
 * enough models are found, while foundSolution counts and displays each model reported. Option
 * setters keep a local value and forward it to every child, and rebuilding the children hands
 * options on from the old ones. A timer, when a limit is set, halts the running child through
 * actionPerformed, and the closure and simplifier rule sets are built once and shared through
 * static fields.
 */
package ladybug.engine;

import norvorio.util.Timer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import ladybug.parse.Clause;
import ladybug.parse.Formula;
import ladybug.parse.GivenType;
import ladybug.parse.NormalizedFormula;
import ladybug.parse.Schema;
import ladybug.parse.Tree;
import ladybug.util.Console;
import ladybug.util.Formatter;
import ladybug.util.ProgressorObserver;

/**
 * Checks a Schema or Claim by coordinating the solver for one or
 * more formulas representing the constraints of the Schema.
 */

public class SchemaSolver implements ActionListener {

  /**
   * Display name of the one solver method listed in _solverClassPossibles; it is paired by index
   * with the class name below, which solverClasses loads by reflection.
   */
  public final static String selEnumSolverClass = "Selective Enum";
  private final static String selEnumSolverClassName =
		  "ladybug.selenum.SelEnumSolver";

  /**
   * Names of the variable orderings; they form the orderClasses list returned while no solver
   * exists, and the constructor selects sizeOrderClass.
   */
  public final static String noOrderClass = "No Ordering";
  public final static String sizeOrderClass = "Largest First";
  public final static String smallOrderClass = "Smallest First";

  /**
   * Names of the engine-level toggles that setToggleOption and getToggleOption handle here; any
   * other toggle name is passed to the child solvers.
   */
  public final static String DerivedVarToggle = "Derived Vars";
  public final static String NormalizeToggle = "Normalize";
  public final static String ClosureToggle = "Conseq Closure";
  public final static String MultiClosureToggle = "Multiple Rule Closure";
  public final static String OptimDerivedToggle = "Optimize Derived";

/**
 * Prepare checking of a given schema.
 * @param sch The schema that is to be checked.
 * @param scope The range of values and types to be used for checking.
 * @param console The console where messages are to be displayed.
 */

  public SchemaSolver(Schema sch, Scope scope, Console console) {
    // Every field is set before createChildren runs at the end, because building the children
    // reads the schema, the normalize flag and the debug settings.
    _schema = sch;
    _scope = scope;
    _console = console;
    _statusConsole = console;
    _solver = null;
    _progressBar = null;
    _solverClass = selEnumSolverClass;
    _orderClass = sizeOrderClass;
    _debugFacts = false;
    _debugConsClose = false;
    _formula = null;
    _normalized = null;
    solutions = null;

    // Defaults: derived variables, normalization, consequence closure and derived-variable
    // optimization are on, and multiple-rule closure is off.
    _useDerived = true;
    _normalize = true;
    _consClosure = true;
    _multiClosure = false;
    _optimDerived = true;

    // Both limits are signed: a positive value is a limit, and a negative value means unlimited
    // while keeping its size. With both at 1, the first model found is stored, displayed and ends
    // the search.
    max_solutions = 1;
    max_solutions_displayed = 1;
    // A negative timeout means no limit, with 30000 ms kept in reserve; setUnlimitedTimeout(false)
    // turns it into 30000 and starts the timer.
    _timeOut = -30000; // 30 seconds - initially unlimited timeout

    displayer = null;
    children = null;
    currentChild = null;
    currentChildNum = 0;
    timeStarted = null;
    _timer = null;
    // Building the clause solvers here means children is never null after construction, though it
    // is empty when the normalized formula has no clauses.
    createChildren();
  }

  public void setProgressorObserver(ProgressorObserver pbar) {
    // The observer is stored as well as forwarded, so that children built later by createChildren
    // receive it through handOn.
    _progressBar = pbar;
    for (int i=0; i< children.length; i++)
      children[i].setProgressorObserver(pbar);
  }

  public void setConsole(Console console) {
    // Only status lines go to this console; messages and found models still go to the console
    // given at construction.
    _statusConsole = console;
  }

/**
 * Access the given Schema for this checking.  The Schema will contain
 * the types used in the analysis.
 */

  public Schema getSchema() {
    return _schema;
  }

/**
 * String representation of the main Schema.
 */

  public String getSchemaText() {
    return getSchema().toString();
  }

/**
 * Access the Scope (range of values and types).
 */

  public Scope getScope() {
    return _scope;
  }

  public synchronized void scopeChanged(GivenType gt) {
    // A type change matters only if the schema uses that type; otherwise the children and the
    // cached totals stay as they are.
    if (!getSchema().usesType(gt)) return;
    for (int i=0; i< children.length; i++)
      children[i].scopeChanged(gt);
    // Zero marks the totals as not computed, so totalCases and totalValues sum the children again
    // under the new scope.
    _totalCases = 0;
    _totalValues = 0;
  }

  public synchronized AssignmentDisplay getAssignmentDisplay() {
    // Without a current child, as when the requirements are inconsistent, there is no display to
    // show models with.
    if (currentChild == null) return null;
    // The display is built once from whichever child is current at the first call, and that same
    // display is returned on every later call.
    if (displayer == null) {
      displayer = new AssignmentDisplay(currentChild);
    }
    return displayer;
  }

/**
 * Runs the given debugging or information command on the solver of
 * each clause.
 * @param args the debugging or information command.
 */

  public boolean dumpValue(String args) {
    // The first flag is true only for the first child, so the solver can tell the opening call
    // from the rest. The loop stops at the first child that rejects the command and then returns
    // false.
    boolean first = true;
    for (int i=0; i< children.length; i++) {
      if (!children[i].getSolver().dumpOptions().dumpValue(first, args)) {
        return false;
      }
      first = false;
    }
    return true;
  }

/**
 * List of debugging and information commands.
 */

  public String[] dumpCommands(boolean detailed) {
    // With no solver, as when inconsistent requirements leave no children, there are no commands;
    // otherwise the current solver's list stands for all children.
    if (_solver == null)
      return new String[0];
    if (detailed)
      return _solver.dumpOptions().allDumpCommands();
    else
      return _solver.dumpOptions().basicDumpCommands();
  }

  public boolean getDebug(String debugName) {
    // The flag is read from the current solver only; setDebug and toggleDebug are the methods that
    // keep the children in step.
    if (_solver == null)
      return false;
    return _solver.debugOptions().getDebug(debugName);
  }

  public boolean setDebug(String debugName, boolean value) {
    boolean result = true;
    // A global option is set once, through the current child's solver, and that call's result is
    // returned as it is.
    if (currentChild.getSolver().debugOptions().isGlobal(debugName)) {
       // global option - set once
       return currentChild.getSolver().debugOptions().setDebug(debugName, value);
    }
    // Non-global options are set on every child. The result is false if any child rejected the
    // name, but the remaining children are still set.
    for (int i=0; i< children.length; i++) {
      if (!children[i].getSolver().debugOptions().setDebug(debugName, value))
          result = false;
    }
    return result;
  }

  public boolean toggleDebug(String debugName) {
    boolean result = true;
    // For a non-global option each child flips its own current value, so children that differ
    // before the call still differ after it; the result is false if any child fails.
    if (!_solver.debugOptions().isGlobal(debugName)) {
      for (int i=0; i< children.length; i++) {
        if (!children[i].getSolver().debugOptions().setDebug(debugName,
              !children[i].getSolver().debugOptions().getDebug(debugName)))
            result = false;
      }
      return result;
    }
    // For a global option the current solver's value is read and its negation written once through
    // setDebug.
    if (!setDebug(debugName, !getDebug(debugName)))
      result = false;
    return result;
  }

  public String[] debugOptions() {
    // Empty when there is no solver, so any menu built from this list shows no debug entries.
    if (_solver == null)
        return new String[0];
    return _solver.debugOptions().debugOptions();
  }

/**
 * Basic and solver specific status information.
 * @see InfoDescr
 */

  public InfoDescr[] statusInfo() {

    // The three basic entries override their getters to call totalCases, elapsedTime and
    // numModelsFound, so they report the values current at the moment they are queried.
    InfoDescr[] basicDescrs = new InfoDescr[3];
    basicDescrs[0] = new DoubleScalarInfoDescr("Total Cases", "9,999,999,999") {
      protected double getValue() { return totalCases(); }
    };
    basicDescrs[1] = new ElapsedTimeInfoDescr("Time", "00:00:00.0") {
      protected long getMillis() { return elapsedTime(); }
    };
    // The label is the model name in plural, for example Counterexamples for a claim or Instances
    // for a plain schema.
    basicDescrs[2] = new LongScalarInfoDescr(getModelName() + "s",
        "99,999,999") {
      protected long getValue() { return numModelsFound(); }
    };
    // Without a solver only the basic entries are returned; otherwise the solver receives them and
    // returns the full set including its own entries.
    if (_solver == null)
      return basicDescrs;
    return _solver.statusInfo(basicDescrs);
  }
  
  public Formula getFormula() {
    // The formula is computed once and cached; setUseNormalize clears the cache so that the next
    // call rebuilds it.
    if (_formula != null)
      return _formula;
    _formula = _schema.formula();
    if (_normalize) {
      // When normalizing, the claim flag is passed to normalize and the explicit negation below is
      // not applied. The normalized form is kept in _normalized for createChildren and
      // dumpClauses.
      _normalized = _formula.normalize(_schema.isClaim());
      _formula = _normalized;
      return _normalized;      
    }
    // Without normalization a claim is negated here, so that any model the solver finds is a
    // counterexample to the claim.
    if (_schema.isClaim())
      _formula = _formula.negated();      
    return _formula;
  }

  public String dumpClauses() {
    // With normalization off there are no clauses, so the whole formula is shown with a note.
    // _formula is set by then, because the constructor calls createChildren, which calls
    // getFormula.
    if (!_normalize)
      return _formula.toString() + Tree.linesep() + "(Normalization is disabled)";
    // This call makes sure _normalized exists before it is printed.
    getFormula();
    return _normalized.toString();
  }

/**
 * The currently selected solver used for checking the schema.  Will be
 * <code>null</code> when there are no clauses to check.
 */

  public SolverController currentSolver() {
    return _solver;
  }

/**
 * The currently selected class of method used for checking the  Schema.
 */

  public String currentSolverClass() {
    return _solverClass;
  }

  public synchronized void setSolverClass(String sclass) {
    // The old solver is dropped, and createChildren then builds new children and takes the new
    // solver from the first of them.
    _solver = null;
    _solverClass = sclass;
    createChildren();
  }

/**
 * List of the names of the methods that can be selected for checking schemas.
 */

  public synchronized String[] solverClasses() {
    // The lists are resolved once and cached in static fields shared by all instances. Each listed
    // class name is loaded with Class.forName, and a class that cannot be loaded is counted as
    // missing and left out.
    if (_solverClassDescrs == null) {
      Class[] classes = new Class[_solverClassPossibles.length];
      int numMissing = 0;
      int i;
      for (i=0; i< _solverClassPossibles.length; i++) {
        try {
          classes[i] = Class.forName(_solverClassNames[i]);
        }
        catch (ClassNotFoundException e) {
          ++numMissing;
          classes[i] = null;
        }
      }
      // When every class loaded, the full description list and the loaded classes are used
      // directly.
      if (numMissing == 0) {
        _solverClassDescrs = _solverClassPossibles;
        _solverClasses = classes;
      }
      else {
        _solverClassDescrs =
            new  String[_solverClassPossibles.length - numMissing];
        _solverClasses =
            new  Class[_solverClassPossibles.length - numMissing];
        int j = 0;
        for (i=0; i< _solverClassPossibles.length; i++) {
          if (classes[i] != null) {
            _solverClasses[i] = classes[j];
            _solverClassDescrs[i] = _solverClassPossibles[j];
            ++j;
          }
        }
        // If no class could be loaded, the lists are empty and a message tells the user that no
        // method is available.
        if (_solverClassPossibles.length == numMissing) {
            LadyBug.consoleMessage(_console,
		"No solver methods available");
        }
      }
    }

    return _solverClassDescrs;
  }

  public String currentOrderClass() {
    return _orderClass;
  }

  public synchronized void setOrderClass(String oclass) {
    // Selecting the current ordering again does nothing; otherwise the new ordering goes to every
    // child that exists.
    if (oclass.equals(_orderClass))
      return;
    _orderClass = oclass;
    for (int i=0; i< children.length; i++) {
      if (children[i] != null)
	children[i].setOrderClass(oclass);
    }
  }

  public String[] getOrderClasses() {
    // The fixed list is used until a solver exists; after that the solver's own orderings are
    // offered.
    if (_solver == null)
      return orderClasses;
    return _solver.getVarOrderings();
  }

/**
 * Total number of combinations of values that need to be checked.<p>
 */

  public double totalCases() {
    // The result is a cached sum over all children, and zero means not yet computed. Example: two
    // clauses with 120 and 30 cases give 150, which later calls return from the cache. A true
    // total of zero is summed again on each call.
    if (_totalCases == 0.0) {
      for (int i=0; i< children.length; i++)
        _totalCases += children[i].totalCases();
    }
    return _totalCases;
  }

/**
 * Values for which each variable of each type needs to be checked.<p>
 */

  public double totalValues() {
    if (_totalValues == 0.0) {
      // Cached in the same way as totalCases, as the sum of each child's value.
      for (int i=0; i< children.length; i++)
        _totalValues += children[i].totalValues();
    }
    return _totalValues;
  }

  public Enumeration models() {
    // The vector holds only the models kept under the display limit, in the order found. It exists
    // only after startSolver has called resetSolutions.
    return solutions.elements();
  }

/**
 * The current date (day of month, time of day) when the checker began to
 * run.
 */

  public Date solverStarted() {
    return timeStarted;
  }

/**
 * Elapsed time (in milli seconds) since the checker began to run.<p>
 */

  public long elapsedTime() {
    // Only the children started so far are summed, and currentChildNum is their count. Example:
    // once the second of three clauses has started, the times of clauses one and two are added.
    long etime = 0;
    for (int i=0; i< currentChildNum; i++)
      etime += children[i].elapsedTime();
    return etime;
  }

  public double pctCompleted() {
    // The value is the progress of the running child alone, not of the whole schema.
    if (currentChild == null) return 0.0;
    return currentChild.pctCompleted();
  }

  public int numModelsFound() {
    return num_solutions;
  }

  public int numModelsWanted() {
    // The sign only marks the unlimited state, so the stored size is returned either way.
    return Math.abs(max_solutions);
  }

  public void setNumModelsWanted(int max) {
    // The sign of the value given here also sets the unlimited state.
    max_solutions = max;
  }

  public void setUnlimitedModelsWanted(boolean nolimit) {
    // The sign is flipped only when it does not already match the request, so the size is kept.
    // Example: 5 becomes -5 for unlimited and goes back to 5 when the limit is restored. A value
    // of 0 has no sign to flip.
    if (nolimit) {
      if (max_solutions < 0) return;
      max_solutions *= -1;
    }
    else {
      if (max_solutions > 0) return;
      max_solutions *= -1;
    }
  }

  public boolean getUnlimitedModelsWanted() {
      return max_solutions < 0;
  }

  public int numModelsToDisplay() {
    // Uses the same sign convention as max_solutions, applied to how many models are stored and
    // displayed.
    return Math.abs(max_solutions_displayed);
  }

  public void setNumModelsToDisplay(int max) {
    max_solutions_displayed = max;
  }

  public void setUnlimitedModelsToDisplay(boolean nolimit) {
    if (nolimit) {
      if (max_solutions_displayed < 0) return;
      max_solutions_displayed *= -1;
    }
    else {
      if (max_solutions_displayed > 0) return;
      max_solutions_displayed *= -1;
    }
  }

  public boolean getUnlimitedModelsToDisplay() {
      return max_solutions_displayed < 0;
  }

  public void setTimeout(int msecs) {
    // The timeout is stored as a positive limit, and the timer is given the new delay and started;
    // getTimer creates it on first use.
    _timeOut = msecs;
    getTimer().setDelay(msecs);
    _timer.start();
  }

  public int getTimeout() {
    // The size of the timeout in milliseconds, whether or not the limit is active.
    return Math.abs(_timeOut);
  }

  public void setUnlimitedTimeout(boolean nolimit) {
    if (nolimit) {
      // Turning the limit off makes the value negative and stops a running timer; turning it on
      // makes the value positive again.
      if (_timeOut < 0) return;
      _timeOut *= -1;
      if (_timer != null)
        _timer.stop();
    }
    else {
      if (_timeOut > 0) return;
      // A zero timeout has no stored size, so one second is used instead.
      if (_timeOut == 0)
        _timeOut = 1000;
      else
        _timeOut *= -1;
      // getTimer creates the timer on first use with the now positive delay.
      getTimer().start();
    }
  }

  public boolean getUnlimitedTimeout() {
      return _timeOut < 0;
  }

  public Timer getTimer() {
    // The timer is created lazily with the current timeout size and the action command that
    // actionPerformed checks for, and this object is registered as its listener.
    if (_timer == null) {
      _timer = new Timer(getTimeout(), "Timeout");
      _timer.addActionListener(this);
    }
    return _timer;
  }

  public void actionPerformed(ActionEvent ae) {
    String command = ae.getActionCommand();
    // On the timeout command the running child is halted and the timer stopped; only startSolver,
    // resumeSolver or a timeout setter starts it again.
    if (command.equals("Timeout")) {
      haltSolver();
      _timer.stop();
    }
  }

  public boolean useDerivedVars() {
    return _useDerived;
  }

  public void setUseDerivedVars(boolean useIt) {
    // An unchanged value is not forwarded; a change goes to every child.
    if (_useDerived == useIt) return;
    _useDerived = useIt;
    for (int i=0; i< children.length; i++)
      children[i].setUseDerivedVars(useIt);
  }

  public boolean optimDerivedVars() {
    return _optimDerived;
  }

  public void setOptimDerivedVars(boolean doIt) {
    if (_optimDerived == doIt) return;
    _optimDerived = doIt;
    for (int i=0; i< children.length; i++)
      children[i].setOptimDerivedVars(doIt);
  }

  public boolean useNormalize() {
    return _normalize;
  }

  public void setUseNormalize(boolean useIt) {
    if (_normalize == useIt) return;
    _normalize = useIt;
    // Normalization decides how the formula splits into clauses, so the cached formula is cleared
    // and all children are rebuilt rather than updated.
    _formula = null;
    createChildren();
  }

  public boolean useConsClosure() {
    return _consClosure;
  }

  public void setUseConsClosure(boolean useIt) {
    if (_consClosure == useIt) return;
    _consClosure = useIt;
    for (int i=0; i< children.length; i++)
      children[i].setUseConsClosure(useIt);
  }

  public boolean useMultiClosure() {
    return _multiClosure;
  }

  public synchronized void setUseMultiClosure(boolean useIt) {
    if (_multiClosure == useIt) return;
    _multiClosure = useIt;
    // Clearing the shared rule suite makes the next getClosureRules call build it again, with or
    // without the multiple-premise rules.
    _closureRules = null;
    for (int i=0; i< children.length; i++)
      children[i].setUseConsClosure(useIt);
  }

  void setDebugFacts(boolean debugIt) {
    if (_debugFacts == debugIt) return;
    _debugFacts = debugIt;
    for (int i=0; i< children.length; i++)
      children[i].setDebugFacts(debugIt);
  }

  public void setDebugConsClose(boolean debugIt) {
    if (_debugConsClose == debugIt) return;
    _debugConsClose = debugIt;
    // The flag reaches the shared rule suite only if the suite exists; a suite built later
    // receives it through its constructor.
    if (_closureRules != null)
      _closureRules.setDebugRules(debugIt);
  }

  public void setDebugDerived(boolean debugIt) {
    if (_debugDerived == debugIt) return;
    _debugDerived = debugIt;
    for (int i=0; i< children.length; i++)
      children[i].setDebugDerived(debugIt);
  }

  boolean getDebugFacts() {
    return _debugFacts;
  }

  public boolean getDebugConsClose() {
    return _debugConsClose;
  }

  public boolean getDebugDerived() {
    return _debugDerived;
  }

  public void setToggleOption(String which, boolean value) {
    // The five engine-level names are each routed to their own setter.
    if (which.equals(DerivedVarToggle))
      setUseDerivedVars(value);
    else if (which.equals(NormalizeToggle))
      setUseNormalize(value);
    else if (which.equals(ClosureToggle))
      setUseConsClosure(value);
    else if (which.equals(MultiClosureToggle))
      setUseMultiClosure(value);
    else if (which.equals(OptimDerivedToggle))
      setOptimDerivedVars(value);
    else {
      // Any other name belongs to the solver, so it is set on every child's solver.
      for (int i=0; i< children.length; i++)
        children[i].getSolver().setToggleOption(which, value);
    }
  }

  public boolean getToggleOption(String which) {
    if (which.equals(DerivedVarToggle))
      return useDerivedVars();
    else if (which.equals(NormalizeToggle))
      return useNormalize();
    else if (which.equals(ClosureToggle))
      return useConsClosure();
    else if (which.equals(MultiClosureToggle))
      return useMultiClosure();
    else if (which.equals(OptimDerivedToggle))
      return optimDerivedVars();
    else if (_solver == null)
	return false;
    // Other names are answered by the current solver, or are false when there is no solver.
    return _solver.getToggleOption(which);
  }

  public String[] getToggleOptions() {
    // Without a solver only the engine-level toggles are listed.
    if (_solver == null)
      return toggleOptions;
    return _solver.getToggleOptions();
  }

  synchronized RuleSuite getClosureRules() {
    // Callers get null while consequence closure is disabled.
    if (!useConsClosure()) return null;
    // The suite is built once into a static field, so every SchemaSolver shares it, including the
    // multiple-rule choice in effect when it was built; setUseMultiClosure clears it. The suite is
    // given the shared simplifier.
    if (_closureRules == null) {
      _closureRules = new RuleSuite("Consequence Closure", _debugConsClose,
          getSimplifier());
      // Each SimpleRule pairs a pattern to match with a pattern to produce; for example, an
      // equality S1 = S0 produces the inclusion S1 <= S0.
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S1 = S0"),
        FormulaPattern.parsePattern("S1 <= S0")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R1 = R0"),
        FormulaPattern.parsePattern("R1 <= R0")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S1 < S0"),
        FormulaPattern.parsePattern("S1 <= S0")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R1 < R0"),
        FormulaPattern.parsePattern("R1 <= R0")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("{ G0 } <= S1"),
        FormulaPattern.parsePattern("G0 in S1")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not { G0 } <= S1"),
        FormulaPattern.parsePattern("not G0 in S1")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("seq (R0)"),
        FormulaPattern.parsePattern("(ran R0) <= (dom R0)")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(first R0) in S1"),
        FormulaPattern.parsePattern("not (S1 & (dom R0)) = S{}")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(last R0) in S1"),
        FormulaPattern.parsePattern("not (S1 & (dom R0)) = S{}")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(last R0) in S1"),
        FormulaPattern.parsePattern("not (S1 & (ran R0)) = S{}")));
        
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not G0 in (S1 U S2)"),
        FormulaPattern.parsePattern("not G0 in S1")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("G0 in (S1 & S2)"),
        FormulaPattern.parsePattern("G0 in S1")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not G0 in { G1 }"),
        FormulaPattern.parsePattern("not G0 = G1")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(S1 U S2) <= S0"),
        FormulaPattern.parsePattern("S1 <= S0")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(R1 U R2) <= R0"),
        FormulaPattern.parsePattern("R1 <= R0")));
       
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not S0 <= (S1 U S2)"),
        FormulaPattern.parsePattern("not S0 <= S1")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not R0 <= (R1 U R2)"),
        FormulaPattern.parsePattern("not R0 <= R1")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(S1 U S2) = S0"),
        FormulaPattern.parsePattern("(S0 \\ S1) <= S2")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(R1 U R2) = R0"),
        FormulaPattern.parsePattern("(R0 \\ R1) <= R2")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= (S1 & S2)"),
        FormulaPattern.parsePattern("S0 <= S1")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R1 & R2)"),
        FormulaPattern.parsePattern("R0 <= R1")));
      
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(S0 & S1) = S{}"),
        FormulaPattern.parsePattern("S0 <= (SUn \\ S1)")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(R0 & R1) = R{}"),
        FormulaPattern.parsePattern("R0 <= (RUn \\ R1)")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= (S1 \\ S2)"),
        FormulaPattern.parsePattern("S0 <= S1")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R1 \\ R2)"),
        FormulaPattern.parsePattern("R0 <= R1")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= (S1 \\ S2)"),
        FormulaPattern.parsePattern("S0 <= (SUn \\ S2)")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R1 \\ R2)"),
        FormulaPattern.parsePattern("R0 <= (RUn \\ R2)")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= (S1 \\ S2)"),
        FormulaPattern.parsePattern("S2 <= (SUn \\ S0)")));
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R1 \\ R2)"),
        FormulaPattern.parsePattern("R2 <= (RUn \\ R0)")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R1 <= R0"),
        FormulaPattern.parsePattern("(dom R1) <= (dom R0)")));
      
      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R1 <= R0"),
        FormulaPattern.parsePattern("(ran R1) <= (ran R0)")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R2 <= ( R0 ; R1 )"),
        FormulaPattern.parsePattern("(dom R2) <= (dom R0)")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R2 <= ( R0 ; R1 )"),
        FormulaPattern.parsePattern("(ran R2) <= (ran R1)")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("( R0 + ) <= R1"),
        FormulaPattern.parsePattern("R0 <= R1")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(R1 $ R2) <= R0"),
        FormulaPattern.parsePattern("R2 <= R0")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R2 <: S1)"),
        FormulaPattern.parsePattern("R0 <= R2")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R2 <; S1)"),
        FormulaPattern.parsePattern("R0 <= R2")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R2 :> S1)"),
        FormulaPattern.parsePattern("R0 <= R2")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R2 ;> S1)"),
        FormulaPattern.parsePattern("R0 <= R2")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R2 <: S1)"),
        FormulaPattern.parsePattern("(dom R0) <= S1")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R2 <; S1)"),
        FormulaPattern.parsePattern("(dom R0) <= (SUn \\ S1)")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R2 :> S1)"),
        FormulaPattern.parsePattern("(ran R0) <= S1")));

      _closureRules.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R2 ;> S1)"),
        FormulaPattern.parsePattern("(ran R0) <= (SUn \\ S1)")));

      // Multiple-premise rules are added only when multiple-rule closure is on at the moment the
      // suite is built.
      if (useMultiClosure()) {
        Vector rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("S1 = S2"));
        rules.addElement(FormulaPattern.parsePattern("S0 = S1"));
        // A MultiRule combines a vector of premise patterns with one result pattern; here S1 = S2
        // and S0 = S1 lead to S0 = S2, chaining two equalities.
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("S0 = S2")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("R1 = R2"));
        rules.addElement(FormulaPattern.parsePattern("R0 = R1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("R0 = R2")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("S1 <= S2"));
        rules.addElement(FormulaPattern.parsePattern("S0 <= S1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("S0 <= S2")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("R1 <= R2"));
        rules.addElement(FormulaPattern.parsePattern("R0 <= R1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("R0 <= R2")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("S1 <= S0"));
        rules.addElement(FormulaPattern.parsePattern("S0 <= S1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("S0 = S1")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("R1 <= R0"));
        rules.addElement(FormulaPattern.parsePattern("R0 <= R1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("R0 = R1")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("R0 <= (R1 U R2)"));
        rules.addElement(FormulaPattern.parsePattern("R2 <= R1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("R0 <= R1")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("R0 = (R1 U R2)"));
        rules.addElement(FormulaPattern.parsePattern("R2 <= R1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("R0 = R1")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("S0 <= (S1 U S2)"));
        rules.addElement(FormulaPattern.parsePattern("S2 <= S1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("S0 <= S1")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("S0 = (S1 U S2)"));
        rules.addElement(FormulaPattern.parsePattern("S2 <= S1"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("S0 = S1")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("R0 = (R1 & R2)"));
        rules.addElement(FormulaPattern.parsePattern("R1 <= R2"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("R0 = R1")));

        rules = new Vector();
        rules.addElement(FormulaPattern.parsePattern("S0 = (S1 & S2)"));
        rules.addElement(FormulaPattern.parsePattern("S1 <= S2"));
        _closureRules.addRule( new MultiRule(rules,
            FormulaPattern.parsePattern("S0 = S1")));
      }
    }
    return _closureRules;
  }

  public synchronized Simplifier getSimplifier() {
    // The simplifier is built once into a static field, shared by all instances and by the closure
    // rules.
    if (_simplifier == null) {
      _simplifier = new Simplifier();
      // Formula rules rewrite whole statements, many of them to true or false; for example, S0 =
      // S0 becomes true and S0 < S0 becomes false.
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= (S0 & S1)"),
        FormulaPattern.parsePattern("S0 <= S1")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R0 & R1)"),
        FormulaPattern.parsePattern("R0 <= R1")));

      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= S0"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= R0"),
        FormulaPattern.parsePattern("true")));

      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 = S0"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 = R0"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("G0 = G0"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("I0 = I0"),
        FormulaPattern.parsePattern("true")));

      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S{} <= S0"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R{} <= R0"),
        FormulaPattern.parsePattern("true")));

      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= S{}"),
        FormulaPattern.parsePattern("S0 = S{}")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= R{}"),
        FormulaPattern.parsePattern("R0 = R{}")));
      
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("SUn <= S0"),
        FormulaPattern.parsePattern("S0 = SUn")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("RUn <= R0"),
        FormulaPattern.parsePattern("R0 = RUn")));
      
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= SUn"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= RUn"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= S0"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= R0"),
        FormulaPattern.parsePattern("true")));

      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 <= (S0 U S1)"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 <= (R0 U R1)"),
        FormulaPattern.parsePattern("true")));

      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(S0 & S1) <= S0"),
        FormulaPattern.parsePattern("true")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("(R0 & R1) <= R0"),
        FormulaPattern.parsePattern("true")));

      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("S0 < S0"),
        FormulaPattern.parsePattern("false")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("R0 < R0"),
        FormulaPattern.parsePattern("false")));

      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not S0 = S0"),
        FormulaPattern.parsePattern("false")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not R0 = R0"),
        FormulaPattern.parsePattern("false")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not G0 = G0"),
        FormulaPattern.parsePattern("false")));
      _simplifier.addRule( new SimpleRule(
        FormulaPattern.parsePattern("not I0 = I0"),
        FormulaPattern.parsePattern("false")));

      // Term simplifiers rewrite parts of expressions rather than whole statements; for example,
      // S0 U S0 becomes S0 and S0 & S0 becomes S0.
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 \\ S{}"),
        TermPattern.parsePattern("S0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 \\ R{}"),
        TermPattern.parsePattern("R0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 \\ SUn"),
        TermPattern.parsePattern("S{}0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 \\ RUn"),
        TermPattern.parsePattern("R{}0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 \\ S0"),
        TermPattern.parsePattern("S{}0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 \\ R0"),
        TermPattern.parsePattern("R{}0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 U (S1 \\ S0)"),
        TermPattern.parsePattern("S0 U S1")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 U (R1 \\ R0)"),
        TermPattern.parsePattern("R0 U R1")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 U ((S1 \\ S0) U S2)"),
        TermPattern.parsePattern("S0 U (S1 U S2)")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 U ((R1 \\ R0) U R2)"),
        TermPattern.parsePattern("R0 U (R1 U R2)")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 & (S1 \\ S0)"),
        TermPattern.parsePattern("S{}0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 & (R1 \\ R0)"),
        TermPattern.parsePattern("R{}0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 & ((S1 \\ S0) & S2)"),
        TermPattern.parsePattern("S{}0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 & ((R1 \\ R0) & R2)"),
        TermPattern.parsePattern("R{}0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 \\ (S1 \\ S0)"),
        TermPattern.parsePattern("S0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 \\ (R1 \\ R0)"),
        TermPattern.parsePattern("R0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 \\ (S0 \\ S1)"),
        TermPattern.parsePattern("S0 & S1")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 \\ (R0 \\ R1)"),
        TermPattern.parsePattern("R0 & R1")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 U S0"),
        TermPattern.parsePattern("S0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 U R0"),
        TermPattern.parsePattern("R0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 U (S0 U S1)"),
        TermPattern.parsePattern("S0 U S1")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 U (R0 U R1)"),
        TermPattern.parsePattern("R0 U R1")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 & S0"),
        TermPattern.parsePattern("S0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 & R0"),
        TermPattern.parsePattern("R0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S0 & (S0 & S1)"),
        TermPattern.parsePattern("S0 & S1")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R0 & (R0 & R1)"),
        TermPattern.parsePattern("R0 & R1")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("SUn U S0"),
        TermPattern.parsePattern("SUn0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("RUn U R0"),
        TermPattern.parsePattern("RUn0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("SUn & S0"),
        TermPattern.parsePattern("S0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("RUn & R0"),
        TermPattern.parsePattern("R0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S{} U S0"),
        TermPattern.parsePattern("S0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R{} U R0"),
        TermPattern.parsePattern("R0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("S{} & S0"),
        TermPattern.parsePattern("S{}0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("R{} & R0"),
        TermPattern.parsePattern("R{}0")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("dom R{}"),
        TermPattern.parsePattern("S{}")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("ran R{}"),
        TermPattern.parsePattern("S{}")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("dom RUn"),
        TermPattern.parsePattern("SUn")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("ran RUn"),
        TermPattern.parsePattern("SUn")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("dom RId"),
        TermPattern.parsePattern("SUn")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("ran RId"),
        TermPattern.parsePattern("SUn")));

      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("dom ( R1 <: S0)"),
        TermPattern.parsePattern("S0 & (dom R1)")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("dom ( R1 <; S0)"),
        TermPattern.parsePattern("(dom R1) \\ S0")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("ran ( R1 :> S0)"),
        TermPattern.parsePattern("S0 & (ran R1)")));
      _simplifier.addTermSimplifier( new TermSimplifier(
        TermPattern.parsePattern("ran ( R1 ;> S0)"),
        TermPattern.parsePattern("(ran R1) \\ S0")));
    }
    return _simplifier;
  }

/**
 * Begin checking the Schema.
 */

  public void startSolver() {
    // The public entry point announces the start and passes false for useSameThread; the
    // package-level overload lets a caller choose.
    LadyBug.setStatus("Checking " + getSchemaName() + " " +
      getSchema().getName() + " ...");
    startSolver(false);
  }

  void startSolver(boolean useSameThread) {
    // No children means the requirements were found inconsistent, so there is nothing to run.
    if (children.length ==0 ) return;
    // currentChildNum counts the children started; after the first it is 1, which is also the
    // index of the next child.
    currentChildNum = 1;
    currentChild = children[0];
    // The count and the stored models start over on every run.
    resetSolutions();
    _solver = currentChild.getSolver();
    // The threading choice is kept so that children started later by skipClause, finishedSolver
    // and finishedTranslation use the same setting.
    singleThreaded = useSameThread;
    // The timer starts only if a limit is set and the timer was already created through getTimer
    // or setTimeout.
    if (!getUnlimitedTimeout() && _timer != null)
      _timer.start();
    timeStarted = new Date();
    currentChild.startSolver(useSameThread);
  }

/**
 * Stops the solver until it is resumed, the Schema is modified and the
 * checker is started again, or the checker program is terminated.<p>
 */

  public void haltSolver() {
    if (currentChild == null) return;
    // Only the running child is halted; resumeSolver continues that same child.
    currentChild.haltSolver();
    LadyBug.setStatus("Halted checking " + getSchemaName() +
	" " + getSchema().getName());
  }

/**
 * Resumes the checker where it was stopped.<p>
 */

  public void resumeSolver() {
    if (currentChild == null) return;
    // The timeout is started again on resume under the same conditions as in startSolver.
    if (!getUnlimitedTimeout() && _timer != null)
	_timer.start();
    currentChild.resumeSolver();
  }

/**
 * Stop checking the current clause of the Schema and move on to the
 * next clause.
 */

  public void skipClause() {
    if (currentChild == null) return;
    currentChild.haltSolver();
    LadyBug.message("Skipped checking remainder of "
	+ currentChild.getName());
    // If another child remains, it is started in place of the skipped one; after the last child
    // nothing more runs.
    if (currentChildNum < children.length) {
      currentChild = children[currentChildNum];
      _solver = currentChild.getSolver();
      ++currentChildNum;
      setStatus("Checking "
	  + currentChild.getName());
      currentChild.startSolver(singleThreaded);
    }
  }

  protected boolean foundSolution(Assignment model) {
    // Counting and storing happen under the lock, display happens outside it, and the limit check
    // takes the lock again, so a model is shown without holding this object.
    boolean displayIt = false;
    synchronized(this) {
      // A model is stored and displayed while the display limit is unlimited or not yet reached,
      // and every model is counted either way. Example: a display limit of 1 keeps only the first
      // model, while later ones still raise num_solutions.
      if (max_solutions_displayed < 0 ||
	num_solutions < max_solutions_displayed) {
        solutions.insertElementAt(model, solutions.size());
	displayIt = true;
      }
      ++num_solutions;
    }
    if (displayIt)
      displayModel(model);
    synchronized(this) {
      // Returning true tells the caller to keep searching, because the model limit is unlimited or
      // not yet reached. Example: with max_solutions 1 the first model makes num_solutions 1,
      // which is not below 1, so the summary is printed and false is returned.
      if (max_solutions < 0 || num_solutions < max_solutions)
	return true;
    }
    setStatus("Found " + String.valueOf(num_solutions) + " " +
        getModelName() + "s");
    LadyBug.message("Found " + String.valueOf(num_solutions) +
    		" " + getModelName() + "s");
    _solver.completionMessage();
    message("Required " + Formatter.formatElapsedTime(elapsedTime()) +
    		" starting at " + Formatter.formatTime(solverStarted()));
    LadyBug.setStatus("Stopped checking " + getSchemaName() + " " +
      getSchema().getName());
    return false;
  }

  protected void finishedTranslation() {
    // Moves on to the next child and starts its translator; after the last child nothing more is
    // started.
    if (currentChildNum < children.length) {
      currentChild = children[currentChildNum];
      _solver = currentChild.getSolver();
      ++currentChildNum;
      setStatus("Translating " + currentChild.getName());
      currentChild.startTranslator(singleThreaded);
    }
  }

  protected void finishedSolver() {
    // The timer is stopped whenever any child finishes.
    if (_timer != null)
      _timer.stop();
    // When more children remain, the finished child's count, solver summary and time are reported
    // first.
    if (currentChildNum < children.length) {
      message("Completed checking " + currentChild.getName());
      message("Found " + Formatter.formatScalar(currentChild.numModels()) +
          " " + getModelName() + "s");
      _solver.completionMessage();
      message("Required " +
	Formatter.formatElapsedTime(currentChild.elapsedTime()) +
        " starting at " + Formatter.formatTime(currentChild.solverStarted()));
      // Only a non-negative max_solutions counts as a limit. If it has been reached, the method
      // falls through to the overall summary; otherwise the next child starts and the method
      // returns without that summary.
      if (max_solutions >= 0 && num_solutions >= max_solutions) {
        // stop solving - we found enough solutions
      } else {
        currentChild = children[currentChildNum];
	_solver = currentChild.getSolver();
        ++currentChildNum;
        setStatus("Checking " + currentChild.getName());
        currentChild.startSolver(singleThreaded);
        return;
      }
    }
    else if (children.length > 1) {
      // The last of several children gets its own report before the schema-wide summary.
      message("Completed checking " + currentChild.getName());
      message("Found " + Formatter.formatScalar(currentChild.numModels()) +
        " " + getModelName() + "s");
      _solver.completionMessage();
      message("Required " +
	Formatter.formatElapsedTime(currentChild.elapsedTime()) +
         " starting at " + Formatter.formatTime(currentChild.solverStarted()));
    }
    // The schema-wide summary is reached after the last child, or when a reached model limit ended
    // the run early.
    setStatus("Completed checking " + getSchema().getName());
    message("Completed checking " + getSchema().getName());
    message("Found " + Formatter.formatScalar(num_solutions) +
    		" " + getModelName() + "s");
    // With one child its solver reports alone; with several, the solver's summary receives the
    // whole children array.
    if (children.length == 1)
      _solver.completionMessage();
    else
      _solver.completionMessage(children);
    message("Required " + Formatter.formatElapsedTime(elapsedTime()) +
    		" starting at " + Formatter.formatTime(solverStarted()));
    LadyBug.setStatus("Completed checking " + getSchemaName() + " " +
      getSchema().getName());
    // The observer, if one is set, is told that progress has ended.
    if (_progressBar != null)
      _progressBar.progressorFinished();
  }

  public String getModelName() {
      // Claims are checked through their negation, so their models are counterexamples; transition
      // schemas yield executions and other schemas yield instances.
      return getSchema().isClaim() ? "Counterexample" :
	(getSchema().isTransition() ? "Execution" : "Instance");
  }

  public String getModelConnector() {
      // This connector joins the model name and the schema kind in displayModel, as in
      // Counterexample to Claim or Instance of Schema.
      return getSchema().isClaim() ? "to" : "of";
  }

  public String getSchemaName() {
    return getSchema().isClaim() ? "Claim" : "Schema";
  }

  public void message(String msg) {
    // Messages go to the main console even when setConsole has redirected status lines.
    LadyBug.message(_console,msg);
  }

  private synchronized void resetSolutions() {
    // A new vector replaces the old one, so an enumeration taken from models() during an earlier
    // run still walks the old models.
    solutions = new Vector();
    num_solutions = 0;
  }

  private void displayModel(Assignment model) {
    // A blank line separates each model from the earlier output.
    message("");
    message("Found " + getModelName() + " " + getModelConnector() + " " +
        getSchemaName() + " " +
            getSchema().getName() + ":");
    // The model's assignment is printed to the main console through the display built for the
    // current child.
    getAssignmentDisplay().display(_console, model);
  }

  public void setStatus(String msg) {
    LadyBug.setStatus(_statusConsole, msg);
  }

  Class findSolverClass(String sclass) {
    // Makes sure the description and class lists are resolved, then matches by description;
    // returns null when no loaded method has that name.
    solverClasses();
    for (int i=0; i< _solverClasses.length; i++) {
      if (sclass.equals(_solverClassDescrs[i]))
        return _solverClasses[i];
    }
    return null;
  }

  private void createChildren() {
    // The old children are kept so that handOn can copy their settings to the new ones.
    FormulaSolver[] old = children;
    // The cached totals are those of the old children.
    _totalCases = 0;
    _totalValues = 0;
    // Makes sure _formula, and _normalized when normalizing, match the current normalize setting.
    getFormula();
    // Without normalization, or when the normalized form is simple, the whole formula becomes a
    // single child named after the schema.
    if (!useNormalize() || _normalized.isSimple()) {
      children = new FormulaSolver[1];
      children[0] = new FormulaSolver(this, getSchema().getName(),
          getFormula());
    }
    else {
      // An empty normalized formula has no clauses to check. The result is no children and no
      // solver, a status line and message about inconsistent requirements, and no call to handOn.
      if (_normalized.isEmpty()) {
        currentChild = null;
	children = new FormulaSolver[0];
        _solver = null;
	currentChildNum = 0;
        setStatus("Inconsistent requirements - cannot check");
	LadyBug.message(getSchema().getName() +
		" imposes inconsistent requirements");
        return;
      }
      // Otherwise there is one child per clause, named with its position from 1; a schema S with
      // two clauses gives S clause 1 and S clause 2.
      Enumeration e = _normalized.clauses();
      children = new FormulaSolver[_normalized.numClauses()];
      int i=0;
      while (e.hasMoreElements()) {
        Clause c = (Clause) e.nextElement();
        children[i] = new FormulaSolver(this, getSchema().getName() +
          " clause " + (i+1), new NormalizedFormula(c));
        i++;
      }
    }
    // The first child becomes current, so queries for the solver, debug options and dump commands
    // have a solver even before checking starts.
    currentChild = children[0];
    _solver = currentChild.getSolver();
    currentChildNum = 1;
    handOn(old);
  }

  /**
   * Gives new children what the old ones had: the progress observer, the debug settings, and
   * the toggles and debug options kept in the old solver.
   */
  private void handOn(FormulaSolver[] old) {
    // Settings are copied from the old first child's solver. On first construction, or after an
    // empty set of children, there is none, and only the observer and the debug flags are passed
    // on.
    SolverController from = (old == null || old.length == 0) ? null : old[0].getSolver();
    for (int i=0; i< children.length; i++) {
      children[i].setProgressorObserver(_progressBar);
      children[i].setDebugFacts(_debugFacts);
      children[i].setDebugDerived(_debugDerived);
      SolverController to = children[i].getSolver();
      // If either side has no solver, copying toggles and debug options is skipped for that child.
      if (from == null || to == null)
        continue;
      String[] toggles = from.getToggleOptions();
      for (int j=0; j< toggles.length; j++)
        to.setToggleOption(toggles[j], from.getToggleOption(toggles[j]));
      // Global debug options are skipped because they are set once, not per child.
      String[] debugs = from.debugOptions().debugOptions();
      for (int j=0; j< debugs.length; j++)
        if (!from.debugOptions().isGlobal(debugs[j]))
          to.debugOptions().setDebug(debugs[j], from.debugOptions().getDebug(debugs[j]));
    }
  }

  /**
   * Parallel arrays: the description at index i names the class at index i.
   */
  private static String[] _solverClassPossibles = {
    selEnumSolverClass};
  private static String[] _solverClassNames = {
    selEnumSolverClassName};
  /**
   * Filled lazily by solverClasses and shared by all instances.
   */
  private static String[] _solverClassDescrs = null;
  private static Class[] _solverClasses = null;
  static String[] orderClasses = {noOrderClass, sizeOrderClass,
          			  smallOrderClass};

  /**
   * The engine-level toggles, listed while no solver exists.
   */
  static final String[] toggleOptions = {
    DerivedVarToggle, NormalizeToggle, ClosureToggle, MultiClosureToggle,
    OptimDerivedToggle};

/// ---------------- private fields below ----------------

  private FormulaSolver currentChild;
  /**
   * The number of children started so far, which is also the index of the next child to start.
   */
  private int currentChildNum;
  /**
   * One solver per clause in clause order; the array is empty when the requirements are
   * inconsistent.
   */
  private FormulaSolver[] children;
  /**
   * Threading choice from the last startSolver call, reused for every later child.
   */
  private boolean singleThreaded;

  private Schema _schema;
  private Scope _scope;
  /**
   * The solver of the current child; null when there are no children.
   */
  private SolverController _solver;
  private String _solverClass;
  private VarOrder _order;
  private String _orderClass;
  private Formula _formula;
  private NormalizedFormula _normalized;
  private Date timeStarted;
  /**
   * Holds only the models kept under the display limit.
   */
  private Vector solutions;
  /**
   * Counts every model reported in this run, whether or not it was stored.
   */
  private int num_solutions;
  private int max_solutions;
  private int max_solutions_displayed;
  /**
   * Milliseconds; a negative value means unlimited and keeps the size for when a limit is set
   * again.
   */
  private int _timeOut;
  /**
   * Zero means not computed; the totals are reset whenever the children or the scope change.
   */
  private double _totalCases;
  private double _totalValues;

  private boolean _useDerived;
  private boolean _normalize;
  private boolean _consClosure;
  private boolean _multiClosure;
  private boolean _optimDerived;

  /**
   * Both fields are static, so one rule suite and one simplifier serve every instance.
   */
  private static RuleSuite _closureRules;
  private static Simplifier _simplifier;

  /**
   * Created by getTimer on first use; null until then.
   */
  private Timer _timer;
  private Console _console;
  /**
   * Receives status lines; it starts as the main console and setConsole can replace it.
   */
  private Console _statusConsole;
  private ProgressorObserver _progressBar;

  private AssignmentDisplay displayer;

  private boolean _debugFacts;
  private boolean _debugConsClose;
  private boolean _debugDerived;
}
