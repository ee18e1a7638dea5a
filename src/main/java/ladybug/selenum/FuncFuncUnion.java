/*
 * A command that writes the union of two function values into a relation target. The operands are
 * cast once in the constructor, evaluate calls left.union(right, target), and toString prints a
 * one-line FFUnion trace.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

/*------------------*/
/* FuncFuncUnion */
/*------------------*/

class FuncFuncUnion extends CompCommand
{
  FunctionValue l;
  FunctionValue r;
  RelationValue v;

  FuncFuncUnion(Value target, Value left, Value right, String descr)
  {
    super(descr);
    v = (RelationValue)target;
    l = (FunctionValue)left;
    r = (FunctionValue)right;
  }

  void evaluate()
  {
    l.union(r,v);
  }

  public String toString()
  {
    return super.toString() + "FFUnion " + v.getDescr() + "  " +
      l.getDescr() + "," + r.getDescr() + Tree.linesep();
  }
}
