/*
 * Evaluation command: the left relation's ranRestr is applied with the right-hand set and written
 * into the destination relation, and toString prints it for listings.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelRanRestr extends CompCommand{
  SetValue r;
  RelationValue l,v;
  /**
   * Each cast throws ClassCastException if its operand has the wrong kind.
   */
  RelRanRestr(Value dest, Value left, Value right,String name) {
    super(name);
    v = (RelationValue) dest;
    l = (RelationValue) left;
    r = (SetValue) right;
  }
  void evaluate(){
    l.ranRestr(r,v);
  }
  public String toString() {
      return super.toString() + "RRanR "+v.getDescr()+"  "+
       l.getDescr()+","+r.getDescr()+Tree.linesep();
  } 
}
