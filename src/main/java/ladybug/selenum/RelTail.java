package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.Tree;

/**
 * Stores the locations of a scalar variable and a relation, 
 * and performs the tail function.  The result is directly
 * written into the binding of the scalar variable.
 */
class RelTail extends CompCommand {

    RelationValue ch;
    ScalarValue v;

    /**
     * The target must be a ScalarValue and the child a RelationValue, or construction fails with a
     * cast error.
     */
    RelTail(Value target, Value child, String comment) {
	super(comment);
	v = (ScalarValue) target;
	ch = (RelationValue) child;
    }

    void evaluate() throws ValueError {
	// A ValueError from tail is passed on to the caller unchanged.
	ch.tail(v);
    }

    public String toString() {
	return (super.toString() + "RTail "
		+ v.getDescr() + "  " + ch.getDescr()
		+ Tree.linesep());
    }

}
