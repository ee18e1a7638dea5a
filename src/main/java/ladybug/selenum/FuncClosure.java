/*
 * A command step that has the child function write its closure into a relation target each time it
 * is evaluated.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class FuncClosure extends CompCommand {
	RelationValue v;	// new closure held
	FunctionValue ch;	// child func copied

	FuncClosure(Value target, Value child, String descr) {
		super(descr);
		// The target is typed as a relation, not a function, so any relation value is accepted
		// here.
		v = (RelationValue)target;
		ch = (FunctionValue)child;
	}

	@Override
	void evaluate()
	{
		ch.closure(v);
	}

	public String toString() {
		String result = super.toString();

		result += "FClos " + v.getDescr() + "  "
				+ ch.getDescr() + Tree.linesep();
		return result;
	}
}
