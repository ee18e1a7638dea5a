/*
 * Command that computes the image of the right set under the left relation into a set target; the
 * constructor's casts require a SetValue target, a RelationValue and a SetValue.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelImage extends CompCommand {
  SetValue v;
  SetValue r;
  RelationValue l;

  RelImage(Value target, Value left, Value right, String comment) {
    super(comment);
    v = (SetValue) target;
    l = (RelationValue) left;
    r = (SetValue) right;
  }

  void evaluate() {
    l.image(r, v);
  }

  public String toString() {
    return super.toString() + "RImage " + v.getDescr() + "  " + l.getDescr() +
	"," + r.getDescr() + Tree.linesep();
  }
}
