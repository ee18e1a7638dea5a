/*
 * A command step that empties a function variable by reinitializing it on each evaluation.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class FuncClear extends CompCommand {
	FunctionValue v;	// var being cleared

	FuncClear(Value target, String descr) {
		super(descr);
		v = (FunctionValue)target;
	}

	@Override
	void evaluate()
	{
		v.init();
	}

	@Override
	public String toString() {
		String result = super.toString();

		// Lists only the target, as the step has no operand.
		result += "FClear " + v.getDescr() + Tree.linesep();
		return result;
	}

}
