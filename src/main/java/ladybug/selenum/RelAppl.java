/*
 * Command that applies a relation to a scalar: the left operand must be a RelationValue and the
 * right one and the target must be ScalarValue, or the constructor's casts fail; evaluate may
 * throw ValueError.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.Tree;

class RelAppl extends CompCommand {
  ScalarValue v;
  ScalarValue r;
  RelationValue l;

  RelAppl(Value target, Value left, Value right, String comment) {
    super(comment);
    v = (ScalarValue) target;
    l = (RelationValue) left;
    r = (ScalarValue) right;
  }

  void evaluate() throws ValueError {
    l.apply(r, v);
  }

  public String toString() {
    return super.toString() + "RApply " + v.getDescr() + "  " + l.getDescr() +
	"," + r.getDescr() + Tree.linesep();
  }
}
