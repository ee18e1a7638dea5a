/*
 * Command that unites the left relation with the right function into the target relation; the
 * right operand must be a FunctionValue and the others RelationValue, or the constructor's casts
 * fail.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelFuncUnion extends CompCommand {
  RelationValue v;
  RelationValue l;
  FunctionValue r;

  RelFuncUnion(Value target, Value left, Value right, String comment) {
    super(comment);
    v = (RelationValue) target;
    l = (RelationValue) left;
    r = (FunctionValue) right;
  }

  void evaluate() {
    l.union(r, v);
  }

  public String toString() {
    return super.toString() + "RFUnion " + v.getDescr() + "  " + l.getDescr() +
	"," + r.getDescr() + Tree.linesep();
  }
}
