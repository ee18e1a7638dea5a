package ladybug.selenum;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import ladybug.engine.Assignment;
import ladybug.engine.DebugOption;
import ladybug.engine.DumpOption;
import ladybug.engine.EnumVars;
import ladybug.engine.InfoDescr;
import ladybug.engine.LadyBug;
import ladybug.engine.LongScalarInfoDescr;
import ladybug.engine.OptionSet;
import ladybug.engine.SchemaSolver;
import ladybug.engine.Solver;
import ladybug.engine.SolverController;
import ladybug.engine.Translator;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.AssocTerm;
import ladybug.parse.BinaryTerm;
import ladybug.parse.Comparison;
import ladybug.parse.CompoundFormula;
import ladybug.parse.ConstantFormula;
import ladybug.parse.ConstantTerm;
import ladybug.parse.EmptyTerm;
import ladybug.parse.IdTerm;
import ladybug.parse.Predicate;
import ladybug.parse.RelDisplay;
import ladybug.parse.ScalarConstTerm;
import ladybug.parse.SetDisplay;
import ladybug.parse.Tree;
import ladybug.parse.UnaryTerm;
import ladybug.parse.UnivTerm;
import ladybug.parse.VarEnumeration;
import ladybug.parse.VarTerm;
import ladybug.parse.Variable;

/**
 * The selective enumeration solver. The facts of a clause are compiled
 * (by a Compiler) into a generator for each enumerated variable, and
 * computations and testers placed at the enumeration level of the last
 * variable they read. The search then enumerates the variables in order,
 * testing each fact as soon as its variables have values, and reports
 * every combination that passes all tests.
 *
 */
public class SelEnumSolver extends SolverController {

	// Options read by Compiler and ExecEnv

	/** symmetry breaking: iso generators and colorings */
	boolean useIsoElim = true;
	/** structural colorings instead of atomic ones */
	boolean useStructural = false;
	/** generate from the computed (merged delegate) types */
	boolean useComputedTypes = false;
	/** short circuit: test each fact at the level of its last variable */
	boolean useSC = true;
	/** order the variables by ordering constraints */
	boolean constraintOrder = true;
	/** bounded generation */
	boolean useBGen = true;

	// debugging flags
	boolean debugTimes = false;
	boolean debugExpected = false;
	boolean debugProbability = false;
	boolean debugOrder = false;

	public final static String IsoElimToggle = "Symmetry Elimination";
	public final static String StructuralToggle = "Structural Coloring";
	public final static String ComputedTypesToggle = "Computed Types";
	public final static String ShortCircuitToggle = "Short Circuiting";
	public final static String ConstraintOrderToggle = "Constraint Ordering";
	public final static String BoundedGenToggle = "Bounded Generation";

	public final static String DebugTimes = "Debug Translation Times";
	public final static String DebugExpected = "Debug Expected Cases";
	public final static String DebugProbability = "Debug Probabilities";
	public final static String DebugOrder = "Debug Variable Order";

	/** the toggles of the schema solver, also shown with ours */
	private final static String[] schemaToggles = {
		SchemaSolver.DerivedVarToggle, SchemaSolver.NormalizeToggle,
		SchemaSolver.ClosureToggle, SchemaSolver.MultiClosureToggle,
		SchemaSolver.OptimDerivedToggle };

	private final static String[] solverToggles = {
		IsoElimToggle, StructuralToggle, ComputedTypesToggle,
		ShortCircuitToggle, ConstraintOrderToggle, BoundedGenToggle };

	/** maps each Term and Formula class to its compiler peer class */
	private static Hashtable peerTable;

	static {
		peerTable = new Hashtable();
		Class tc = TermCompiler.class;
		peerTable.put(BinaryTerm.class, tc);
		peerTable.put(AssocTerm.class, tc);
		peerTable.put(UnaryTerm.class, tc);
		peerTable.put(VarTerm.class, tc);
		peerTable.put(ConstantTerm.class, tc);
		peerTable.put(ScalarConstTerm.class, tc);
		peerTable.put(SetDisplay.class, tc);
		peerTable.put(RelDisplay.class, tc);
		peerTable.put(UnivTerm.class, tc);
		peerTable.put(EmptyTerm.class, tc);
		peerTable.put(IdTerm.class, tc);
		Class fc = FormulaCompiler.class;
		peerTable.put(Comparison.class, fc);
		peerTable.put(Predicate.class, fc);
		peerTable.put(ConstantFormula.class, fc);
		peerTable.put(CompoundFormula.class, fc);
	}

	/** state of the current translation */
	private ExecEnv _env;
	private Compiler _compiler;
	private DebugOption _debugOptions;
	private DumpOption _dumpOptions;
	/** set when an option changed since the last translation */
	private boolean _optionsChanged;
	/** the order of the enumerated variables when translation finished */
	private Variable _transOrder[];

	/**
	 * constructs a solver; the FormulaSolver is set afterwards with
	 * setController
	 *
	 */
	public SelEnumSolver() {
		super();
		_optionsChanged = false;
	}

	// ---------------------------------------------------------------
	// services for Compiler and ExecEnv

	/**
	 * maps the class of each Term and Formula to its compiler peer class
	 *
	 */
	Hashtable getPeerTable() {
		return peerTable;
	}

	/**
	 * the environment of the current translation
	 *
	 */
	ExecEnv getEnv() {
		return _env;
	}

	/**
	 * starts a new translation with a fresh environment
	 *
	 */
	void reset() {
		_env = new ExecEnv(this);
		_optionsChanged = false;
	}

	// ---------------------------------------------------------------
	// SolverController

	public void setToggleOption(String optionName, boolean optionValue) {
		for (int i = 0; i < schemaToggles.length; i++) {
			if (schemaToggles[i].equals(optionName)) {
				getFormulaSolver().getParent().setToggleOption(optionName, optionValue);
				return;
			}
		}
		if (optionName.equals(IsoElimToggle))
			useIsoElim = optionValue;
		else if (optionName.equals(StructuralToggle))
			useStructural = optionValue;
		else if (optionName.equals(ComputedTypesToggle))
			useComputedTypes = optionValue;
		else if (optionName.equals(ShortCircuitToggle))
			useSC = optionValue;
		else if (optionName.equals(ConstraintOrderToggle))
			constraintOrder = optionValue;
		else if (optionName.equals(BoundedGenToggle))
			useBGen = optionValue;
		else
			return;
		// the translation depends on all of these
		_optionsChanged = true;
		untranslate();
	}

	public boolean getToggleOption(String optionName) {
		for (int i = 0; i < schemaToggles.length; i++) {
			if (schemaToggles[i].equals(optionName))
				return getFormulaSolver().getParent().getToggleOption(optionName);
		}
		if (optionName.equals(IsoElimToggle))
			return useIsoElim;
		if (optionName.equals(StructuralToggle))
			return useStructural;
		if (optionName.equals(ComputedTypesToggle))
			return useComputedTypes;
		if (optionName.equals(ShortCircuitToggle))
			return useSC;
		if (optionName.equals(ConstraintOrderToggle))
			return constraintOrder;
		if (optionName.equals(BoundedGenToggle))
			return useBGen;
		return false;
	}

	public String[] getToggleOptions() {
		String all[] = new String[schemaToggles.length + solverToggles.length];
		System.arraycopy(schemaToggles, 0, all, 0, schemaToggles.length);
		System.arraycopy(solverToggles, 0, all, schemaToggles.length, solverToggles.length);
		return all;
	}

	/**
	 * adds the cases and the values generated so far in the clause
	 * being checked
	 */
	public InfoDescr[] statusInfo(InfoDescr[] superinfo) {
		InfoDescr all[] = new InfoDescr[superinfo.length + 2];
		System.arraycopy(superinfo, 0, all, 0, superinfo.length);
		all[superinfo.length] = new LongScalarInfoDescr("Cases", "9,999,999,999") {
			protected long getValue() { return generated(true); }
		};
		all[superinfo.length + 1] = new LongScalarInfoDescr("Values", "9,999,999,999") {
			protected long getValue() { return generated(false); }
		};
		return all;
	}

	/**
	 * the complete cases (values of the last variable) or all values
	 * generated by the solver of the clause now being checked
	 */
	private long generated(boolean cases) {
		SolverController current = currentSolver();
		if (!(current instanceof SelEnumSolver))
			return 0;
		ExecEnv env = ((SelEnumSolver) current)._env;
		if (env == null || env.valuesGenerated.length == 0)
			return 0;
		long values[] = env.valuesGenerated;
		if (cases)
			return values[values.length - 1];
		long sum = 0;
		for (int i = 0; i < values.length; i++)
			sum += values[i];
		return sum;
	}

	public DebugOption debugOptions() {
		if (_debugOptions == null)
			_debugOptions = new SelEnumDebug();
		return _debugOptions;
	}

	public DumpOption dumpOptions() {
		if (_dumpOptions == null)
			_dumpOptions = new SelEnumDump();
		return _dumpOptions;
	}

	public String dumpTranslation() {
		if (!translate() || _env == null)
			return "Not translated" + Tree.linesep();
		return _env.dumpTranslation();
	}

	public String dumpEnums() {
		if (!translate() || _env == null)
			return "Not translated" + Tree.linesep();
		return _env.dumpEnums();
	}

	/**
	 * The translation depends on the facts, derived and enumerated
	 * variables, scope, order class and this solver's options. A change
	 * of variable order (2048) invalidates it only when the order now
	 * differs from the one the translation produced, since translation
	 * itself sets the order.
	 */
	public boolean translationValid(OptionSet currOptions) {
		if (_optionsChanged || _env == null)
			return false;
		int codes[] = { 16, 32, 256, 512, 1024, 4096, 8192 };
		for (int i = 0; i < codes.length; i++) {
			if (currOptions.contains(codes[i]))
				return false;
		}
		if (currOptions.contains(2048) && !sameOrder())
			return false;
		return true;
	}

	public boolean stillValid(OptionSet currentOptions) {
		return true;
	}

	public OptionSet requiredOptions() {
		return new OptionSet();
	}

	public OptionSet disallowedOptions() {
		return new OptionSet();
	}

	/**
	 * the search of the current run; each run gets a new one, so that a
	 * run the controller has finished can tell
	 */
	protected Solver getSolver() {
		return solver != null ? solver : new Search();
	}

	protected Translator getTranslator() {
		if (_compiler == null)
			_compiler = new Compiler(this);
		return _compiler;
	}

	/**
	 * records the order of the enumerated variables, then passes the
	 * notification on
	 */
	public void finishedTranslation() {
		if (_env != null) {
			EnumVars enums = _env.getEnumVars();
			_transOrder = new Variable[enums.numVars()];
			for (int i = 0; i < _transOrder.length; i++)
				_transOrder[i] = enums.findVar(i);
		}
		super.finishedTranslation();
	}

	/** true if the variables are still in the order translation left */
	private boolean sameOrder() {
		if (_transOrder == null)
			return false;
		EnumVars enums = getFormulaSolver().getEnumVars();
		if (enums != _env.getEnumVars() || enums.numVars() != _transOrder.length)
			return false;
		for (int i = 0; i < _transOrder.length; i++) {
			if (enums.findVar(i) != _transOrder[i])
				return false;
		}
		return true;
	}

	// ---------------------------------------------------------------
	// the search

	/**
	 * The enumeration: the variables are enumerated in order through
	 * their generators. After each new value at a level, the
	 * computations of that level run, and (with short circuiting) its
	 * tests; a value that fails is skipped. Each combination reaching
	 * the last level and passing all tests is reported as a model.
	 */
	class Search extends Solver {
		/** the generators of the current run, for progress reports */
		private Generator _gens[];
		/** the level being enumerated */
		private volatile int _level;
		private volatile boolean _done;

		Search() {
			super(SelEnumSolver.this);
			_done = false;
		}

		public void solve() {
			ExecEnv env = _env;
			if (env == null)
				return;
			_done = false;
			try {
				search(env);
			} catch (RuntimeException e) {
				LadyBug.consoleMessage("Error in solver: " + e.toString());
			} finally {
				_done = true;
			}
		} // solve

		private void search(ExecEnv env) {
			// every variable of the formula gets its value before the run,
			// so that derived variables are compiled into the chains
			Vector vars = new Vector();
			Vector vals = new Vector();
			VarEnumeration ve = SelEnumSolver.this.getFormulaSolver().getVars();
			while (ve.hasMoreElements()) {
				Variable v = ve.nextVar();
				Value val = env.getVarValue(v);
				if (val != null) {
					vars.addElement(v);
					vals.addElement(val);
				}
			}

			Generator gens[] = env.generators();
			Computation comps[] = env.computations();
			Tester tests[] = env.testers();
			int n = gens.length;
			_gens = gens;
			_level = 0;

			Computation consts = env.getConstantComps();
			if (consts != null) {
				try {
					consts.evaluate();
				} catch (ValueError err) {
					return;
				}
			}
			if (n == 0) {
				if (testAll(tests))
					SelEnumSolver.this.foundSolution(model(vars, vals));
				return;
			}

			env.reset();
			int i = 0;
			// a run the controller has finished stops here: Thread.stop resumes a paused
			// search before it kills it
			while (i >= 0 && SelEnumSolver.this.solver == this) {
				_level = i;
				Generator gen = gens[i];
				if (!gen.hasMoreElements()) {
					i--;
					continue;
				}
				try {
					gen.nextValue();
				} catch (NoSuchElementException nse) {
					i--;
					continue;
				}
				env.valuesGenerated[i]++;
				if (comps[i] != null) {
					try {
						comps[i].evaluate();
					} catch (ValueError err) {
						continue;
					}
				}
				if (useSC && tests[i] != null && !tests[i].test())
					continue;
				env.casesGenerated[i]++;
				if (i < n - 1) {
					gens[i + 1].reset();
					i++;
					continue;
				}
				if (!useSC && !testAll(tests))
					continue;
				if (!SelEnumSolver.this.foundSolution(model(vars, vals)))
					return;
			}
		} // search

		/** true if every tester passes */
		private boolean testAll(Tester tests[]) {
			for (int j = 0; j < tests.length; j++) {
				if (tests[j] != null && !tests[j].test())
					return false;
			}
			return true;
		}

		/** a model of the current values (Assignment stores copies) */
		private Assignment model(Vector vars, Vector vals) {
			Assignment model = new Assignment();
			for (int j = 0; j < vars.size(); j++)
				model.setValue((Variable) vars.elementAt(j), (Value) vals.elementAt(j));
			return model;
		}

		/**
		 * the fraction of the cases enumerated so far, counting each
		 * level as a digit of a mixed-radix number
		 */
		public double pctCompleted() {
			if (_done)
				return 1.0;
			Generator gens[] = _gens;
			if (gens == null)
				return 0.0;
			int level = _level;
			double pct = 0.0;
			double weight = 1.0;
			for (int k = 0; k <= level && k < gens.length; k++) {
				long total = gens[k].totalValues();
				long got = gens[k].valuesGend();
				if (total <= 0)
					break;
				double before = (got > 0 ? got - 1 : 0);
				pct += weight * before / total;
				weight /= total;
			}
			if (pct < 0.0)
				return 0.0;
			if (pct > 1.0)
				return 1.0;
			return pct;
		}
	} // Search

	// ---------------------------------------------------------------
	// debugging and information options

	/**
	 * The debugging options: the four of every solver, and the
	 * translation reports of this solver.
	 */
	class SelEnumDebug extends DebugOption {
		SelEnumDebug() {
			super(SelEnumSolver.this);
		}

		public String[] debugOptions() {
			String opts[] = { debugFacts, debugClose, debugDerived, skipClause,
							  DebugTimes, DebugExpected, DebugProbability, DebugOrder };
			return opts;
		}

		public boolean setDebug(String option, boolean value) {
			if (option.equals(DebugTimes))
				debugTimes = value;
			else if (option.equals(DebugExpected))
				debugExpected = value;
			else if (option.equals(DebugProbability))
				debugProbability = value;
			else if (option.equals(DebugOrder))
				debugOrder = value;
			else
				return super.setDebug(option, value);
			return true;
		}

		public boolean getDebug(String option) {
			if (option.equals(DebugTimes))
				return debugTimes;
			if (option.equals(DebugExpected))
				return debugExpected;
			if (option.equals(DebugProbability))
				return debugProbability;
			if (option.equals(DebugOrder))
				return debugOrder;
			return super.getDebug(option);
		}

		public boolean debugDefined(String option) {
			if (ownOption(option))
				return true;
			return super.debugDefined(option);
		}

		public boolean isGlobal(String option) {
			if (ownOption(option))
				return false;
			return super.isGlobal(option);
		}

		private boolean ownOption(String option) {
			return option.equals(DebugTimes) || option.equals(DebugExpected)
				|| option.equals(DebugProbability) || option.equals(DebugOrder);
		}
	} // SelEnumDebug

	public final static String DumpGens = "Generators";
	public final static String DumpGenBounds = "Generator Bounds";
	public final static String DumpTerms = "Terms";
	public final static String DumpComps = "Computations";
	public final static String DumpTests = "Tests";
	public final static String DumpAverages = "Average Values";
	public final static String DumpComputedTypes = "Computed Types";

	private final static String[] solverDumps = {
		DumpGens, DumpGenBounds, DumpTerms, DumpComps, DumpTests,
		DumpAverages, DumpComputedTypes };

	/**
	 * The information dumps: those of every solver, and the parts of
	 * this solver's translation.
	 */
	class SelEnumDump extends DumpOption {
		SelEnumDump() {
			super(SelEnumSolver.this);
		}

		public String[] allDumpCommands() {
			String base[] = super.allDumpCommands();
			String all[] = new String[base.length + solverDumps.length];
			System.arraycopy(base, 0, all, 0, base.length);
			System.arraycopy(solverDumps, 0, all, base.length, solverDumps.length);
			return all;
		}

		public boolean dumpValue(boolean first, String command) {
			int which = -1;
			for (int i = 0; i < solverDumps.length; i++)
				if (solverDumps[i].equals(command))
					which = i;
			if (which < 0)
				return super.dumpValue(first, command);
			if (!translated())
				return true;
			String text;
			switch (which) {
			case 0:
				text = _env.dumpGens();
				break;
			case 1:
				text = _env.dumpGenBounds();
				break;
			case 2:
				text = _env.dumpTerms();
				break;
			case 3:
				text = _env.dumpComps();
				break;
			case 4:
				text = _env.dumpTests();
				break;
			case 5:
				text = _env.dumpAverages();
				break;
			default:
				text = _env.dumpComputedTypes();
				break;
			}
			ss.message(command + " for " + fs.getName() + ":" + Tree.linesep() + text);
			return true;
		}
	} // SelEnumDump
} // SelEnumSolver
