/*
 * Evaluation command that calls compose on the left relation with the right relation as argument,
 * storing the outcome in the destination relation.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelRelCompose extends CompCommand{
  RelationValue v, l, r;
  RelRelCompose(Value dest, Value left, Value right,String name) {
    super(name);
    v = (RelationValue) dest;
    l = (RelationValue) left;
    r= (RelationValue) right;
  }
  void evaluate(){
    // Left is the receiver and right the argument, so swapping them changes the call.
    l.compose(r,v);
  }
  public String toString() {
      return super.toString() + "RRComp "+v.getDescr()+"  "+
       l.getDescr()+","+r.getDescr()+Tree.linesep();
  } 
}
