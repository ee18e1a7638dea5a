/*
 * Command that performs integer subtraction: the constructor casts the target and both operands to
 * ScalarValue, and evaluate asks the left operand to subtract the right one into the target.
 */
package ladybug.selenum;

import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class IntMinus extends CompCommand {
  ScalarValue v;
  ScalarValue l;
  ScalarValue r;

  IntMinus(Value target, Value left, Value right, String comment) {
    super(comment);
    v = (ScalarValue) target;
    l = (ScalarValue) left;
    r = (ScalarValue) right;
  }

  void evaluate() {
    l.minus(r, v);
  }

  public String toString() {
    return super.toString() + "IMinus " + v.getDescr() + "  " + l.getDescr() +
	"," + r.getDescr() + Tree.linesep();
  }
}
