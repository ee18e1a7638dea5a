/*
 * Evaluation command that calls intersect on the left relation with the right relation as
 * argument, storing the outcome in the destination relation.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelRelInter extends CompCommand{
  RelationValue v, l, r;
  /**
   * All three operands must be relations, or the casts throw ClassCastException.
   */
  RelRelInter(Value dest, Value left, Value right,String name) {
    super(name);
    v = (RelationValue) dest;
    l = (RelationValue) left;
    r= (RelationValue) right;
  }
  void evaluate(){
    l.intersect(r,v);
  }
  public String toString() {
      return super.toString() + "RRInter "+v.getDescr()+"  "+
       l.getDescr()+","+r.getDescr()+Tree.linesep();
  } 
}
