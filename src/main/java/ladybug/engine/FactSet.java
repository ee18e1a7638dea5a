package ladybug.engine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.parse.BinaryOperator;
import ladybug.parse.BinaryTerm;
import ladybug.parse.Comparison;
import ladybug.parse.ConstantFormula;
import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.FormulaIndex;
import ladybug.parse.FormulaList;
import ladybug.parse.FormulaSet;
import ladybug.parse.PartitionType;
import ladybug.parse.Predicate;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarConstTerm;
import ladybug.parse.SetDisplay;
import ladybug.parse.SetType;
import ladybug.parse.SimpleFormulaEnum;
import ladybug.parse.TermList;
import ladybug.parse.Tree;
import ladybug.parse.Type;
import ladybug.parse.TypeConflict;
import ladybug.parse.UnaryOperator;
import ladybug.parse.VarEnumeration;
import ladybug.parse.VarTerm;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;
import ladybug.parse.sym;
import ladybug.util.ProgressorObserver;

/**
* A set of known facts is what drives the LadyBug FormulaSolver
*/
public class FactSet implements Progressor
{
	private Formula[]		_facts;
	private int				_numFacts;
	private int				_allocFacts;
	private static final int	allocSize	= 50;
	private Vector			_tested;
	private Vector			_impliedBy;
	private Vector			_implies;
	private FormulaSolver	controller;		// we need the info about constants
	private FormulaSet		hash;
	private boolean			debugFacts;
	private FormulaSet		negations;
	private RuleSuite		closureRules;	// get some implications between facts
	private Hashtable		findex;			// primary keys to list of formulae
	private boolean			isFalse;		// at some point we found a false fact
	private VariableList	vars;			// list of variables used
	private ProgressorObserver	_pbar;		// progressbar we report to
	private int				baseFormulae;	// For guessing total progress % of fact-finding
	private int				formulaeConsidered; // Number formulae we've looked at to generate facts

	public FactSet(FormulaSolver fs, RuleSuite rules,
				   boolean debugIt, ProgressorObserver pbar)
	{
		// this() resets _pbar to null, so every field is assigned only after it. computeFacts runs
		// last because it needs controller, closureRules and _pbar.
		this();
		controller = fs;
		closureRules = rules;
		debugFacts = debugIt;
		_pbar = pbar;
		computeFacts();
	}
	
	// private blank slate
	private FactSet()
	{
		_facts = new Formula[allocSize];
		_numFacts = 0;
		_allocFacts = allocSize;
		_tested = new Vector();
		_impliedBy = new Vector();
		_implies = new Vector();
		hash = new FormulaSet();		// maps facts to an index
		negations = new FormulaSet();	// maps negated facts back to the orig fact
		this.isFalse = false;
		findex = new Hashtable();
		vars = new VariableList();
		_pbar = null;
		baseFormulae = 0;
		formulaeConsidered = 0;
		
	}
	
	public double pctCompleted()
	{
		// Before computeFacts sets baseFormulae, this reports 0.0 instead of dividing by zero.
		if (baseFormulae == 0)
			return 0.0;
		return (double) formulaeConsidered / baseFormulae;
	}
		
	public FactSet copy()
	{
		FactSet facts = new FactSet();
		facts._facts = new Formula[this._allocFacts];
		for (int i = 0; i < this._numFacts; i++)
			facts._facts[i] = this._facts[i];	// duplicates not a problem
		facts._allocFacts = this._allocFacts;
		facts._numFacts = this._numFacts;
		// Vector.clone and Hashtable.clone copy only the outer container, so the lists inside
		// _impliedBy, _implies, findex and the tags of vars are copied too: facts added to the copy
		// must not reach this set's records.
		facts._tested = (Vector) this._tested.clone();
		facts._impliedBy = (Vector) this._impliedBy.clone();
		facts._implies = (Vector) this._implies.clone();
		for (int i = 0; i < this._numFacts; i++)
		{
			if (this._impliedBy.elementAt(i) != null)
				facts._impliedBy.setElementAt(((Vector) this._impliedBy.elementAt(i)).clone(), i);
			if (this._implies.elementAt(i) != null)
				facts._implies.setElementAt(((FormulaList) this._implies.elementAt(i)).copy(), i);
		}
		facts.hash = this.hash.copy();
		facts.negations = this.negations.copy();
		facts.isFalse = this.isFalse;
		facts.controller = this.controller;	// just a pointer
		facts.findex = (Hashtable) this.findex.clone();
		Enumeration keys = this.findex.keys();
		while (keys.hasMoreElements())
		{
			Object k = keys.nextElement();
			facts.findex.put(k, ((FormulaList) this.findex.get(k)).copy());
		}
		facts.vars = this.vars.copy();
		VarEnumeration ve = this.vars.elements();
		while (ve.hasMoreElements())
		{
			Variable v = ve.nextVar();
			facts.vars.addVar(v, ((FormulaList) this.vars.tag(v)).copy());
		}
		// debugFacts & ruleSet not copied
		return facts;
	}
	
	public FormulaEnumeration facts()
	{
		if (containsFalse())
			return new SimpleFormulaEnum(this._facts, 0);
		else
			return new SimpleFormulaEnum(this._facts, this._numFacts);
	}

	public FormulaEnumeration facts(FormulaIndex index)
	{
		if (containsFalse())
			return new SimpleFormulaEnum(this._facts, 0);
		Object k = index.primaryKey();
		FormulaList fl;
		// An absent key gets a new empty list that is not stored in findex, so nothing is added to
		// the index.
		if (findex.containsKey(k))
			fl = (FormulaList) findex.get(k);
		else
			fl = new FormulaList();
		return fl.elements();
	}
	
	public FormulaEnumeration facts(Variable var)
	{
		if (containsFalse())
			return new SimpleFormulaEnum(this._facts, 0);
		FormulaList fl;
		// Same as the index lookup: an unknown variable yields an empty, unstored list.
		if (vars.contains(var))
			fl = (FormulaList) vars.tag(var);
		else
			fl = new FormulaList();
		return fl.elements();
	}
	
	public int size()
	{
		return _numFacts;
	}
	
	public int numVars()
	{
		return vars.size();
	}
	
	public boolean stillValid(OptionSet changes)
	{
		// Every path returns true. The 256 option only makes each fact drop its estimates.
		if (changes.contains(256))
		{
			FormulaEnumeration fe = facts();
			while (fe.hasMoreElements())
				fe.nextFormula().clearEstimates();
			return true;
		}
		else
			return true;
	}

	public boolean containsFalse()
	{
		return this.isFalse;
	}
	
	public String toString()
	{
		String s = "Known facts" + Tree.linesep();
		FormulaEnumeration e = facts();
		int n = 0;
		while (e.hasMoreElements())
		{
			Formula f = e.nextFormula();
			String factStr = n++ + ")";
			Vector vimpl = derivations(f);
			// A "*" marks a fact with no recorded derivation, that is, a base fact. The line under
			// each derived fact lists each derivation as comma-separated fact numbers, each group
			// preceded by four spaces.
			if (vimpl == null)
				factStr += "* ";
			else
				factStr += "  ";
			factStr += f.toString() + Tree.linesep();
			if (vimpl != null) {
				Enumeration vfl = vimpl.elements();
				while (vfl.hasMoreElements()) {
					factStr += "    ";
					FormulaList fl = (FormulaList) vfl.nextElement();
					FormulaEnumeration ef = fl.elements();
					boolean firstF = true;
					while (ef.hasMoreElements())
					{
						Formula impl = ef.nextFormula();
						if (firstF)
							firstF = false;
						else
							factStr += ",";
						factStr += ((Integer) hash.tag(impl)).intValue();
					}
				}
				factStr += Tree.linesep();
			}
			s += factStr;
		}
		return s + Tree.linesep();
	}
	
	// is af's negation a known fact?
	public boolean containsNegated(Formula af)
	{
		Formula neg = af.negated();
		return hash.contains(neg);
	}
	
	// does the hash contain af as a fact?
	public boolean containsEquiv(Formula af)
	{
		return hash.contains(af);
	}
	
	// mark all facts as un-tested (eg, at the start of a tree search)
	public void clearTested()
	{
		// Leaves every fact known but untested. The vector size stays equal to _numFacts.
		for (int i = 0; i < this._tested.size(); i++)
			this._tested.setElementAt(Boolean.FALSE, i);
	}
	
	// returns true if current formula is marked as definitely tested
	public boolean isMarkedTested(Formula af)
	{
		// Unlike isTested, this looks only at the fact's own flag and ignores what it was derived
		// from.
		if (!hash.contains(af))
			return false;
		int index = ((Integer) hash.tag(af)).intValue();
		return ((Boolean) this._tested.elementAt(index)).booleanValue();
	}

	// returns true if af was tested
	public boolean isTested(Formula af)
	{
		if (!hash.contains(af))
			return false;
		int index = ((Integer) hash.tag(af)).intValue();
		// An explicit mark counts first. Otherwise the fact counts as tested when a formula it was
		// derived from is marked.
		if (((Boolean) this._tested.elementAt(index)).booleanValue())
			return true;
		else if (this._impliedBy.elementAt(index) == null)
			return false;
		// we're marked untested, but if any of the things this was implied
		// by is tested, then this should also be considered tested
		FormulaList implied = (FormulaList) this._impliedBy.elementAt(index);
		FormulaEnumeration e = implied.elements();
		while (e.hasMoreElements())
			if (isMarkedTested(e.nextFormula()))
				return true;
		return false;
	}
	
	// note that a fact is now tested
	public void markTested(Formula af)
	{
		if (!hash.contains(af))
			return;
		int index = ((Integer) hash.tag(af)).intValue();
		this._tested.setElementAt(Boolean.TRUE, index);
	}
	
	// take off the tested flag
	public void markNotTested(Formula af)
	{
		if (!hash.contains(af))
			return;
		int index = ((Integer) hash.tag(af)).intValue();
		this._tested.setElementAt(Boolean.FALSE, index);
	}
	
	// what sets of facts are known to imply af?
	// a null entry means given as initial parameter (no implication)
	public Vector derivations(Formula af)
	{
		if (!hash.contains(af))
			return null;
		int index = ((Integer) hash.tag(af)).intValue();
		return (Vector) this._impliedBy.elementAt(index);
	}
	
	// is it known that base (directly or transitively) implies derivation?
	public boolean isImpliedBy(Formula derivation, Formula base)
	{
		if (!hash.contains(derivation))
			return false;
		int index = ((Integer) hash.tag(derivation)).intValue();
		Vector implications = (Vector) this._impliedBy.elementAt(index);
		if (implications == null)
			return false;
		Enumeration fls = implications.elements();
    	while (fls.hasMoreElements())
    	{
    		FormulaList fl = (FormulaList) fls.nextElement();
	    	if (fl.containsEquiv(base))
    			return true;
    		// else, see if any of the facts in fl implied by base
    		FormulaEnumeration forms = fl.elements();
    		// Walks the implication chains depth first. This ends only because markImpliedBy
    		// refuses links that would close a loop.
    		while (forms.hasMoreElements())
	    		if (isImpliedBy(forms.nextFormula(), base))
	    			return true;
   		}
   		return false;
	}
	
	// what facts does af, if known to be true, also imply?
	public FormulaList implies(Formula af)
	{
		if (!hash.contains(af))
			return null;
		int index = ((Integer) hash.tag(af)).intValue();
		return (FormulaList) this._implies.elementAt(index);
	}
	
	// note that af is implied by impl
	public void markImpliedBy(Formula af, Formula impl)
	{
		// never mark af as implied by itself
		if (af.equiv(impl))
			return;
			
		// don't record circular implications
		if (isImpliedBy(impl, af))
			return;
		
		// update the bookkeeping
		if (hash.contains(impl))
		{
			int index = ((Integer) hash.tag(impl)).intValue();
			FormulaList fl;
			if (this._implies.elementAt(index) == null)
			{
				fl = new FormulaList();
				this._implies.setElementAt(fl, index);
			}
			else
			{
				fl = (FormulaList) this._implies.elementAt(index);
				if (fl.contains(af))
					return;		// don't need to mark it again
			}
			fl.addFormula(af);
		}
		if (hash.contains(af))
		{
			int index = ((Integer) hash.tag(af)).intValue();
			Vector v;
			if (this._impliedBy.elementAt(index) == null)
			{
				v = new Vector();
				this._impliedBy.setElementAt(v, index);
			}
			else
				v = (Vector) this._impliedBy.elementAt(index);
			v.addElement(new FormulaList(impl));
		}
	}
	
	// note that af is implied by the implications in fl
	public void markImpliedBy(Formula af, FormulaList impl)
	{
		if (!hash.contains(af))
			return;
		
		// don't record circular implications
		FormulaEnumeration forms = impl.elements();
		while (forms.hasMoreElements())
			if (isImpliedBy(forms.nextFormula(), af))
				return;
		
		// update the bookkeeping
		int index = ((Integer) hash.tag(af)).intValue();
		Vector v;
		if (this._impliedBy.elementAt(index) == null)
		{
			v = new Vector();
			this._impliedBy.setElementAt(v, index);
		}
		else
			v = (Vector) this._impliedBy.elementAt(index);
		// Only af's derivations change here. The members of impl do not get af added to their
		// _implies lists.
		v.addElement(impl.copy());
	}
	
	private boolean allowNewFact(Formula af)
	{
		if (containsFalse())
			return false;		// nothing can be learned from now-false facts set
			
		// handle a constant True or False fact
		if (af instanceof ConstantFormula)
		{
			ConstantFormula cf = (ConstantFormula) af;
			if (!cf.value())
			{
				// Once isFalse is set it is never cleared. Every later add is refused, and the
				// facts() methods return nothing.
				this.isFalse = true;
				if (debugFacts)
					LadyBug.logMessage("Adding false fact");
			}
			else
				if (debugFacts)
					LadyBug.logMessage("Ignoring true fact");
			return false;
		}
		
		// don't need to re-add existing stuff
		if (hash.contains(af))
		{
			if (debugFacts)
				LadyBug.logMessage("Ignoring duplicate fact: " + af.toString());
			return false;
		}
		
		// a fact whose negation is already known makes the set false
		if (this.negations.contains(af))
		{
			if (debugFacts)
				LadyBug.logMessage("Adding negated fact " + af.toString());
			this.isFalse = true;
			return false;
		}
		
		return true;
	}
	
	// add in a new fact af that there is no reason to believe is false
	// that we don't already have been told
	public void addBaseFact(Formula af)
	{
		if (!allowNewFact(af))
			return;
		
		// The fact is inserted before closure so that the rules see it as known and can record
		// implications against it.
		insertFact(af);
		if (closureRules != null)	// don't run close rules if have no rules to run
		{							// e.g., converters
			if (debugFacts)
				LadyBug.logMessage("Computing closure...");
			closureRules.close(af, this);
		}
	}
	
	// add in a new fact af implied by fact impliedBy that we don't already have
	// (calls allowNewFact as well)
	public void addImpliedFact(Formula af, Formula impliedBy, Rule rule)
	{ 
		if (!allowNewFact(af))
			return;
		
		// insertFact must come first, because markImpliedBy records nothing for a formula that is
		// not yet in hash.
		insertFact(af);
		markImpliedBy(af, impliedBy);
		if (closureRules != null)	// don't run close rules if have no rules to run
		{							// e.g., converters
			if (debugFacts)
				LadyBug.logMessage("Computing closure...");
			closureRules.close(af, this);
		}
	}
	
	// add in a new fact af implied by fact impliedBy that we don't already have
	// ((calls allowNewFact as well))
	public void addImpliedFact(Formula af, FormulaList impliedBy, Rule rule)
	{ 
		if (!allowNewFact(af))
			return;

		insertFact(af);
		markImpliedBy(af, impliedBy);
		if (closureRules != null)	// don't run close rules if have no rules to run
		{							// e.g., converters
			if (debugFacts)
				LadyBug.logMessage("Computing closure...");
			closureRules.close(af, this);
		}
	}
	
	// record af in the fact table and all the indexes
	private void insertFact(Formula af)
	{
		if (debugFacts)
			LadyBug.logMessage("Adding fact " + af.toString());
		// The fact's position in _facts becomes its tag in hash. _tested, _impliedBy and _implies
		// are read at that same position, so all four must grow together, one slot per fact.
		this.hash.addFormula(af, new Integer(_numFacts));
		FormulaSet index = negations;
		Formula neg = af.negated();
		// Stores the negated form and maps it back to af. A later fact equal to that negation is
		// found by allowNewFact and makes the set false.
		index.addFormula(neg, af);
		// Grows in steps of allocSize. With 50 slots full, the 51st fact raises the capacity to
		// 100 and copies the first 50 across.
		if (_numFacts >= _allocFacts)
		{
		 	Formula[] old = _facts;
		 	_allocFacts += allocSize;
			_facts = new Formula[_allocFacts];
			for (int i = 0; i < _numFacts; i++)
				this._facts[i] = old[i];
		}
		this._facts[_numFacts] = af;
		// Inserting at _numFacts appends, which keeps the three vectors aligned with _facts. New
		// facts start untested and with no recorded derivations.
		this._tested.insertElementAt(Boolean.FALSE, _numFacts);
		this._impliedBy.insertElementAt(null, _numFacts);
		this._implies.insertElementAt(null, _numFacts);
		_numFacts++;
		// update the index
		FormulaIndex fix = af.index();
		Vector keys = fix.possibleKeys();
		Enumeration e = keys.elements();
		while (e.hasMoreElements())
		{
			Object k = e.nextElement();
			FormulaList fl;
			if (findex.containsKey(k))
				fl = (FormulaList) findex.get(k);
			else
			{
				fl = new FormulaList();
				findex.put(k, fl);
			}
			fl.addFormula(af);
		}
		// update the variable tagger
		VarEnumeration ve = af.vars(controller.getSchema()).elements();
		while (ve.hasMoreElements())
		{
			Variable v = ve.nextVar();
			FormulaList fl;
			if (vars.contains(v))
				fl = (FormulaList) vars.tag(v);
			else
			{
				fl = new FormulaList();
				vars.addVar(v, fl);
			}
			fl.addFormula(af);
		}
	}
	
	private void computeFacts()
	{
		if (_pbar != null)
		  _pbar.progressorStarted(this);
		// The 1 counts the top formula itself, and formulaeConsidered starts at 1 to match. With 4
		// derived facts, baseFormulae is 5, and after 2 of them are added the progress is 3/5 =
		// 0.6.
		baseFormulae = 1;
		Formula f = controller.getFormula();
		FormulaList fl = f.facts(controller.getSchema());
		baseFormulae += fl.size();
		formulaeConsidered = 1;
		FormulaEnumeration e = fl.elements();
		while (e.hasMoreElements())
		{
			Formula af = e.nextFormula();
			if (debugFacts)
				LadyBug.logMessage("Adding fact from formula");
			addBaseFact(af);
			formulaeConsidered++;
		}
		// invariants about variables based on their type
		VarEnumeration ev = controller.getVars();
		if (debugFacts)
			LadyBug.logMessage("Computing facts from variable types");
		while (ev.hasMoreElements())
		{
			Variable v = ev.nextVar();
			Type t = v.getType();
			// Each relation property that holds adds one unary predicate on the variable. Several
			// may apply to the same variable.
			if (t.isRelation())
			{
				RelationType rt = (RelationType) t;
				if (rt.isFunction())
					addBaseFact(new Predicate(UnaryOperator.findOperator(sym.FUN),
											  new VarTerm(v), v.getLocation()));
				if (rt.isInjection())
					addBaseFact(new Predicate(UnaryOperator.findOperator(sym.INJ),
											  new VarTerm(v), v.getLocation()));
				if (rt.isTotal())
					addBaseFact(new Predicate(UnaryOperator.findOperator(sym.TOT),
											  new VarTerm(v), v.getLocation()));
				if (rt.isOnto())
					addBaseFact(new Predicate(UnaryOperator.findOperator(sym.SUJ),
											  new VarTerm(v), v.getLocation()));
			}
			if (t.isPartition())
			{
				PartitionType pt = (PartitionType) t;
				Integer tag = pt.getTagValue(v);
				TermList elem
					= new TermList(new ScalarConstTerm(tag.intValue(),
													   pt.partitionType(),
													   v.getLocation()));
				// If building the comparison raises TypeConflict, this variable gets no partition
				// fact and processing continues with the next variable.
				try {
					addBaseFact(new Comparison(new VarTerm(v),
							new BinaryTerm(new VarTerm(pt.partFunction()),
										   new SetDisplay(elem, v.getLocation()),
										   BinaryOperator.findOperator(sym.DOT)),
							BinaryOperator.equalsOp()));
				} catch (TypeConflict conflict) {}
			} // partition type
			if (t.isSet())
			{
				SetType st = (SetType) t;

				// Only a set type with a declared maximum cardinality of exactly 1 gets this
				// predicate.
				if (st.hasMaxCard()
					&& (st.maxCard() == 1))
					addBaseFact(new Predicate(UnaryOperator.findOperator(sym.ONE),
									new VarTerm(v), v.getLocation()));
			} // set type
		}
		if (_pbar != null)
		  _pbar.progressorStopped(this);
	} // computeFacts

}
