/*
 * Evaluation command that writes the child relation's range into a destination set; unlike its
 * relation-valued siblings, the destination here is a SetValue.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelRan extends CompCommand{
  RelationValue ch; SetValue v;
  /**
   * The casts throw if dest is not a set.
   */
  RelRan(Value dest, Value child,String name) {
    super(name);
    v = (SetValue) dest;
    ch = (RelationValue) child;
  }
  void evaluate(){
    ch.range(v);
  }
  public String toString() {
      return super.toString() + "RRan "+v.getDescr()+"  "+
       ch.getDescr()+Tree.linesep();
  } 
}
