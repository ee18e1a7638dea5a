/*
 * A command step that has the child function write its domain into a set target on each
 * evaluation.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class FuncDom extends CompCommand {
	SetValue v;			// new dom held
	FunctionValue ch;	// child function whose domain is taken

	FuncDom(Value target, Value child, String descr) {
		super(descr);
		v = (SetValue)target;
		ch = (FunctionValue)child;
	}

	@Override
	void evaluate()
	{
		ch.domain(v);
	}

	public String toString() {
		String result = super.toString();

		// Prints the target set before the source function, after the inherited text.
		result += "FDom " + v.getDescr() + "  "
				+ ch.getDescr() + Tree.linesep();
		return result;
	}

}
