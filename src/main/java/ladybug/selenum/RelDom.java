/*
 * Command that extracts the domain of a child relation into a set target; the constructor casts
 * the target to SetValue and the child to RelationValue.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelDom extends CompCommand {
  RelationValue ch;
  SetValue v;

  RelDom(Value target, Value child, String comment) {
    super(comment);
    v = (SetValue) target;
    ch = (RelationValue) child;
  }

  void evaluate() {
    ch.domain(v);
  }

  public String toString() {
    return super.toString() + "RDom " + v.getDescr() + "  " + ch.getDescr() +
	Tree.linesep();
  }
}
