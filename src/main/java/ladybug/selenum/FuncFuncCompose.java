/*
 * A command step that composes two functions into a target function on each evaluation, calling
 * compose on the left operand with the right operand and the target.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class FuncFuncCompose extends CompCommand {
	FunctionValue v;	// target relation
	FunctionValue l;	// left relation being operated on
	FunctionValue r;	// right relation being operated on

	FuncFuncCompose(Value target, Value left, Value right, String descr) {
		super(descr);
		v = (FunctionValue)target;
		l = (FunctionValue)left;
		r = (FunctionValue)right;
	}

	@Override
	void evaluate()
	{
		// l is the receiver and r the argument, so swapping them may change the composition.
		l.compose(r, v);
	}

	public String toString() {
		String result = super.toString();

		result += "FFComp " + v.getDescr() + "  "
				+ l.getDescr() + "," + r.getDescr()
				+ Tree.linesep();
		return result;
	}

}
