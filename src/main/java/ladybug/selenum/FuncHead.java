/*
 * A command that stores the head of a function value into a scalar target. The constructor casts
 * both operands and calls supportChain on the child before any evaluation; evaluate then calls
 * head.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.Tree;

/*---------------------*/
/* FuncHead */
/*---------------------*/

class FuncHead extends CompCommand
{
  FunctionValue ch;
  ScalarValue v;

  FuncHead(Value target, Value child, String descr)
  {
    super(descr);
    v = (ScalarValue)target;
    ch = (FunctionValue)child;
    ch.supportChain();
  }

  void evaluate() throws ValueError
  {
    ch.head(v);
  }

  public String toString()
  {
    return super.toString() + "FHead " + v.getDescr() + "  " +
      ch.getDescr() + Tree.linesep();
  }
}
