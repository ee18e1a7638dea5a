/*
 * A command step that stores the difference of two functions in a target function on each
 * evaluation.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class FuncFuncDiff extends CompCommand {
	FunctionValue v;	// target relation
	FunctionValue l;	// left relation being operated on
	FunctionValue r;	// right relation being operated on

	FuncFuncDiff(Value target, Value left, Value right, String descr) {
		super(descr);

		v = (FunctionValue)target;
		l = (FunctionValue)left;
		r = (FunctionValue)right;
	}

	@Override
	void evaluate()
	{
		// As with the set diff calls in FuncBndGenerator, l is the receiver and r is taken away,
		// so swapping operands changes the result.
		l.diff(r, v);
	}

	public String toString() {
		String result = super.toString();

		result += "FFDiff " + v.getDescr() + "  "
				+ l.getDescr() + "," + r.getDescr()
				+ Tree.linesep();
		return result;
	}
}
