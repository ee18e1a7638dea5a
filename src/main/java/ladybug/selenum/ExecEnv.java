package ladybug.selenum;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.engine.BadPeerClass;
import ladybug.engine.DerivedVars;
import ladybug.engine.EnumVars;
import ladybug.engine.FormulaSolver;
import ladybug.engine.Scope;
import ladybug.engine.Value;
import ladybug.engine.VarOrder;
import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.FormulaList;
import ladybug.parse.Term;
import ladybug.parse.TermEnumeration;
import ladybug.parse.TermList;
import ladybug.parse.TermSet;
import ladybug.parse.Type;
import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * Per-variable state of the enumeration solver. values, _generators, _testers, _comps and depends
 * are indexed by enumeration position and are permuted together by setVarOrder.
 */
public class ExecEnv {

	long valuesGenerated[];
	long casesGenerated[];
	private Generator _generators[];
	private Generator _baseGenerators[];
	private Tester	  _testers[];  // null means to check everything at variable position
	private Computation _comps[];
	private SelEnumSolver solver;
	private EnumVars enums;
	private DerivedVars derived;		// derived variables and their translation
	private TermSet  comps;	          // consists of the compiled info for each term seen
	private Scope scope;
	private Value values[];
	private VariableSet depends[];  	// variables each Computation depends on to be supplied
	private Computation constants;	// variable independent computations
	private VariableList genBounds;
	private Hashtable derivedVarSets; 	// cache of derived variable VariableSets
	private Hashtable derivedValues; 	// cache of derived variable Values
	private Hashtable computedTypes; 	// a hash table relating a variable to the type it has in
										// the Dnf.  If null, the original types are used.
	private Vector termsComputed; 	// the compiled terms, in order of compilation
	private String linesep = System.getProperty("line.separator");

	ExecEnv(SelEnumSolver solvr) {
		// System.getProperty returns null when the property is unset, so a newline is used
		// instead.
		if (linesep == null) linesep = "\n";
		solver = solvr;
		enums = solvr.getFormulaSolver().getEnumVars();
		derived = solvr.getFormulaSolver().getDerivedVars();
		derivedVarSets = new Hashtable();
		derivedValues = new Hashtable();
		comps = new TermSet();
		scope = solvr.getFormulaSolver().getParent().getScope();
		_generators = new Generator[enums.numVars()];
		_baseGenerators = new Generator[enums.numVars()];
		_comps = new Computation[enums.numVars()];
		// One slot at least: a formula over no enumerated variable is tested at position 0, also
		// when every variable is derived.
		_testers = new Tester[Math.max(enums.numVars(), 1)];
		valuesGenerated = new long[enums.numVars()];
		casesGenerated = new long[enums.numVars()];
		genBounds = new VariableList();
		constants = null;
		termsComputed = new Vector();
		values = new Value[enums.numVars()];
		// initialize the values and the dependency sets
		for ( int i= 0; i< enums.numVars(); i++) {
			Variable v = enums.findVar(i);
			Type ty = v.getType();
			values[i] = Value.createValue(ty, scope);
			values[i].setDescr(v.toString());
		}
		depends = new VariableSet[enums.numVars()];
		for ( int i= 0; i< enums.numVars(); i++) {
			depends[i] = new VariableSet(this);
		}
	}

	void reset() {
		// terminate any running generator
		for (int i = 0; i < enums.numVars(); i++) {
			// Every slot must hold a generator before reset is called. Only position 0 is reset
			// here.
			_generators[i].terminate();
			valuesGenerated[i] = 0;
			casesGenerated[i] = 0;
		}
		_generators[0].reset();
	}

	SelEnumSolver solver() {
		return solver;
	}

	// compile a term and update the values and dependencies
	// returns the existing value if it was already compiled
	Computation termValue( TermCompiler t) {
		Computation comp = testedTermValue(t);
		comp.require();
		return comp;
	}

	// The computation of a term that only tests and other terms read, and that may be undefined.
	Computation testedTermValue( TermCompiler t) {
		// Terms are cached by source, so each is compiled once and its Computation is shared.
		if (comps.contains(t.getSource())) {
			return (Computation)comps.tag(t.getSource());
		}
		Computation comp = t.compile(this);
		comps.putTerm(t.getSource(),comp);
		int index = comp.highestIndex();
		// A computation is filed under the highest variable position it needs; -1 means it needs
		// none.
		addComputation(comp, index);
		termsComputed.addElement(t);
		if (index >= 0) {
			// depends[index] collects the other positions that must already hold values.
			depends[index].unionInPlace(varSet(t.getSource())); // dependent on all these
			depends[index].removeIndexInPlace(index);			// but not on itself!
		}
		return comp;
	}

	DerivedVars getDerivedVars() {
		return derived;
	}

	EnumVars getEnumVars() {
		return enums;
	}

	Scope getScope() {
		return scope;
	}

	VariableList getGenBounds() {
		return genBounds;
	}

	Hashtable getComputedTypes() {
		return computedTypes;
	}

	void setComputedTypes(Hashtable ct) {
		computedTypes = ct;
	}

	// Depends, comps, and _testers may be INvalidated by this change.
	// do NOT call this unless a new call to compileTerms will be made
	// _generators and generated values stay in step, but may
	// need to be regenerated
	void setVarOrder(FormulaSolver fs, VarOrder ordering) {
		// now, fix all of the reordered stuff
		int num = enums.numVars(); 
		Value newValues[] = new Value[num];
		Generator newGenerators[] = new Generator[num];
		Tester newTesters[] = new Tester[_testers.length];
		Computation newComps[] = new Computation[num];
		VariableSet newDepends[] = new VariableSet[num];
		// Old slot i moves to the position the new ordering gives its variable. enums.findVar must
		// still reflect the old order here, which is why fs.setVarOrder is called last.
		for (int i = 0; i < num; i++) {
			Variable v = enums.findVar(i);
			int ix = ordering.indexOf(v);
			newValues[ix] = values[i];
			newGenerators[ix] = _generators[i];
			newTesters[ix] = _testers[i];
			newComps[ix] = _comps[i];
			newDepends[ix] = depends[i];
		}
		depends = newDepends;
		_comps = newComps;
		_testers = newTesters;
		_generators = newGenerators;
		values = newValues;
		fs.setVarOrder(ordering);		// reset the variables as required
	}


	Value getVarValue(Variable var) {
		if (enums.isEnumerated(var)) {
			int i = enums.findPosition(var);
			return values[i];
		}
		if (derived.isDerived(var)) {
			// Derived values are cached per variable after the first compilation.
			if (derivedValues.containsKey(var)) {
				return (Value)derivedValues.get(var);
			} else {
				Term t = derived.findEquiv(var);
				TermCompiler tc = null;
				try {
					tc = (TermCompiler)t.createPeer(solver.getPeerTable());
				} catch (BadPeerClass bpc) {
					// With no compiler peer for the term, the variable has no value.
					return null;
				}
				Computation comp = termValue(tc);
				Value v = comp.getValue();
				int ix = varIndex(var);
				// The description is set only when the value is not an enumerated variable's own
				// slot and is not already cached for another derived variable, so an existing name
				// is kept.
				if ((ix < 0 || !(v == values[ix])) &&
				     (!derivedValues.contains(v))) { // don't overwrite changed values
					v.setDescr(var.toString());
				}
				derivedValues.put(var,v);
				return v;
			}
		}
		return null;
	}

	// a variable index matches the starting point for generation
	// and computation.
	int varIndex(Variable var) {
		if (enums.isEnumerated(var)) {
			return enums.findPosition(var);
		} else if (derived.isDerived(var)) {
			VariableSet vset = varSet(var);
			return vset.highestIndex(); // caching performed by varSet
		} else {
			// internal error - var cant be found
		}
		// An unknown variable falls back to position 0.
		return 0;
	}

	VariableSet varSet(Variable var) {
		if (enums.isEnumerated(var)) {
			return new VariableSet(this, enums.findPosition(var));
		} else if (derived.isDerived(var)) {
			// Derived sets are cached. The definition is expanded recursively through any other
			// derived variables.
			if (derivedVarSets.containsKey(var)) {
				return (VariableSet)derivedVarSets.get(var);
			} else {
				Term t = derived.findEquiv(var);
				VariableList vl = t.vars();
				VariableSet vset = new VariableSet(this); // make sure, at least empty
				VarEnumeration e = vl.elements();
				while (e.hasMoreElements()) {
					Variable v = e.nextVar();
					vset.unionInPlace(varSet(v));
				}
				derivedVarSets.put(var,vset);
				return vset;
			}
		} else {
			// internal error - var cant be found
		}
		return null;
	}

	// gets the set of variables that control a given term.  In order to compute
	// its values, all of the component variables must be generated
	VariableSet varSet(Term term) {
		VariableList vars = term.vars();
		VariableSet vs = new VariableSet(this);
		VarEnumeration e = vars.elements();
		while (e.hasMoreElements()) {
			Variable v = e.nextVar();
			vs.unionInPlace(varSet(v));
		}
		// Variables in the term's constraint formulas also control its value.
		FormulaList constrains = term.constraints();
		FormulaEnumeration fe = constrains.elements();
		while (fe.hasMoreElements()) {
			Formula f = fe.nextFormula();
			vars = f.vars(null);  // formulas in a term do not have prenex
			e = vars.elements();
			while (e.hasMoreElements()) {
				vs.unionInPlace(varSet(e.nextVar()));
			}
		}
		return vs;
	}

    // gets the highest index associated with a term
	int varIndex(Term term) {
		VariableList vars = term.vars();
		// Stays -1 when the term has no variables, matching the constants slot in addComputation.
		int highest = -1;
		VarEnumeration e = vars.elements();
		while (e.hasMoreElements()) {
			Variable v = e.nextVar();
			if (varIndex(v) > highest) {
                highest = varIndex(v);
            }
		}
		return highest;
	}

	// gets the highest index associated with a formula
	int varIndex(Formula f) {
		VariableList vars = f.vars(null);	// No prenex variables
		// Stays -1 when the formula has no variables, matching the constants slot in
		// addComputation.
		int highest = -1;
		VarEnumeration e = vars.elements();
		while (e.hasMoreElements()) {
			Variable v = e.nextVar();
			if (varIndex(v) > highest) {
                highest = varIndex(v);
            }
		}
		return highest;
	}

	// tells whether the Value belongs to a derived or enumerated variable
	boolean valueForVar( Value val) {
		// Hashtable.contains compares cached derived values with equals; enumerated slots are
		// compared by identity.
		if (derivedValues.contains(val)) {
			return true;
		}
		for (int i = 0; i < enums.numVars(); i++) {
			if (values[i] == val) {
				return true;
			}
		}
		return false;
	}

	VariableSet[] getDepends() {
		return depends;
	}

	public String dumpTranslation() {
		String s = "Translation for "+solver.getController().getName()+linesep;
		s += dumpEnums()+linesep;
		s += linesep+solver.getController().dumpDerived()+linesep;
		s += linesep+dumpGens()+linesep;
		s += linesep+dumpGenBounds()+linesep;
		s += linesep+dumpTerms()+linesep;
		s += linesep+dumpComps()+linesep;
		s += linesep+dumpTests()+linesep;
		return s;
	}

	String dumpEnums() {
		String s = "Enumerated Variables"+linesep+linesep;
		int index = 0;
		VarEnumeration e = enums.elements();
		while (e.hasMoreElements()) {
			Variable v = e.nextVar();
			s += index+") "+v.toString()+"\t\t: "+v.getType().toString()+linesep;
			index++;
		}
		return s;
	}


	String dumpGenBounds() {
		String s = "Bounded Generation Bounds"+linesep+linesep;
		VarEnumeration e = genBounds.elements();
		while (e.hasMoreElements()) {
			Variable v = e.nextVar();
			BoundedGenInfo bgi = (BoundedGenInfo)genBounds.tag(v);
			int index = varIndex(v);
			s += v.toString()+" : "+v.getType().toString()+depends[index].toString()+linesep;
			TermList tl = bgi.getDRequired(); // must be in final domain
			if (tl != null) {
				TermEnumeration et = tl.elements();
				s += "\tMust include:"+linesep;
				while (et.hasMoreElements()) {
					Term t = et.nextTerm();
					s += "\t  "+t.toString()+linesep;
				}
			}
			tl = bgi.getDForbidden(); // must be excluded from final domain
			if (tl != null) {
				TermEnumeration et = tl.elements();
				s += "\tDomain must exclude:"+linesep;
				while (et.hasMoreElements()) {
					Term t = et.nextTerm();
					s += "\t  "+t.toString()+linesep;
				}
			}
			tl = bgi.getRForbidden(); // must be excluded from final range
			if (tl != null) {
				TermEnumeration et = tl.elements();
				s += "\tRange must exclude:"+linesep;
				while (et.hasMoreElements()) {
					Term t = et.nextTerm();
					s += "\t  "+t.toString()+linesep;
				}
			}
		}
		return s;
	}


	String dumpGens() {
		String s = "Generators:"+linesep+linesep;
		for (int i = 0; i < enums.numVars(); ++i) {
			Generator gen = _generators[i];
			Variable v = enums.findVar(i);
			s += "["+String.valueOf(i)+"] ("+v.toString()+": "+v.getType().toString()+") ";
			s += _generators[i].getClass().getName();
			// A wrapped or replaced generator also shows its base class.
			if (gen != _baseGenerators[i]) {
				s += " ("+_baseGenerators[i].getClass().getName()+")";
			}
			s += " "+String.valueOf(gen.totalGenValues())+"/";
			s += String.valueOf(gen.totalValues());
	 		s += linesep;
		}
		return s;
	}


	String dumpTerms() {
		String s = "Terms Computed:"+linesep+linesep;
				Enumeration e = termsComputed.elements();
				while (e.hasMoreElements()) {
					TermCompiler tc = (TermCompiler)(e.nextElement());
					Computation c = (Computation)comps.tag(tc.getSource());
					Value v = c.getValue();
					// Values of variables are listed elsewhere, so only intermediate results are
					// shown here.
					if (!valueForVar(v)) {
						s += v.getDescr()+": "+v.getType().toString()+" = "+tc.toString()+linesep;
				    }
				}
		return s;
	}

	String dumpComps() {
		String s = "Computations"+linesep+linesep;
		if (constants != null) {
			s += "[constants] "+linesep;
			s += constants.toString();
		}
		for (int i = 0; i < enums.numVars(); ++i) {
			Computation comp = _comps[i];
			Variable v = enums.findVar(i);
			s += "["+String.valueOf(i)+"] ("+v.toString()+")"+linesep;
			if (comp != null) {
				s += comp.toString();
			}
		}
		return s;
	}

	String dumpTests() {
		String s = "Tests"+linesep+linesep;
		for (int i = 0; i < enums.numVars(); ++i) {
			Tester test = _testers[i];
			Variable v = enums.findVar(i);
			s += "["+String.valueOf(i)+"] ("+v.toString()+")";
			s += " [-"+depends[i].toString()+"]"+linesep;
			if (test != null) {
				s+=test.toString();
			}
		}
		return s;
	}

	String dumpAverages() {
		String s = "Average values generated"+linesep+linesep;
		for (int i = 0; i < enums.numVars(); i++) {
			Variable v = enums.findVar(i);
			s += v.getName() + " : ";
			if (i==0) {
				s += String.valueOf(valuesGenerated[i]);
			} else {
				// Later positions report values per case of the previous position, e.g. 30 values
				// over 10 cases gives 3.0. With zero cases, the double division gives NaN or
				// Infinity instead of throwing.
				s += String.valueOf((double)valuesGenerated[i]/(double)casesGenerated[i-1]);
			}
			s += " ("+String.valueOf(valuesGenerated[i])+" : "+String.valueOf(casesGenerated[i])+")"+linesep;
		}
		return s;
	}

	String dumpComputedTypes() {
		if (computedTypes == null) return "Using original types";
		String s = "Computed Types"+linesep;
		Enumeration e = computedTypes.keys();
		while (e.hasMoreElements()) {
			Variable v = (Variable) e.nextElement();
			Type t = (Type)computedTypes.get(v);
			s += v.getName()+" :  "+t.toString()+linesep;
		}
		return s;
	}

	Generator[] generators() {
		return _generators;
	}

	Generator[] baseGenerators() {
		return _baseGenerators;
	}

	void  setGenerator(Generator gen, int i) {
		_generators[i] = gen;
	}

	Computation getConstantComps() {
		return constants;
	}

	Computation[] computations() {
		return _comps;
	}

	// links the computation into the list for index i;
	// index -1 holds the variable independent computations
	void addComputation( Computation c, int i) {
		// Computations for one index form a linked chain, and the first one becomes its head.
		if (i == -1) {
			if (constants == null) {
				constants = c;
			} else {
				constants.link(c);
			}
			return;
		}
		if (_comps[i] == null) {
			_comps[i] = c;
		} else {
			_comps[i].link(c);
		}
	}

	Tester[] testers() {
		return _testers;
	}

	void setTester(Tester test, int i) {
		_testers[i] = test;
	}



}
