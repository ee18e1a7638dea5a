/*
 * A command step that casts a relation value into a function target when evaluated.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.Tree;

class FuncCast extends CompCommand {
	FunctionValue v;		// destination
	RelationValue ch;		// cast val

	FuncCast(Value target, Value child, String descr) {
		super(descr);
		v = (FunctionValue)target;
		ch = (RelationValue)child;
	}

	@Override
	void evaluate() throws ValueError
	{
		// evaluate does not catch ValueError, so a failed cast reaches the caller.
		ch.funcCast(v);
	}

	public String toString() {
		String result = super.toString();

		result += "FCast " + v.getDescr() + "  "
				+ ch.getDescr() + Tree.linesep();
		return result;
	}
}
