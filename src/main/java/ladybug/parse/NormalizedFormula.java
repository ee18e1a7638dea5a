/*
 * A disjunction of clauses held in a Vector. sum merges two such formulas, and product pairs every
 * clause of one side with every clause of the other through Clause.sum. Both drop clauses reported
 * always false and prune by clause containment as they merge. addClause also skips any clause
 * equivalent to one already held. Variable and term queries combine the per-clause answers by
 * union, and facts combine them by intersection.
 */
package ladybug.parse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** a formula in normal form: a disjunction of clauses.
*/
public class NormalizedFormula extends Formula {
    public NormalizedFormula() {
    }

    public NormalizedFormula(Clause c) {
	this();
	clausez.addElement(c);
    }

    /**
     * Duplicates are detected by equiv, not identity, and the scan is linear, so adding n clauses
     * costs on the order of n squared comparisons.
     */
    public void addClause(Clause clause) {
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    if (c.equiv(clause))
		return;
	}
	clausez.addElement(clause);
    }

    public void removeClause(Clause clause) {
	clausez.removeElement(clause);
    }

    /**
     * True when there are no clauses, or when each clause reports itself empty; a single non-empty
     * clause makes it false.
     */
    public boolean isEmpty() {
	if (clausez.isEmpty())
	    return true;
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    if (!c.isEmpty())
		return false;
	}
	return true;
    }

    public boolean isSimple() {
	return clausez.size() == 1;
    }

    public int numClauses() {
	return clausez.size();
    }

    public Enumeration clauses() {
	return clausez.elements();
    }

    /** return a newly constructed formula, sum of this formula with other */
    public NormalizedFormula sum(NormalizedFormula other) {
	// This formula's own clauses go in with only the equiv check. Only the other side's clauses
	// are tested for containment against what is already in the result.
	NormalizedFormula result = new NormalizedFormula();
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    if (!c.isAlwaysFalse())
		result.addClause(c);
	}
	for (Enumeration e = other.clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    if (!c.isAlwaysFalse()) {
		boolean addThis = true;
		// A copy of the list is walked, so a removal does not skip the next clause.
		for (Enumeration ec = ((Vector)result.clausez.clone()).elements();
			ec.hasMoreElements() && addThis; ) {
		    Clause c2 = (Clause)ec.nextElement();
		    // If the new clause contains a held one, it is dropped; if a held one contains it,
		    // that held clause is removed and the scan goes on. For example, with result {A, B}
		    // and a clause contained in both, A and B are both removed and a copy of the new
		    // clause is added.
		    if (c.contains(c2))
			addThis = false;
		    else if (c2.contains(c))
			result.removeClause(c2);
		}
		if (addThis)
		    result.addClause(c.copy());
	    }
	}
	return result;
    }

    /** return a newly constructed formula, product of this formula with other */
    public NormalizedFormula product(NormalizedFormula other) {
	// An operand with no clauses is false, and so is the product. An operand whose clauses are
	// all empty is true, the identity, and the result is a copy of the other side.
	if (clausez.isEmpty() || other.clausez.isEmpty())
	    return new NormalizedFormula();
	// This point is reached only when both sides have at least one clause.
	if (isEmpty())
	    return (NormalizedFormula)other.copy();
	if (other.isEmpty())
	    return (NormalizedFormula)copy();
	NormalizedFormula result = new NormalizedFormula();
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    if (c.isAlwaysFalse())
		continue;
	    for (Enumeration e2 = other.clauses(); e2.hasMoreElements(); ) {
		Clause c2 = (Clause)e2.nextElement();
		if (c2.isAlwaysFalse())
		    continue;
		// Every pairing is tried. For example, 2 and 3 non-false clauses form up to 6 candidates,
		// before always-false results and containment pruning reduce them.
		Clause c3 = c.sum(c2);
		if (!c3.isAlwaysFalse()) {
		    boolean addThis = true;
		    for (Enumeration ec = ((Vector)result.clausez.clone()).elements();
			    ec.hasMoreElements() && addThis; ) {
			Clause c4 = (Clause)ec.nextElement();
			if (c3.contains(c4))
			    addThis = false;
			else if (c4.contains(c3))
			    result.removeClause(c4);
		    }
		    if (addThis)
			result.addClause(c3);
		}
	    }
	}
	return result;
    }

    public int precedence() {
	// Precedence is borrowed from the "[" keyword operator, which its table gives as 200.
	return KeywordOperator.findOperator(sym.LBRACKET).precedence();
    }

    public VariableList vars(Schema s) {
	VariableList vl = new VariableList();
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    vl = vl.union(c.vars(s));
	}
	return vl;
    }

    public TermList terms(Schema s) {
	TermList tl = new TermList();
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    tl = tl.union(c.terms(s));
	}
	return tl;
    }

    /** facts common to all clauses in this formula */
    public FormulaList facts(Schema s) {
	Clause c;
	FormulaList fl;
	// With several clauses, only facts found in every clause survive the intersection.
	if (clausez.size() == 0)
	    return new FormulaList();

	if (clausez.size() == 1)
	    return ((Clause)clausez.elementAt(0)).facts(s);

	Enumeration e = clauses();
	c = (Clause)e.nextElement();
	fl = c.facts(s);
	while (e.hasMoreElements()) {
	    c = (Clause)e.nextElement();
	    fl = fl.intersect(c.facts(s));
	}
	return fl;
    }

    public NormalizedFormula normalize(boolean negated) {
	if (negated)
	    return (NormalizedFormula)negated();
	else
	    return this;
    }

    /**
     * The schema is not used; the result is a plain copy.
     */
    public Formula instantiate(Schema s) {
	return copy();
    }

    public Formula negated() {
	return null;
    }

    public boolean isPrime() {
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    if (c.isPrime())
		return true;
	}
	return false;
    }

    public boolean isPrimable() {
	for (Enumeration e = clausez.elements(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    if (c.isPrimable())
		return true;
	}
	return false;
    }

    /**
     * Equivalence ignores order: each clause on either side must have an equiv partner on the
     * other side.
     */
    public boolean equiv(Tree other) {
	Clause c, c2;

	if (other.getClass() != getClass())
	    return false;
	NormalizedFormula othernf = (NormalizedFormula)other;
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    c = (Clause)e.nextElement();
	    Enumeration e2 = othernf.clauses();
	    while (true) {
		if (!e2.hasMoreElements())
		    return false;
		c2 = (Clause)e2.nextElement();
		if (c.equiv(c2))
		    break;
	    } ;
	}

	for (Enumeration e = othernf.clauses(); e.hasMoreElements(); ) {
	    c = (Clause)e.nextElement();
	    Enumeration e2 = clauses();
	    while (true) {
		if (!e2.hasMoreElements())
		    return false;
		c2 = (Clause)e2.nextElement();
		if (c.equiv(c2))
		    break;
	    } ;
	}
	return true;
    }

    public Formula rename(Renaming renames) {
	NormalizedFormula nf = new NormalizedFormula();
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    nf.addClause(c.rename(renames));
	}
	return nf;
    }

    public Formula prime() {
	NormalizedFormula nf = new NormalizedFormula();
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    nf.addClause(c.prime());
	}
	return nf;
    }

    public Formula copy() {
	NormalizedFormula nf = new NormalizedFormula();
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    nf.addClause(c.copy());
	}
	return nf;
    }

    public double probability(Scope scope) {
	// Clauses are treated as independent events. For example, clause probabilities 0.5 and 0.2
	// give 1 - 0.5*0.8 = 0.6, and a formula with no clauses gives 0.
	double p = 1.0;
	for (Enumeration e = clauses(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    p *= (1-c.probability(scope)); // (1-p(c1))*(1-p(c2))...
	}
	return 1.0-p;
    }

    public String toString() {
	String s = "";
	boolean first = true;
	String opName = " or " + linesep();

	for (Enumeration e = clausez.elements(); e.hasMoreElements(); ) {
	    Clause c = (Clause)e.nextElement();
	    if (first) {
		s = c.toString();
		first = false;
	    }
	    else
		s += opName + c.toString();
	}
	// The clauses, joined by " or " and line separators, are wrapped in parentheses on their own
	// lines.
	return ("(" + linesep() + " " + s + linesep() + ")" + linesep());
    }
    /**
     * Every normalized formula hashes to 0, so they all share one bucket and are told apart only
     * by equiv.
     */
    int equivHashCode(int hashSize) {
	return 0;
    }

    public void clearEstimates() {
	for (Enumeration ce = clauses(); ce.hasMoreElements(); ) {
	    Clause c = (Clause)ce.nextElement();
	    c.clearEstimates();
	}
    }

    public void mergeTypes(Hashtable varTypes, Partitioning merges) {
	for (Enumeration ce = clauses(); ce.hasMoreElements(); ) {
	    Clause c = (Clause)ce.nextElement();
	    c.mergeTypes(varTypes, merges);
	}
    }

    /**
     * Changed only through addClause and removeClause; sum and product iterate over clones so that
     * removals during a scan are safe.
     */
    private Vector clausez = new Vector();
}
