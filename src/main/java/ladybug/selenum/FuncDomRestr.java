package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

/**
 * Command that restricts function l to the set r, writing into v; l and r are only read.
 */
class FuncDomRestr extends CompCommand {
	SetValue r;			// set the function's domain is restricted by
	FunctionValue l;	// left relation being operated on
	FunctionValue v;	// target relation being over-written

	FuncDomRestr(Value target, Value left, Value right, String descr) {
		super(descr);

		v = (FunctionValue)target;
		l = (FunctionValue)left;
		r = (SetValue)right;
	}

	@Override
	void evaluate()
	{
		l.domRestr(r, v);
	}

	public String toString() {
		String result = super.toString();

		result += "FDomR " + v.getDescr() + "  "
				+ l.getDescr() + "," + r.getDescr()
				+ Tree.linesep();
		return result;
	}
}
