/*
 * Command that transposes a child relation into a function target; the constructor casts the
 * target to FunctionValue and the child to RelationValue, and evaluate may throw ValueError.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.Tree;

class RelFuncTranspose extends CompCommand {
  RelationValue ch;
  FunctionValue v;

  RelFuncTranspose(Value target, Value child, String comment) {
    super(comment);
    v = (FunctionValue) target;
    ch = (RelationValue) child;
  }

  void evaluate() throws ValueError {
    ch.transpose(v);
  }

  public String toString() {
    return super.toString() + "RFTrans " + v.getDescr() + "  " + ch.getDescr() +
	Tree.linesep();
  }
}
