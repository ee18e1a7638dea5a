package ladybug.selenum;

import ladybug.engine.ValueError;
import ladybug.parse.Tree;

/**
 * A single instruction of a compiled term (a Computation). Each
 * command reads preallocated operand Values and writes its result into
 * a preallocated target Value, in the style of 3-address code:
 * <BR>
 * <TT>SUnion v l,r</TT>
 * <BR>
 * Subclasses supply the operation and the disassembled form of the
 * instruction; this class supplies the comment and the line prefix.
 *
 */
abstract class CompCommand {
	/**
	 * a comment, for the disassembled code (usually the source term)
	 */
	private String _comment;

	/**
	 * constructs a command with the given comment
	 *
	 * @param 	comment  a comment, for the disassembled code.
	 */
	CompCommand(String comment) {
		_comment = comment;
	}

	/**
	 * performs the operation, writing into the target Value.
	 * A ValueError means the operation is undefined for the current
	 * operand values.
	 *
	 */
	abstract void evaluate() throws ValueError;

	/**
	 * produces the prefix of the listing of this instruction: the
	 * comment on a line of its own, then the indentation of the
	 * instruction. Subclasses append the instruction itself.
	 *
	 */
	public String toString() {
		if (_comment == null || _comment.length() == 0)
			return "\t";
		return "\t// " + _comment + Tree.linesep() + "\t";
	}
} // CompCommand
