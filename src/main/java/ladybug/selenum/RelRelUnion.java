package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

/**
 * Stores the locations of two relations and their union, and
 * computes elements of a relation which are in the union of a
 * first relation and another relation.  The result is directly 
 * written into the binding for the result relation.
 */
class RelRelUnion extends CompCommand {

    RelationValue v;
    RelationValue l;
    RelationValue r;

    /**
     * The arguments are cast to RelationValue here, so a wrong value type fails at construction
     * rather than at evaluation.
     */
    RelRelUnion(Value target, Value left, Value right, String comment) {
	super(comment);
	v = (RelationValue) target;
	l = (RelationValue) left;
	r = (RelationValue) right;
    }

    void evaluate() {
	// The union of l and r is written into v, the last argument.
	l.union(r, v);
    }
    
    public String toString() {
	return (super.toString() + "RRUnion "
		+ v.getDescr() + "  " + l.getDescr() + "," + r.getDescr()
		+ Tree.linesep());
    }

}
