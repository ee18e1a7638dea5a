/*
 * A command that applies negDomRestr to the left function with the right set, writing into a
 * function target. The operands are cast once in the constructor, and toString prints a one-line
 * FNDomR trace.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

/*---------------------*/
/* FuncNegDomRestr */
/*---------------------*/

class FuncNegDomRestr extends CompCommand
{
  SetValue r;
  FunctionValue l;
  FunctionValue v;

  FuncNegDomRestr(Value target, Value left, Value right, String descr)
  {
    super(descr);
    v = (FunctionValue)target;
    l = (FunctionValue)left;
    r = (SetValue)right;
  }

  void evaluate()
  {
    l.negDomRestr(r,v);
  }

  public String toString()
  {
    return super.toString() + "FNDomR " + v.getDescr() + "  " +
      l.getDescr() + "," + r.getDescr() + Tree.linesep();
  }
}
