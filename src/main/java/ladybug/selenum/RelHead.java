/*
 * Command that calls head on a child relation, writing into a scalar target; the constructor casts
 * the target to ScalarValue and the child to RelationValue, and evaluate may throw ValueError.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.Tree;

class RelHead extends CompCommand {
  RelationValue ch;
  ScalarValue v;
  RelHead(Value target, Value child, String comment) {
    super(comment);
    v = (ScalarValue) target;
    ch = (RelationValue) child;
  }

  void evaluate() throws ValueError {
    ch.head(v);
  }

  public String toString() {
    return super.toString() + "RHead " + v.getDescr() + "  " + ch.getDescr() +
	Tree.linesep();
  }
}
