package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FactSet;
import ladybug.engine.FormulaPattern;
import ladybug.engine.ReplacementEnumeration;
import ladybug.engine.SimpleRule;
import ladybug.engine.Simplifier;
import ladybug.engine.TermPattern;
import ladybug.parse.Formula;
import ladybug.parse.Term;
import ladybug.parse.VarTerm;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * a class that represents a Range inference rule. 
 * This has an enabling Formula, a Term for the instantiated value range,
 * a VariableList, a direction for whether this is a universe (true)
 * or a range (false) constraint, whether its a required (true) or forbidden 
 * (false) constraint and a position for a replacements array for the 
 * Variable that is bound to the above range the enabling part
 * of the rule is bound to. Finally, whether the inferred range covers
 * the enabling formula (true) or not (false)
 */
public class SimpleBGenRule extends SimpleRule implements BoundedGenRule {
	/**
	 * _domain selects universe (true) or range (false); _required selects required or forbidden;
	 * _covers decides whether the enabling formula is recorded.
	 */
	private TermPattern 	_value;
	private VariableList	_bounds;
	private int 		_varIndex;
	private boolean		_required,_covers,_domain;

	/**
	 * constructs a new instance of a rule, with all the fields given.
	 *
	 * @param enabler   the Formula (and set of replacements)
	 *		for the enabling formula, which is bound to the enabling facts
	 *		in the facts database
	 * @param val  the Term to be instantiated as the value of that range to
	 *	be inferrred. This is bound to the replacements of enabling rule
	 * @param bounds  the VariableList of BoundedGenInfo values
	 * @param varIndex  the index of the replacement which is the variable that
	 *		is to be inferred as lying within the range given by the
	 *		value
	 * @param required  whether the range described is a required 
	 *             or forbidden as always being true.
	 * @param forDomain   if this is a range (false) constraint or a universe (true)
	 * 		constraint.
	 * @param coversRule  if the inferred fact covers all instantiations of the
	 *		original inferring rule.
	 */
	public SimpleBGenRule(FormulaPattern enabler, TermPattern val,
                          VariableList bounds, int varIndex, boolean required,
		boolean forDomain,boolean coversRule) {
		super(enabler,null);
		_bounds = bounds;
		_varIndex = varIndex;
		_required = required;
		_value = val;
		_covers = coversRule;
		_domain = forDomain;
	}

	/**
	 * sets the VariableList of BGInfo values
	 */
	public void setBounds(VariableList bounds) {
		_bounds = bounds;
	}


	/**
	 * returns an enumeration of the enabling sets of replacements
	 * which can cause this rule to fire, if needed.
	 *
	 * @return 	ReplacementEnumeration  an enumeration of replacement sets
	 *                   enabling this rule
	 * @param eFormula  the Formula that this rule is supposed to fire on
	 */
	public ReplacementEnumeration enablers(Formula eFormula,FactSet facts) {
		// The wrapper drops every enabler whose replacement at _varIndex is not a variable.
		return new BGenEnablerWrapper(super.enablers(eFormula,facts));
	}

	/**
	 * applies a rule, given the Formula and enabling set of Replacements.
	 * <P>
	 * Records the instantiated range in the BoundedGenInfo of the bound
	 * variable, creating that info if needed.
	 *
         * @param eFormula the Formula that this rule is supposed to fire on
	 * @param replAr   an array of Terms used to instantiate the enabling set
	 *              for a previous rule
	 */
	public void fire(Formula eFormula,FactSet facts,Term[] replAr,Simplifier s) {
		// The cast assumes replAr came from enablers(), which only yields arrays with a VarTerm at
		// _varIndex. Any other array throws ClassCastException.
		Variable bvar = ((VarTerm) replAr[_varIndex]).getVariable();
                Term rvalue = _value.instantiate(replAr,s);
		Formula coveredFormula = eFormula;
		// A null formula is recorded when the inferred range does not cover the enabling formula.
		if (!_covers)
			coveredFormula = null;
                BoundedGenInfo info;
                // The first firing for a variable creates its BoundedGenInfo and registers it in
                // _bounds, and later firings add to that same info.
                if (_bounds.contains(bvar))
                        info = (BoundedGenInfo) _bounds.tag(bvar);
                else {
                        info = new BoundedGenInfo(bvar);
                        _bounds.addVar(bvar,info);
                }
		// Universe/required maps to DRequired, universe/forbidden to DForbidden, and
		// range/required and range/forbidden to RRequired and RForbidden.
		if (_domain) {
			if (_required)
				info.addDRequired(rvalue,coveredFormula);
			else
				info.addDForbidden(rvalue,coveredFormula);
		} else if (_required)
			info.addRRequired(rvalue,coveredFormula);
		else
			info.addRForbidden(rvalue,coveredFormula);
	}

	/**
 	 * produces an S-Expr, in String form
	 * of this rule
	 *
	 */
	public String toString() { 
		// The description is built once and cached in _descr.
		if (_descr != null)
			return _descr;
		String ret = super.toString();
		if (_covers)
			ret += "Covers ";
		if (_domain) {
			if (_required)
				ret += "DREQ ";
			else
				ret += "DFORB ";
		}
		else {
			if (_required)
				ret += "RREQ ";
			else
				ret += "RFORB ";
		}
		ret += _value.toString();
		_descr = ret;
		return ret;
	}

	private class BGenEnablerWrapper implements ReplacementEnumeration {
		private boolean hasMore;
		private Term[] replacements;
		private ReplacementEnumeration _enablers; 
		BGenEnablerWrapper(ReplacementEnumeration enablrs) {
			_enablers = enablrs;
			// Prefetches the first usable element so that hasMoreElements is correct before the
			// first nextReplacement.
			checkMore();
		}
		public boolean hasMoreElements() {return hasMore;}
		public Object nextElement() throws NoSuchElementException {return nextReplacement();}
		public Term[] nextReplacement() throws NoSuchElementException {
			if (!hasMore)
				throw new NoSuchElementException();
			// Returns the prefetched array and then fetches the next one; the array comes straight
			// from the underlying enumeration.
			Term[] elem = replacements;
			checkMore();
			return elem;
		}

		private void checkMore() {
			/* have to distinquish constants from variables */
			while (_enablers.hasMoreElements()) {
				replacements = _enablers.nextReplacement();
				// Constants at _varIndex are skipped because a range can only be bound to a
				// variable.
				if (replacements[_varIndex] instanceof VarTerm) {
					hasMore = true;
					return;
				}
			}
			hasMore = false;
		}
	}
}
