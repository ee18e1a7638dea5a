/*
 * A command step that writes a function's cardinality into a scalar target each time it is
 * evaluated.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class FuncCard extends CompCommand {
	FunctionValue ch;	// child function whose cardinality is taken
	ScalarValue v;	// holds the cardinality

	FuncCard(Value target, Value child, String descr) {
		super(descr);
		// The casts run at construction, so a target or child of another kind fails there rather
		// than in evaluate.
		v = (ScalarValue)target;
		ch = (FunctionValue)child;
	}

	@Override
	void evaluate()
	{
		ch.card(v);
	}

	public String toString() {
		String result = super.toString();

		result += "FCard " + v.getDescr() + "  "
				+ ch.getDescr() + Tree.linesep();
		return result;
	}
}
