/*
 * Evaluation command that has the child relation write its transpose into the destination
 * relation, with a one-line listing from toString.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelRelTranspose extends CompCommand{
  RelationValue ch,v;
  /**
   * Both operands must be relations, or the casts throw.
   */
  RelRelTranspose(Value dest, Value child,String name) {
    super(name);
    v = (RelationValue) dest;
    ch = (RelationValue) child;
  }
  void evaluate(){
    ch.transpose(v);
  }
  public String toString() {
      return super.toString() + "RRTrans "+v.getDescr()+"  "+
       ch.getDescr()+Tree.linesep();
  } 
}
