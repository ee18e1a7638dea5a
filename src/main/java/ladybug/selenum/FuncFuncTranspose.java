/*
 * Wraps a transpose step as a command: the constructor casts both operands to function values
 * once, evaluate has the child function write its transpose into the target, and toString prints a
 * one-line trace.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.Value;
import ladybug.engine.ValueError;
import ladybug.parse.Tree;

/*---------------*/
/* FuncFuncTranspose */
/*---------------*/

class FuncFuncTranspose extends CompCommand
{
  FunctionValue v;
  FunctionValue ch;

  FuncFuncTranspose(Value target, Value child, String descr)
  {
    super(descr);
    v = (FunctionValue)target;
    ch = (FunctionValue)child;
  }

  void evaluate() throws ValueError
  {
    ch.transpose(v);
  }

  public String toString()
  {
    return super.toString() + "FFTrans " + v.getDescr() + "  " +
      ch.getDescr() + Tree.linesep();
  }
}
