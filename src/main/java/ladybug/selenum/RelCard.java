/*
 * Command that computes the cardinality of a child relation into a scalar target; the constructor
 * casts the target to ScalarValue and the child to RelationValue.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelCard extends CompCommand {
  RelationValue ch;
  ScalarValue v;
  RelCard(Value target, Value child, String comment) {
    super(comment);
    v = (ScalarValue) target;
    ch = (RelationValue) child;
  }

  void evaluate() {
    ch.card(v);
  }

  public String toString() {
    return super.toString() + "RCard " + v.getDescr() + "  " + ch.getDescr() +
	Tree.linesep();
  }
}
