/*
 * Command that restricts the domain of the left relation by the right set and writes the result
 * into the target relation; the constructor's casts require a RelationValue, a SetValue and a
 * RelationValue.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelDomRestr extends CompCommand {
  SetValue r;
  RelationValue l;
  RelationValue v;

  RelDomRestr(Value target, Value left, Value right, String comment) {
    super(comment);
    v = (RelationValue) target;
    l = (RelationValue) left;
    r = (SetValue) right;
  }

  void evaluate() {
    l.domRestr(r, v);
  }

  public String toString() {
    return super.toString() + "RDomR " + v.getDescr() + "  " + l.getDescr() +
	"," + r.getDescr() + Tree.linesep();
  }
}
