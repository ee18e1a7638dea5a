package ladybug.selenum;

import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

/**
 * A subclass of CompCommand that represents a set difference operation
 *
 */
class SetDiff extends CompCommand {
	SetValue 	v,l,r;

	/**
	 * Constructs a set difference instruction. 
	 * This is of the form:
	 * <BR>
	 * <TT>SDiff v l r</TT>
	 * <BR>
	 * where v is a SetValue, which will hold the result of the operation, 
	 * and l and r are the operands of the difference operation. These must 
	 * all be non-null
	 *
	 * @param 	tar  a SetValue representing the target of the operation.
	 * @param 	left  the left operand 
	 * @param 	right  the right operand
	 * @param 	comment  a comment, for the disassembled code.
	 */
	SetDiff(Value tar, Value left, Value right, String comment) {
		super(comment);
		// The casts throw ClassCastException here, at construction, if any operand is not a
		// SetValue, so evaluate() can assume all three are sets.
		v = (SetValue) tar;
		l = (SetValue) left;
		r = (SetValue) right;
	}

	/**
	 * performs the difference operation.
	 *
	 */
	void evaluate() {l.diff(r,v);}

	/**
	 * produces a String representing this instruction.
	 *
	 */
	public String toString() { return super.toString() +
		"SDiff " + v.getDescr() + "  " + l.getDescr() + "," + r.getDescr() + Tree.linesep(); }
}
