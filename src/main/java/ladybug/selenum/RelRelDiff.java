/*
 * Evaluation command that calls diff on the left relation with the right relation as argument,
 * storing the outcome in the destination relation.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelRelDiff extends CompCommand{
  RelationValue v, l, r;
  RelRelDiff(Value dest, Value left, Value right,String name) {
    super(name);
    v = (RelationValue) dest;
    l = (RelationValue) left;
    r= (RelationValue) right;
  }
  void evaluate(){
    // Left is the receiver and right the argument, so swapping them changes the call.
    l.diff(r,v);
  }
  public String toString() {
      return super.toString() + "RRDiff "+v.getDescr()+"  "+
       l.getDescr()+","+r.getDescr()+Tree.linesep();
  } 
}
