/*
 * A reference to a transition schema applied to a list of argument terms. Its formula is built
 * lazily by instantiating the schema with those arguments, then negated if the reference is
 * negated. toString caches its text. rename and copy rebuild a fresh invocation over renamed or
 * copied arguments and carry negation over by wrapping the result with negated(). Equivalence
 * first tries a cheap match on schema, negation and arguments before comparing instantiated
 * formulas.
 */
package ladybug.parse;

class Invocation extends SchemaRef {
    /** invocation of a transition schema with the given arguments. */
    public Invocation(Transition t, TermList args, SourceLoc loc)
    throws SchemaConflict {
	super(t, loc);
	_args = args.copy();
	debug_init();
    }

    public TermEnumeration arguments() {
	return _args.elements();
    }

    public Formula formula() {
	// The formula is built once and cached, and negation is applied only at that point, so later
	// calls return the already-negated result. An argument mismatch is reported at this
	// invocation's location and replaced by an ErrorFormula, so callers still receive a formula.
	if (_formula == null) {
	    try {
		_formula = ((Transition)getSchema()).instantiate(_args);
	    } catch(ArgMismatch amm) {
		ErrorReporter.error(getLocation(), amm);
		_formula = new ErrorFormula(SourceLoc.noLoc);
	    }
	    if (isNegated())
		_formula = _formula.negated();
	}
	return _formula;
    }

    public String toString() {
	// The text is built once and kept in _str, joining arguments with ", " and closing with " )".
	// For example, schema p with arguments x and y gives "p(x, y )", and the negated form gives
	// "not p(x, y )".
	if (_str != null)
	    return _str;

	String s = getSchema().getName() + "(";
	if (isNegated())
	    s = "not " + s;
	if (_args == null)
	    _str = s + " )";
	else {
	    TermEnumeration e = arguments();
	    boolean first = true;
	    Term a;
	    while (e.hasMoreElements()) {
		a = e.nextTerm();
		if (first)
		    first = false;
		else
		    s += ", ";
		s += a.toString();
	    }
	    _str = s + " )";
	}
	return _str;
    }

    /** invocations can't be primed. */
    public boolean isPrimable() {
	return false;
    }

    /** invocations can't be primed. */
    public Formula prime() {
	return null;
    }

    public Formula rename(Renaming renames) {
	try {
	    TermList newArgs = new TermList();
	    TermEnumeration te = arguments();
	    while (te.hasMoreElements())
		newArgs.append(te.nextTerm().rename(renames));
	    // Negation is restored by wrapping the new invocation rather than through the constructor.
	    // A SchemaConflict here is reported as an internal error and null is returned.
	    Formula inv = new Invocation((Transition)getSchema(), newArgs, location);
	    return isNegated() ? inv.negated() : inv;
	} catch(SchemaConflict sc) {
	    ErrorReporter.internalError(location, sc);
	    return null;
	}
    }

    public Formula copy() {
	try {
	    TermList newArgs = new TermList();
	    TermEnumeration te = arguments();
	    while (te.hasMoreElements())
		newArgs.append(te.nextTerm().copy());
	    Formula inv = new Invocation((Transition)getSchema(), newArgs, location);
	    return isNegated() ? inv.negated() : inv;
	} catch(SchemaConflict sc) {
	    ErrorReporter.internalError(location, sc);
	    return null;
	}
    }

    public boolean equiv(Tree other) {
	// Two invocations that differ in schema or arguments may still be equal once instantiated, so
	// the fallback compares formulas. For other classes, any other SchemaRef is never equal, and
	// anything else is asked to compare itself with this formula.
	if (other.getClass() == getClass()) {
	    Invocation otherI = (Invocation)other;
	    // Shortcut: same schema with equivalent arguments.
	    if (isNegated() == otherI.isNegated() &&
		    getSchema() == otherI.getSchema() &&
		    _args.equiv(otherI._args))
		return true;
	    else
		return otherI.formula().equiv(formula());
	} else {
	    if (other instanceof SchemaRef)
		return false;
	    return other.equiv(formula());
	}
    }

    public void clearEstimates() {
	// The formula cache is cleared only if it was already built, so clearing never forces an
	// instantiation.
	if (_formula != null)
	    _formula.clearEstimates();
	TermEnumeration te = _args.elements();
	while (te.hasMoreElements())
	    te.nextTerm().clearEstimates();
	super.clearEstimates();
    }

    private TermList _args;
    private Formula _formula;
}
