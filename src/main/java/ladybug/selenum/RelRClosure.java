/*
 * Evaluation command that has the child relation compute its reflClosure into the destination
 * relation, with a one-line listing from toString.
 */
package ladybug.selenum;

import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

class RelRClosure extends CompCommand{
  RelationValue v,ch;
  /**
   * Both operands must be relations, or the casts throw.
   */
  RelRClosure(Value dest, Value child,String name) {
    super(name);
    v = (RelationValue) dest;
    ch = (RelationValue) child;
  }
  void evaluate(){
    ch.reflClosure(v);
  }
  public String toString() {
      return super.toString() + "RRClos "+v.getDescr()+"  "+
       ch.getDescr()+Tree.linesep();
  } 
}
