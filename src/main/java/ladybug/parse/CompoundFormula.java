/*
 * Models an and/or over any number of formulas, kept in one flat operand list with no two operands
 * equivalent to each other. The public constructor merges two formulas and splices in the operands
 * of either side that is itself a compound with an operator of the same precedence. Derived
 * formulas (rename, instantiate, negated, copy, prime) are built instead through the private
 * location-and-operator constructor, filled by adding operands directly, and then finished with
 * debug_init. The printed form and the equivalence hash are computed once and cached in _str and
 * eqHashCode.
 */
package ladybug.parse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/**
 ** Represents a conjunction/disjunction of Formula(e).
 *  The operand vector is supplied at construction time 
 *  and can only grow.
 **/

public final
class CompoundFormula extends Formula {

    public FormulaEnumeration operands() {
	return ops.elements();
    }

    public BinaryOperator operator() {
	return op;
    }

    /**
     * Compares by identity against the shared andOp instance, so any other operator object makes
     * this report false.
     */
    public boolean isConjunction() {
	return op == andOp;
    }

    public CompoundFormula(Formula l, Formula r, boolean conjunction) {
	super(l.getLocation().merge(r.getLocation()));
	op = (conjunction) ? andOp : orOp;
	ops = new FormulaList();
	initOperands(l, r);

	debug_init();
    }

    private CompoundFormula(Formula l, Formula r, BinaryOperator o) {
	super(l.getLocation().merge(r.getLocation()));
	op = o;
	ops = new FormulaList();
	initOperands(l, r);

	debug_init();
    }

    public int precedence() {
	return operator().precedence();
    }

    public VariableList vars(Schema s) {
	VariableList vl = new VariableList();
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula f = e.nextFormula();
	    vl = vl.union(f.vars(s));
	}
	return vl;
    }

    public TermList terms(Schema s) {
	TermList tl = new TermList();
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula f = e.nextFormula();
	    tl = tl.union(f.terms(s));
	}
	return tl;
    }

    public FormulaList facts(Schema s) {
	if (isConjunction()) {
	    // The facts of a conjunction are the union of
	    // the facts of its operands.
	    FormulaList fl = new FormulaList();
	    FormulaEnumeration e = operands();
	    while (e.hasMoreElements()) {
		Formula f = e.nextFormula();
		fl = fl.union(f.facts(s));
	    }
	    return fl;
	}

	// For a disjunction, return this formula together with
	// the facts common to all operands.
	Vector flists = new Vector();
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula f = e.nextFormula();
	    flists.addElement(f.facts(s));
	}
	FormulaList fl = new FormulaList();
	fl.addFormula(this);
	if (flists.size() > 0) {
	    // Construct the intersection of all these.
	    Enumeration e2 = flists.elements();
	    FormulaList flx = (FormulaList)e2.nextElement();
	    e = flx.elements();
	    while (e.hasMoreElements()) {
		boolean notFoundInAny = false;
		Formula af = e.nextFormula();
		e2 = flists.elements();
		// Skips the first list, the one the candidates are drawn from.
		e2.nextElement();
		while (e2.hasMoreElements()) {
		    flx = (FormulaList)e2.nextElement();
		    if (! flx.containsEquiv(af)) {
			// Set as soon as one later list lacks the candidate, which then is not added.
			notFoundInAny = true;
		    }
		}
		if (! notFoundInAny) {
		    fl.addFormula(af);
		}
	    }
	}
	return fl;
    }

    /**
     * Treats operands as independent events: a conjunction multiplies their probabilities and a
     * disjunction takes one minus the product of their complements, so two operands of 0.5 give
     * 0.25 for and and 0.75 for or.
     */
    public double probability(Scope scope) {
	double p = 1;
	FormulaEnumeration e = operands();

	if (isConjunction()) {
	    // p = product of components
	    while (e.hasMoreElements()) {
		Formula f = e.nextFormula();
		p *= f.probability(scope);
	    }
	    return p;
	}

	while (e.hasMoreElements()) {
	    Formula f = e.nextFormula();
	    // p = 1 - product of the components' complements
	    p *= (1 - f.probability(scope));
	}
	return 1 - p;
    }

    public String toString() {
	if (_str != null) {
	    return _str;
	}

	String s = null;
	// Operands are joined with the operator's text and wrapped in parentheses, e.g. "(a and b and
	// c)"; the result is cached in _str.
	String opname = " " + operator().toString() + " ";

	FormulaEnumeration e = operands(); 
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    if (s == null) {
		s = oper.toString();
	    } else {
		s += opname + oper.toString();
	    }
	}

	_str = "(" + s + ")";
	return _str;
    }

    public Formula rename(Renaming r) {
	CompoundFormula result = new CompoundFormula(getLocation(), operator());
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    result.ops.addFormula(oper.rename(r));
	}
	result.debug_init();
	return result;
    }

    /**
     * Instantiates each operand and splices in the operands of any result that is itself a
     * compound with the identical operator object, so nesting of the same operator does not
     * reappear; each add is skipped when an equivalent operand is already present.
     */
    public Formula instantiate(Schema s) {
	CompoundFormula result = new CompoundFormula(getLocation(), operator());
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    oper = oper.instantiate(s);
	    if (oper instanceof CompoundFormula) {
		CompoundFormula cf = (CompoundFormula)oper;
		if (cf.operator() == operator()) {
		    // Flatten operands of a nested formula with the same operator.
		    FormulaEnumeration e2 = cf.operands();
		    while (e2.hasMoreElements()) {
			Formula o2 = e2.nextFormula();
			if (! result.ops.containsEquiv(o2)) {
			    result.ops.addFormula(o2);
			}
		    }
		    continue;
		}
	    }
	    if (!result.ops.containsEquiv(oper)) {
		result.ops.addFormula(oper.instantiate(s));
	    }
	}
	result.debug_init();
	return result;
    }

    /**
     * Applies De Morgan's law by swapping and/or and negating each operand; operands are added
     * directly, with no duplicate check or flattening.
     */
    public Formula negated() {
	CompoundFormula result = new CompoundFormula(getLocation(),
						    (isConjunction()) ? orOp
								      : andOp);
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    result.ops.addFormula(oper.negated());
	}
	result.debug_init();
	return result;
    }

    public boolean isPrime() {
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    if (oper.isPrime()) {
		return true;
	    }
	}
	return false;
    }

    public boolean isPrimable() {
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    if (oper.isPrimable()) {
		return true;
	    }
	}
	return false;
    }

    public Formula copy() {
	CompoundFormula result = new CompoundFormula(getLocation(), op);
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    result.ops.addFormula(oper.copy());
	}
	result.debug_init();
	return result;
    }

    public Formula prime() {
	if (!isPrimable()) {
	    return copy();
	}

	CompoundFormula result = new CompoundFormula(getLocation(), op);
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    result.ops.addFormula(oper.prime());
	}
	result.debug_init();
	return result;
    }

    /**
     * With negate set, a conjunction acts as a disjunction and vice versa, so negate XOR
     * isConjunction picks the product path; the same negate flag is passed down to every operand.
     */
    public NormalizedFormula normalize(boolean negate) {
	FormulaEnumeration e = operands();
	NormalizedFormula result = new NormalizedFormula();
	// A product starts from true (one empty clause), a sum from false (no clauses).
	if (negate ^ isConjunction())
	    result.addClause(new Clause(andOp));
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    NormalizedFormula nf = oper.normalize(negate);

	    if (negate ^ isConjunction()) {
		// AND nodes get cross-products, but OR nodes get sums.
		result = result.product(nf);
	    } else {
		result = result.sum(nf);
	    }
	}
	return result;
    }

    /**
     * Order-insensitive: each operand list must contain an equivalent of every operand of the
     * other, checked in both directions.
     */
    public boolean equiv(Tree other) {
	// Return true if the other object is a CompoundFormula with the
	// same operator and the same operands, up to equivalence.
	if (other.getClass() != getClass()) {
	    return false;
	}
	CompoundFormula cf = (CompoundFormula)other;
	if (cf.operator() != operator()) {
	    return false;
	}
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula elem = e.nextFormula();
	    if (! cf.ops.containsEquiv(elem)) {
		return false;
	    }
	}
	e = cf.operands();
	while (e.hasMoreElements()) {
	    Formula elem = e.nextFormula();
	    if (! ops.containsEquiv(elem)) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Sums operand codes modulo hashSize, so the result does not depend on operand order, in step
     * with equiv; e.g. operand codes 7 and 5 with hashSize 10 give 2. The cached value is reused
     * once it is non-negative.
     */
    int equivHashCode(int hashSize) {
	if (eqHashCode >= 0) {
	    return eqHashCode;
	}
	int result = 0;
	FormulaEnumeration e = operands();
	while (e.hasMoreElements()) {
	    Formula oper = e.nextFormula();
	    result += oper.equivHashCode(hashSize);
	    result %= hashSize;
	}
	eqHashCode = result;
	return result;
    }

    // ---- Helper functions ---

    private void initOperands(Formula l, Formula r) {
	// Add only unique operands
	if (l instanceof CompoundFormula &&
	    l.precedence() == op.precedence()) {
	    // An operand that is a compound with the same precedence as this operator is spliced in
	    // operand by operand, so (a and b) and c holds three operands; any operand equivalent to
	    // one already held is skipped.
	    FormulaEnumeration e = ((CompoundFormula)l).operands();
	    while (e.hasMoreElements()) {
		Formula f = e.nextFormula();
		if (! ops.containsEquiv(f)) {
		    ops.addFormula(f);
		}
	    }
	} else {
	    if (! ops.containsEquiv(l)) {
		ops.addFormula(l);
	    }
	}
	if (r instanceof CompoundFormula &&
	    r.precedence() == op.precedence()) {
	    FormulaEnumeration e = ((CompoundFormula)r).operands();
	    while (e.hasMoreElements()) {
		Formula f = e.nextFormula();
		if (! ops.containsEquiv(f)) {
		    ops.addFormula(f);
		}
	    }
	} else {
	    if (! ops.containsEquiv(r)) {
		ops.addFormula(r);
	    }
	}
    }

    private void addOperand(Formula f) {
	// The cached string is cleared so toString rebuilds it with the new operand.
	ops.addFormula(f);
	_str = null;
    }

    /**
     * Leaves the operand list empty and skips debug_init; the callers fill ops and then call
     * debug_init themselves.
     */
    private CompoundFormula(SourceLoc loc, BinaryOperator o) {
	super(loc);
	ops = new FormulaList();
	op = o;	// don't call initOperands.
    }

    /**
     ** Clear all type estimates associated with this formula
     ** and its operands.
     **/
    public void clearEstimates() {
	FormulaEnumeration fe = operands();
	while (fe.hasMoreElements()) {
	    fe.nextFormula().clearEstimates();
	}
    }

    /**
     ** Merge any variables' types with the current type table.
     ** @param varTypes the table of current types
     ** @param merges the partitioning of
     ** domains, ranges, elemTypes and valueTypes
     **/
    public void mergeTypes(Hashtable varTypes, Partitioning merges) {
	FormulaEnumeration fe = operands();
	while (fe.hasMoreElements()) {
	    fe.nextFormula().mergeTypes(varTypes, merges);
	}
    }

    /**
     * Looked up once by name and shared by all instances, which is what lets isConjunction compare
     * by identity.
     */
    private static final BinaryOperator andOp
				       = BinaryOperator.findOperator("and");
    private static final BinaryOperator orOp
				       = BinaryOperator.findOperator("or");
    private BinaryOperator op;

    private FormulaList ops;	/* The operand list */
}
