package ladybug.selenum;

import ladybug.parse.Formula;
import ladybug.parse.Term;
import ladybug.parse.TermEnumeration;
import ladybug.parse.TermList;
import ladybug.parse.Tree;
import ladybug.parse.Variable;

/**
 * The bounds found for the values of one variable by bounded generation.
 * It holds four lists of terms: terms whose values the variable's value
 * must include (DRequired, RRequired) and terms whose elements must be
 * excluded from the domain (DForbidden) or the range (RForbidden) of the
 * variable's value. The tag of each term is the Formula that the bound
 * covers, or null.
 */
class BoundedGenInfo {
	private Variable	_var;
	/**
	 * Each list is null until its first term is added. Removal replaces a
	 * list by a copy without the term, so an enumeration of the old list
	 * that is running is not disturbed.
	 */
	private TermList	_dRequired;
	private TermList	_dForbidden;
	private TermList	_rRequired;
	private TermList	_rForbidden;

	/**
	 * constructs an empty info for the variable v
	 */
	BoundedGenInfo(Variable v) {
		_var = v;
	}

	/**
	 * the bounded variable
	 */
	Variable getVariable() { return _var; }

	void addDRequired(Term t, Formula covered) {
		_dRequired = add(_dRequired, t, covered);
	}

	void addDForbidden(Term t, Formula covered) {
		_dForbidden = add(_dForbidden, t, covered);
	}

	void addRRequired(Term t, Formula covered) {
		_rRequired = add(_rRequired, t, covered);
	}

	void addRForbidden(Term t, Formula covered) {
		_rForbidden = add(_rForbidden, t, covered);
	}

	/**
	 * the terms the value must include, or null if there are none
	 */
	TermList getDRequired() { return nonEmpty(_dRequired); }

	/**
	 * the terms whose elements the domain must exclude, or null if there are none
	 */
	TermList getDForbidden() { return nonEmpty(_dForbidden); }

	/**
	 * the terms the range must include, or null if there are none
	 */
	TermList getRRequired() { return nonEmpty(_rRequired); }

	/**
	 * the terms whose elements the range must exclude, or null if there are none
	 */
	TermList getRForbidden() { return nonEmpty(_rForbidden); }

	void removeDRequired(Term t) {
		_dRequired = remove(_dRequired, t);
	}

	void removeRRequired(Term t) {
		_rRequired = remove(_rRequired, t);
	}

	void removeDForbidden(Term t) {
		_dForbidden = remove(_dForbidden, t);
	}

	void removeRForbidden(Term t) {
		_rForbidden = remove(_rForbidden, t);
	}

	/**
	 * drops both required lists
	 */
	void clearRequired() {
		_dRequired = null;
		_rRequired = null;
	}

	/**
	 * true when no list holds any term
	 */
	boolean isEmpty() {
		return getDRequired() == null && getDForbidden() == null
			&& getRRequired() == null && getRForbidden() == null;
	}

	public String toString() {
		String s = _var.toString() + Tree.linesep();
		s += listString("DRequired", getDRequired());
		s += listString("DForbidden", getDForbidden());
		s += listString("RRequired", getRRequired());
		s += listString("RForbidden", getRForbidden());
		return s;
	}

	//------------------------------------------------------------------

	private static TermList add(TermList tl, Term t, Formula covered) {
		if (tl == null) {
			tl = new TermList();
		}
		tl.addTerm(t, covered);
		return tl;
	}

	// a new list with every term of tl but t (by identity), keeping the tags
	private static TermList remove(TermList tl, Term t) {
		if (tl == null) {
			return null;
		}
		TermList nl = new TermList();
		TermEnumeration e = tl.elements();
		while (e.hasMoreElements()) {
			Term t2 = e.nextTerm();
			if (t2 != t) {
				nl.addTerm(t2, tl.tag(t2));
			}
		}
		return nl;
	}

	private static TermList nonEmpty(TermList tl) {
		if (tl == null || tl.isEmpty()) {
			return null;
		}
		return tl;
	}

	private static String listString(String name, TermList tl) {
		if (tl == null) {
			return "";
		}
		String s = "  " + name + ":" + Tree.linesep();
		TermEnumeration e = tl.elements();
		while (e.hasMoreElements()) {
			s += "    " + e.nextTerm().toString() + Tree.linesep();
		}
		return s;
	}
} // BoundedGenInfo
