/*
 * Represents the literal true or false as an atomic formula whose value is held in the inherited
 * negation flag, false being the negated form. It has no variables or terms, its only fact is
 * itself, and its probability is 1 or 0.
 */
package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.Scope;
import ladybug.util.Partitioning;

public final
class ConstantFormula extends AtomicFormula {
    public ConstantFormula(boolean val, SourceLoc loc) {
	super(loc);
	// False is recorded by negating, so value() is always the inverse of isNegated().
	if (! val) {
	    negate();
	}
	debug_init();
    }

    public boolean value() {
	return !isNegated();
    }

    public int precedence() {
	return 0;
    }

    public VariableList vars(Schema s) {
	return new VariableList();
    }

    public TermList terms(Schema s) {
	return new TermList();
    }

    public FormulaList facts(Schema s) {
	return new FormulaList(this);
    }

    public double probability(Scope scope) {
	if (value()) {
	    return 1;
	}
	return 0;
    }

    public String toString() {
	if (_str == null) {
	    _str = (value()) ? "true" : "false";
	}
	return _str;
    }

    /**
     * Builds a fresh constant rather than flipping this one's flag, leaving this formula
     * unchanged.
     */
    public Formula negated() {
	return new ConstantFormula(!value(), location);
    }

    public Formula rename(Renaming r) {
	return copy();
    }

    public boolean isPrime() {
	return false;
    }

    public boolean isPrimable() {
	return false;
    }

    public Formula prime() {
	return copy();
    }

    public Formula copy() {
	return new ConstantFormula(value(), getLocation());
    }

    public boolean equiv(Tree other) {
	// Return true if the other object is another ConstantFormula
	// of the same value.
	if (other.getClass() != getClass()) {
	    return false;
	}
	ConstantFormula otherCF = (ConstantFormula)other;
	return (value() == otherCF.value());
    }

    int equivHashCode(int hashSize) {
	// Fixed codes, one per value, consistent with equiv comparing only the value.
	return (value()) ? 4 : 5;
    }

    public void clearEstimates() { }

    public void mergeTypes(Hashtable varTypes, Partitioning merges) { }
}
