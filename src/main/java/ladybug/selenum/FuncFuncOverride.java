/*
 * A command step that overrides one function with another into a target function on each
 * evaluation.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class FuncFuncOverride extends CompCommand {
	FunctionValue v;	// target relation
	FunctionValue l;	// left relation being operated on
	FunctionValue r;	// right relation being operated on

	FuncFuncOverride(Value target, Value left, Value right, String descr) {
		super(descr);
		v = (FunctionValue)target;
		l = (FunctionValue)left;
		r = (FunctionValue)right;
	}

	@Override
	void evaluate()
	{
		// Left is the receiver and right the argument, matching the order printed by toString.
		l.override(r, v);
	}

	public String toString() {
		String result = super.toString();

		result += "FFOver " + v.getDescr() + "  "
				+ l.getDescr() + "," + r.getDescr()
				+ Tree.linesep();
		return result;
	}
}
