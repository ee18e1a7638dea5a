/*
 * Command that reinitializes its target relation through init each time it is evaluated; the
 * target must be a RelationValue or the constructor's cast fails.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelClear extends CompCommand {
  RelationValue v;

  RelClear(Value target, String comment) {
    super(comment);
    v = (RelationValue) target;
  }

  void evaluate() {
    v.init();
  }

  public String toString() {
    return super.toString() + "RClear " + v.getDescr() + Tree.linesep();
  }
}
