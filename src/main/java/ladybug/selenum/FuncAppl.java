/*
 * Computation step that applies a function value to a scalar argument and writes the result into a
 * target scalar each time it is evaluated.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.Tree;

/**
 * CompCommand that applies a function to a scalar argument.
 */

class FuncAppl extends CompCommand {    // v := l(r)

	ScalarValue v;
	ScalarValue r;
	FunctionValue l;

	/**
	 * The casts throw ClassCastException when the supplied values are of other kinds.
	 */
	FuncAppl( Value target, Value left, Value right, String comment) {
		super(comment);
		v = (ScalarValue)target;
		l = (FunctionValue)left;
		r = (ScalarValue)right;
	}

	/**
	 * Reads l and r as they stand at each call.
	 */
	void evaluate() throws ValueError {
		l.apply(r, v);
	}

	public String toString() {
        return super.toString() + "FApply "+v.getDescr()+"  "+l.getDescr()+","+r.getDescr()+Tree.linesep();
	}
}
