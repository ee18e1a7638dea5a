/*
 * Command that computes the closure of a child relation into a target relation; the constructor
 * casts both to RelationValue, and toString prints the target before the child.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelClosure extends CompCommand {
  RelationValue v;
  RelationValue ch;

  RelClosure(Value target, Value child, String comment) {
    super(comment);
    v = (RelationValue) target;
    ch = (RelationValue) child;
  }

  void evaluate() {
    ch.closure(v);
  }

  public String toString() {
    return super.toString() + "RClos " + v.getDescr() + "  " + ch.getDescr() +
	Tree.linesep();
  }
}
