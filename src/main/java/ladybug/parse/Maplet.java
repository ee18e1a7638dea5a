package ladybug.parse;

import java.util.Hashtable;

import ladybug.util.Partitioning;

/** a mapping, possibly many-to-many, from one term to another.
*/
public class Maplet extends SourceObject {
    public Maplet(Term f, Term t) {
	// The maplet's location spans both terms.
	super(f.getLocation().merge(t.getLocation()));
	_from = f;
	_to = t;
    }

    public Term from() {
	return _from;
    }

    public Term to() {
	return _to;
    }

    public String toString() {
	return from().toString() + "->" + to().toString();
    }

    /** get the variables in the maplet */
    public VariableList vars() {
	return from().vars().union(to().vars());
    }

    /** get the terms in the maplet */
    public TermList terms() {
	return from().terms().union(to().terms());
    }

    /** get constraints from the maplet */
    public FormulaList constraints() {
	return _from.constraints().union(_to.constraints());
    }

    public Maplet copy() {
	return new Maplet(_from.copy(), _to.copy());
    }

    public Maplet rename(Renaming r) {
	return new Maplet(_from.rename(r), _to.rename(r));
    }

    public boolean isPrimable() {
	// Primable if either side is; prime() primes both sides.
	return from().isPrimable() || to().isPrimable();
    }

    public boolean isPrime() {
	return from().isPrime() || to().isPrime();
    }

    /** prime all the terms in the maplet */
    public Maplet prime() {
	return new Maplet(_from.prime(), _to.prime());
    }

    /** structural equivalence with another maplet */
    public boolean equiv(Maplet other) {
	// Order matters: a->b is not equivalent to b->a.
	return from().equiv(other.from()) && to().equiv(other.to());
    }

    public RelationType mergeTypes(Hashtable varTypes, Partitioning merges) {
	// Each side's merged type must be a ScalarType, else the cast throws; the relation runs from
	// the from type to the to type.
	return new RelationType((ScalarType)from().mergeTypes(varTypes,
		merges), (ScalarType)to().mergeTypes(varTypes, merges));
    }

    public void clearEstimates() {
	_from.clearEstimates();
	_to.clearEstimates();
    }

    private Term _from, _to;
}
