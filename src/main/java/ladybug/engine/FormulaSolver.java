package ladybug.engine;

import java.util.Date;

import ladybug.parse.Formula;
import ladybug.parse.GivenType;
import ladybug.parse.Schema;
import ladybug.parse.Tree;
import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;
import ladybug.util.Formatter;
import ladybug.util.ProgressorObserver;

/** Solve a Formula to create models that satisfy stated constraints.
 * A FormulaSolver is the primary focal point for the Engine package.
 */

public class FormulaSolver
{
	// variables

	private SolverController _solver;
	private VarOrder _order;

	private SchemaSolver _parent;					// the manager for this solver
	private String _name; 							// formula name
	private Formula _formula;
	private VariableList _vars;							// list of variables in formula
	private OptionSet changes;
	private EnumVars _enums;							// current set of enumerated variables
	private DerivedVars _derived;

	private FactSet _facts;							// set of facts derived from the formula
	// info gathering
	private Date timeEnded;
	private Date timeStarted;
	private long priorTime;
	private boolean translatorRunning;
	private boolean translatorStarted;
	private boolean translated;
	private boolean translationSucceeded;
	private boolean solverRunning;
	private boolean solverStarted;
	private boolean singleThreaded;						// true if knows that child will not call back
	private boolean chainSolver;						// true if the solver will proceed if trans succeeds
	private double _totalCases = 0;
	private double _totalValues = 0;
	private long _numModels;
	private ProgressorObserver _progressBar;
	private boolean _debugFacts;
	private boolean _debugConsClose;
	private boolean _debugDerived;


	/** Solve a Formula to create models that satisfy stated constraints.
	 * @param parent -> the SchemaSolver parent
	 * @param name -> name for the formula
	 * @param f -> Formula being solved
	 */
	public FormulaSolver(SchemaSolver parent, String name, Formula f)
	{
		_parent = parent;
		_formula = f;
		// The variable list is taken from the parent's schema once, at construction.
		_vars = f.vars(parent.getSchema());
		_name = name;
		_solver = null;
		_totalCases = 0.0;
		_totalValues = 0.0;
		_numModels = 0;
		translatorRunning = false;
		translatorStarted = false;
		translated = false;
		solverRunning = false;
		solverStarted = false;
		timeStarted = null;
		changes = new OptionSet();
		createSolver();
	}  // FormulaSolver.constructor/3

	// query interface
	/** return my SchemaSolver parent
	 */
	public SchemaSolver getParent()
	{
		return _parent;
	}  // FormulaSolver.getParent/0

	/** return current Schema
	 */
	public Schema getSchema()
	{
		return _parent.getSchema();
	}

	/** return formula I am solving for
	 */
	public Formula getFormula()
	{
		return _formula;
	}  // FormulaSolver.getFormula/0

	/** Access my name
	*/
	public String getName()
	{
		return _name;
	}  // FormulaSolver.getName/0
	/** enumerate variables
	*/
	public VarEnumeration getVars()
	{
		return _vars.elements();
	}

	/** Access solver for formula
	*  @returns SolverController to allow access to solver information
	*/
	public SolverController getSolver()
	{
		return _solver;
	}

	/** Support progress bars
	*/
	public void setProgressorObserver(ProgressorObserver pbar)
	{
		// Kept in a field so a solver created later, and a fact set computed later, also get the
		// observer.
		_progressBar = pbar;
		if(_solver != null)
			_solver.setProgressorObserver(pbar);
	}  // FormulaSolver.setProgressorObserver/1

	/** capture changes in room scope
	*/
	public void scopeChanged(GivenType gt)
	{
		// Flag 256 makes the next checkChanges clear the formula's estimates; the cached totals
		// are reset so they are recomputed for the new scope.
		changes.addOption(256);
		_totalCases = 0.0;
		_totalValues = 0.0;
	}

	/** Notification that the variable order has changed
	*/
	public synchronized void setVarOrder(VarOrder ordering)
	{
		_order = ordering;
		if(_order != null && _enums != null)
		{
			// Reorders the existing list in place; flag 2048 is added only when both an order and
			// an enum set exist.
			_enums.reorder(_order);	// change existing list so user-specified order is not lost
			changes.addOption(2048);
		}
	}  /* FormulaSolver.setVarOrder/1 */

	/** Notification that the variable order class has changed
	*/
	public synchronized void setOrderClass(String oclass)
	{
		changes.addOption(8192);
	}  /* FormulaSolver.setOrderClass/1 */

	/** return number of different value combinations for all variables
	*/
	public double totalCases()		// Total number of cases represented
	{
		// 0.0 doubles as the "not computed" marker, so a product of 0 (a type with no values) is
		// recomputed on every call. No typed variables gives 1.0.
		if (_totalCases == 0.0)
		{
			double tc = 1.0;
			VarEnumeration ve = _vars.elements();
			while(ve.hasMoreElements())
			{
				Variable v = ve.nextVar();
				if(v.getType() != null)
					tc *= v.getType().numValues(_parent.getScope());
			}
			_totalCases = tc;
		}
		return _totalCases;                		
	}  // FormulaSolver.totalCases/0

	 /** return number of values needed for no duplicates
	 */
	public double totalValues()
	{
		// Same 0.0 marker as totalCases; an empty list yields 0 and is recomputed each time.
		if (_totalValues == 0.0)
		{
			double tc = 1.0;
			double tv = 0;
			VarEnumeration ve = _vars.elements();
			while(ve.hasMoreElements())
			{
				Variable v = ve.nextVar();
				if(v.getType() != null)
				{
					double nv = v.getType().numValues(_parent.getScope());
					// Sums the running products of the value counts. Example: counts 3 then 4 give
					// tv = 3 + 3*4 = 15, while tc ends at 12.
					tv += (tc * nv);
					tc *= nv;
				}
			}
			_totalValues = tv;
		}
		return _totalValues;
	}  // FormulaSolver.totalValues/0

	/** return length of time translator/solver has been running
	*/
	public long elapsedTime()		// elapsed time expended on this formula
	{
		if (translated)
		{
			if (! translationSucceeded)
				return 0;
			else if (solverRunning)
				return ((new Date()).getTime() - timeStarted.getTime()) + priorTime;
			else
				return (timeEnded.getTime() - timeStarted.getTime()) + priorTime;
		}
		else if (translatorRunning)
			return ((new Date()).getTime() - timeStarted.getTime()) + priorTime;
		else
			return 0;
	}  // FormulaSolver.elapsedTime/0

	/** returns percentage of the case space I have been solving, if I can collect that, and returns zero otherwise
	*/
	public double pctCompleted()
	{
		if (translated)
		{
			if (! translationSucceeded)
				return 0.0;
			else if (solverRunning)
				return getSolver().getSolver().pctCompleted();
			else
				return 0.0;
		}
		else if (translatorRunning)
			return getSolver().getTranslator().pctCompleted();
		else
			return 0.0;
	}  // FormulaSolver.pctCompleted/0

	/** return number of models found so far
	*/
	public long numModels()			// number of models found for this formula
	{
		return _numModels;
	}

	// control interface

	/** Use the set of derived vars in the solver, if any exist
	* @param useIt -> true if derived vars are desired
	*/
	public void setUseDerivedVars(boolean useIt)	// set derived vars being used
	{
		changes.addOption(512);
		checkChanges();
	}  // FormulaSolver.setUseDerivedVars/1

	/** Set whether or not to optimize the set of derived vars
	* @param doIt -> true if vars are to be optimized
	*/
	public void setOptimDerivedVars(boolean doIt)	// optimize derived var set
	{
		if (_derived != null)
		{
			// A false argument discards the derived set instead of keeping it unoptimized. Nothing
			// happens when no set exists.
			if (doIt)
				_derived.optimize();
			else
				_derived = null;
			changes.addOption(512);
			checkChanges();
		}
	}  // FormulaSolver.setOptimDerivedVars/1

	/** Use normalization in facts
	* @param useIt -> true if normalization is appropriate
	*/
	public void setUseNormalize(boolean useIt)	// set normalization being used
	{
		changes.addOption(16);
		checkChanges();
	}  // FormulaSolver.setUseNormalize/1

	/** Set whether closure rules are appropriate
	* @param useIt -> true if closure rules are wanted
	*/
	public void setUseConsClosure(boolean useIt)	// set consistency closure being used
	{
		changes.addOption(32);
		changes.addOption(4096);
		// Facts are dropped at once, and flag 4096 tells later checks that the facts changed.
		_facts = null;
		checkChanges();
	}  // FormulaSolver.setUseConsClosure/1
 
	/** Set whether to explain derived vars
	*/
	public void setDebugDerived(boolean debugIt)
	{
		_debugDerived = debugIt;
		if (_derived != null)
			_derived.setDebugDerived(debugIt);
	}  // FormulaSolver.setDebugDerived/1

	/** Set whether to explain choice of facts - must be called before fact set created
	*/
	/* package */ void setDebugFacts(boolean debugIt)
	{
		_debugFacts = debugIt;
		// Clearing the fact set lets the next FactSet be built with the debug flag; turning debug
		// off keeps the current set.
		if (debugIt)
			_facts = null;
	}  // FormulaSolver.setDebugFacts/1


	/** return time solver started Use following to determine if solver is running
	*/
	public Date solverStarted()
	{
		return timeStarted;		// may be set by startTranslator
	}

	/** accessor for set of enumerated variables
	*/
	public synchronized EnumVars getEnumVars()
	{
		if(_enums == null)
		{
			// _enums is assigned before setVarOrder(createOrder()) because createOrder calls
			// getEnumVars again; the non-null field stops that recursion.
			_enums = new EnumVars(this);
			setVarOrder(createOrder());
		}
		return _enums;
	}

	/** accessor for set of derived variables
	*/
	public synchronized DerivedVars getDerivedVars()
	{
		// Returns null whenever the parent has derived vars disabled; otherwise building the set
		// may also compute the facts.
		if (! _parent.useDerivedVars())
			return null;
		else
			if (_derived == null)
				_derived = new DerivedVars(getFacts(), _parent.optimDerivedVars(), _debugDerived, _parent.getScope());
		return _derived;
	}  // FormulaSolver.getDerivedVars/0

	/** create a formatted report of the Derived Vars */
	public String dumpDerived()
	{
		DerivedVars derived = getDerivedVars();
		
		if(derived == null)
		return "Derived Variables are disabled" + Tree.linesep() + Tree.linesep();
		
		String s = "Derived Variables for " + _name + Tree.linesep() + Tree.linesep();

		EnumVars ev = getEnumVars();
		Variable var;
		
		VarEnumeration e = derived.derivedVars();
		while(e.hasMoreElements())
		{
			var = e.nextVar();
			s += var.toString();
			s += "\t\t: " + var.getType().toString();
			s += " (" + ev.findPosition(var) + ")" + Tree.linesep();
			s += "  = " + derived.findEquiv(var).toString() + Tree.linesep();	
		}
		return s;
	}  // FormulaSolver.dumpDerived/0

	/** accessor for set of Facts
	*/
	public FactSet getFacts()
	{
		// Unsynchronized fast path; creation happens under the lock in getFacts(pbar).
		if (_facts != null)
			return _facts;
		else
			return getFacts(null);
	}  // FormulaSolver.getFacts/0

	private synchronized FactSet getFacts(ProgressorObserver pbar)
	{
		if(_facts == null)
		{
			_parent.setStatus("Computing facts for " + getName() + " ...");
			_facts = new FactSet(this, _parent.getClosureRules(), _debugFacts, pbar);
		}
		return _facts;
	}  // FormulaSolver.getFacts/1

	/** Find models: translate first if needed, then start the solver.<br>
	* If translation fails or the facts are inconsistent, the solver is not started.
	* @param useSameThread -> true if the solver may in fact be single-threaded
	* (necessary only if the subprocess is not actually multi-threaded)
	 */
	synchronized void startSolver(boolean useSameThread)
	{
		if(! (translatorRunning || solverRunning))
		{
			// Leftover translator or solver work is finished before checkChanges, so that
			// discarding the solver never meets a running one.
			if(translatorStarted)
				finishTranslator();
			else if(solverStarted)
				finishSolver();
			checkChanges();
			singleThreaded = useSameThread;								// may be single threaded
			try
			{
				if(!translated)
				{
					startTranslator(false);
					// just return if we are running multithreaded
					if(! singleThreaded)
						return;
				}
				// if not incompatible clauses then we can solve
				if(getFacts().containsFalse() || !translationSucceeded)
				{
					// Making start equal to end means elapsedTime adds no solver time for this
					// run, only priorTime.
					timeStarted = timeEnded;
					_parent.finishedSolver();
				}
				else
				{
					_numModels = 0;
					solverStarted = true;
					solverRunning = true;
					_parent.setStatus("Checking " + getName() + " ...");
					priorTime = 0;
					timeStarted = new Date();
					_solver.startSolver(singleThreaded);
				}
			}
			catch (SolverNotReady sne)
			{
				LadyBug.message("startSolver: Solver not ready");
				// Forces a fresh translation on the next start.
				translated = false;
			}
		}
	}  // FormulaSolver.startSolver/1

	/** Halt either the translator or the solver.
	 */
	public synchronized void haltSolver()
	{
		// Halting does nothing in single-threaded mode; resumeSolver is guarded the same way.
		if (singleThreaded)
			return;
		// Recorded before halting so resumeSolver can add this segment to priorTime.
		timeEnded = new Date();
		try
		{
			if (translatorRunning)
			{
				_solver.haltTranslator();
				_parent.setStatus("Stopped translating " + _name);
				translatorRunning = false;
			}
			else if (solverRunning)
			{
				_solver.haltSolver();
				_parent.setStatus("Stopped checking " + _name);
				_solver.completionMessage();
				solverRunning = false;
			}
		}
		catch (SolverNotReady sne)
		{
			LadyBug.message("haltSolver: Solver not ready");
			if (translatorRunning)
				translatorRunning = false;
			else if (solverRunning)
				solverRunning = false;
		}
	}  // FormulaSolver.haltSolver/0

	/** Continue from where halted.
	 */
	public synchronized void resumeSolver()
	{
		if (singleThreaded)
			return;
		if (translatorRunning || solverRunning)
			return;
		try
		{
			if (translatorStarted)
			{
				translatorRunning = true;
				_parent.setStatus("Translating " + getName() + " ...");
				// priorTime gathers the time of earlier run segments. Example: halted after 5000
				// ms, so priorTime becomes 5000 and elapsedTime then adds the new segment.
				priorTime += (timeEnded.getTime() - timeStarted.getTime());
				timeStarted = new Date();
				_solver.resumeTranslator();
			}
			else if (solverStarted)
			{
				solverRunning = true;
				_parent.setStatus("Checking " + getName() + " ...");
				priorTime += (timeEnded.getTime() - timeStarted.getTime());
				timeStarted = new Date();
				_solver.resumeSolver();
			}
		}
		catch (SolverNotReady sne)
		{
			LadyBug.message("resumeSolver: Solver not ready");
			if (translatorStarted)
			{
				translatorStarted = false;
				translatorRunning = false;
			}
			else if (solverRunning)
			{
				solverStarted = false;
				solverRunning = false;
			}
		}
	}  // FormulaSolver.resumeSolver/0

	/** Translate a formula to CNF with the prover, keeping the current threading mode.
	* @param translateOnly -> true if only translating, false to continue with the solver when translation finishes
	*/
	/* package */ synchronized void startTranslator(boolean translateOnly)
	{
		// Keeps the current singleThreaded setting, unlike the two-argument form.
		chainSolver = ! translateOnly;
		priorTime = 0;									// elapsed prior to this restart
		_numModels = 0;
		timeStarted = new Date();
	
		// make sure not inconsistent or unconstrained
		FactSet facts = getFacts(_progressBar);
		// An inconsistent or empty fact set is recorded as a failed translation: translated
		// becomes true with translationSucceeded false, so startSolver will not start the solver.
		if (facts.containsFalse())
		{
			_parent.message("The inconsistent requirements for " + getName() + " cannot be satisfied.");
			finishedTranslation(false, false);
			return;
		}
		else if (facts.size() == 0)
		{
			_parent.message(getName() + " is unconstrained.");
			finishedTranslation(false, false);
			return;
		}
	
		_parent.setStatus("Translating " + getName() + " ...");
		try
		{
			translatorStarted = true;
			translatorRunning = true;
			_solver.startTranslator(singleThreaded);
		}
		catch (SolverNotReady sne)
		{
			_parent.message("Translator not ready");
			translatorStarted = false;
			translatorRunning = false;
		}
	}  // FormulaSolver.startTranslator/1

	/** Translate a formula to CNF with the prover.<br>
	* @param translateOnly -> true if only translating, false to continue with the solver when translation finishes
	* @param useSameThread -> true if no separate thread running
	*/
	/* package */ synchronized void startTranslator(boolean translateOnly, boolean useSameThread)
	{
		// This translation replaces the one a started (paused) run searches, so that run is
		// finished first, as in startSolver, and the old translation no longer counts.
		if(solverStarted)
			finishSolver();
		translated = false;
		chainSolver = ! translateOnly;
		priorTime = 0;									// elapsed prior to this restart
		_numModels = 0;
		// Unlike the one-argument form, this sets the threading mode before translating.
		singleThreaded = useSameThread;
		timeStarted = new Date();
	
		// make sure not inconsistent or unconstrained
		FactSet facts = getFacts(_progressBar);
		if (facts.containsFalse())
		{
			_parent.message("The inconsistent requirements for " + getName() + " cannot be satisfied.");
			finishedTranslation(false, false);
			return;
		}
		else if (facts.size() == 0)
		{
			_parent.message(getName() + " is unconstrained.");
			finishedTranslation(false, false);
			return;
		}
	
		_parent.setStatus("Translating " + getName() + " ...");
		try
		{
			translatorStarted = true;
			translatorRunning = true;
			_solver.startTranslator(singleThreaded);
		}
		catch (SolverNotReady sne)
		{
			_parent.message("Translator not ready");
			translatorStarted = false;
			translatorRunning = false;
		}
	}  // FormulaSolver.startTranslator/2

	/** called by my translator when it's done
	* @param fullMessages -> true if completion messages should be reported
	* @param succeeded -> true if the translation succeeded
	*/
	protected synchronized void finishedTranslation(boolean fullMessages, boolean succeeded)
	{
		translatorRunning = false;
		translatorStarted = false;
		translated = true;
		translationSucceeded = succeeded;
		// timeEnded is set before elapsedTime is called below, since a successful translation is
		// measured up to it.
		timeEnded = new Date();
		if(fullMessages)
		{
			_parent.message("Completed translation of " + _name);
			_solver.transCompletionMessage();
		}
		// solverStarted() returns timeStarted, which startTranslator sets, so this is the
		// translation start time.
		_parent.message("Required " + Formatter.formatElapsedTime(elapsedTime()) + " starting at " + Formatter.formatTime(solverStarted()));
		
		if(chainSolver)
		{
			// translation done, now the solver shall continue
			if (!singleThreaded)
				startSolver(false);								// only chained when multithreaded
		}
		else // call done translation back
		{
			if (!singleThreaded)
				_parent.finishedTranslation();
		}
	}  // FormulaSolver.finishedTranslation/2

	/** called by the solver when it finds another model or two
	 */
	protected boolean foundSolution(Assignment model)
	{
		timeEnded = new Date();
		_numModels++;
		// A true reply from the parent is passed straight back. Otherwise single-threaded mode
		// returns false to its caller, and multithreaded mode halts the solver itself and still
		// returns true.
		if (_parent.foundSolution(model))
			return true;
		// halt the solver unless running in the same thread
		if (singleThreaded)
			return false;
		solverRunning = false;
		try
		{
			// A not-ready solver is ignored here; solverRunning has already been cleared.
			_solver.haltSolver();
		}
		catch (SolverNotReady sne)
		{};
		return true;
	}  // FormulaSolver.foundSolution/1

	/** called by my solver when its done
	 */
	protected synchronized void finishedSolver()
	{
		solverRunning = false;
		solverStarted = false;
		timeEnded = new Date();														// note this is a subsequent completion
		_parent.finishedSolver();
	}  // FormulaSolver.finishedSolver/0

	private synchronized void finishTranslator()
	{
		// these are necessarily sync'd
		if (_solver != null) try
		{
			_solver.finishTranslator();
		}
		catch (SolverNotReady sne) {}

		translatorRunning = false;
		translatorStarted = false;
	}  // FormulaSolver.finishTranslator/0

	private synchronized void finishSolver()
	{
		// these are necessarily sync'd

		if (_solver != null) try
		{
			_solver.finishSolver();
		}
		catch (SolverNotReady sne) {}

		solverRunning = false;
		solverStarted = false;
	}  // FormulaSolver.finishSolver/0


	/**
	 * Runs the invalidation in a fixed order: facts, then derived vars, then enumerated vars, then
	 * the solver. Each step can add flags (4096, 512, 1024) that a later stillValid check sees, so
	 * reordering these blocks would let stale objects survive.
	 */
	private synchronized void checkChanges()
	{
		if (_facts != null && ! _facts.stillValid(changes))
		{
			_facts = null;
			changes.addOption(4096);
		}
		if (_parent.useDerivedVars())
		{
			if (_derived != null  && ! _derived.stillValid(changes))
			{
				// Each derived variable is made underived before the set is dropped, so new facts
				// can derive it again; flags 4096 and 512 then tell the enumerated vars and solver
				// that the variable set changed.
				if (_derived.numDerived() > 0)
				{
					VarEnumeration ve = _derived.derivedVars();
					while (ve.hasMoreElements())
					{
						Variable var = ve.nextVar();			// for variables that were derived, but could have new facts leading to them being derived
						_derived.makeUnderived(var);
					}
					changes.addOption(4096);
					changes.addOption(512);
				}
				_derived = null;
			}
		}
		else if (_derived != null)
		{
			if (_derived.numDerived() > 0)
			{
				VarEnumeration ve = _derived.derivedVars();
				while (ve.hasMoreElements())
				{
					Variable var = ve.nextVar();			// for variables that were derived, but could have new facts leading to them being derived
					_derived.makeUnderived(var);
				}
				changes.addOption(4096);
				changes.addOption(512);
			}
			_derived = null;
		}
		if (_enums != null && ! _enums.stillValid(changes))
		{
			_enums = null;
			_order = null;
			changes.addOption(1024);
		}

		if (_solver != null && ! _solver.stillValid(changes))
		{									// replace the solver if its options are no longer valid
			
			// A running solver or translator is finished before untranslate, so the discarded
			// controller is not still working.
			if(solverStarted)
				finishSolver();
			if(translatorStarted)
				finishTranslator();
			translated = false;
			_solver.untranslate();
			_solver = null;
			createSolver();
		}
		// Short-circuits before touching _solver when the block above replaced it, because that
		// block also clears translated.
		if (translated && translationSucceeded && ! _solver.translationValid(changes))
		{				// need to start over if all had been translated and changes needed mean translation no long valid
			translated = false;
			_solver.untranslate();					//  throw away current translation 
		}

		if (changes.contains(256))
			_formula.clearEstimates();

		// All flags are used up in this one pass; a flag added after this point applies only to
		// the next check.
		changes.clear();
	}  // FormulaSolver.checkChanges/0

	private synchronized void createSolver()
	{
		// Runs checkChanges first. _solver stays null when no class is found or instantiation
		// fails, and every run-state flag is reset either way.
		checkChanges();
		_solver = null;
		Class solverClass = _parent.findSolverClass(_parent.currentSolverClass());
		if (solverClass == null)
			return;
		try
		{
			_solver = (SolverController) solverClass.newInstance();
			_solver.setController(this);
			_solver.setProgressorObserver(_progressBar);
		}
		catch (InstantiationException | IllegalAccessException ex)
		{
			_solver = null;
			_parent.message("Could not create the solver " + _parent.currentSolverClass() + ": " + ex);
		}
		translatorRunning = false;
		translated = false;
		translatorStarted = false;
		solverStarted = false;
		solverRunning = false;
	}  // FormulaSolver.createSolver/0

	private VarOrder createOrder()
	{
		VarOrder order = null;
		if (_solver != null)
			order = _solver.orderVars(_parent.currentOrderClass(), getEnumVars(), _parent.getScope());

		if (order != null)
			return order;

		if ((_parent.currentOrderClass()).equals("Largest First"))
			order = new SizeVarOrder(getEnumVars().variables(), _parent.getScope(), getEnumVars());
		if ((_parent.currentOrderClass()).equals("Smallest First"))
			order = new SmallVarOrder(getEnumVars().variables(), _parent.getScope(), getEnumVars());
		return order;
	}  // FormulaSolver.createOrder/0

}  // FormulaSolver/0
