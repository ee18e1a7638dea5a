package ladybug.selenum;

import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

/**
 * Command that performs integer addition: the constructor casts the target and both operands to
 * ScalarValue, and evaluate asks the left operand to add the right one into the target.
 */
class IntPlus extends CompCommand {
  ScalarValue v;
  ScalarValue l;
  ScalarValue r;

  IntPlus(Value target, Value left, Value right, String comment) {
    super(comment);
    v = (ScalarValue) target;
    l = (ScalarValue) left;
    r = (ScalarValue) right;
  }

  void evaluate() {
    l.plus(r, v);
  }

  public String toString() {
    return super.toString() + "IPlus " + v.getDescr() + "  " + l.getDescr() +
	"," + r.getDescr() + Tree.linesep();
  }
}
