/*
 * A command that computes the image of a set under a function into a set target. evaluate calls
 * left.image(right, target) on operands cast once in the constructor, and toString prints an
 * FImage trace line.
 */
package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;

/*-----------------*/
/* FuncImage */
/*-----------------*/

class FuncImage extends CompCommand
{
  SetValue v;
  SetValue r;
  FunctionValue l;

  FuncImage(Value target, Value left, Value right, String descr)
  {
    super(descr);
    v = (SetValue)target;
    l = (FunctionValue)left;
    r = (SetValue)right;
  }

  void evaluate()
  {
    l.image(r,v);
  }

  public String toString()
  {
    return super.toString() + "FImage " + v.getDescr() + "  " +
      l.getDescr() + "," + r.getDescr() + Tree.linesep();
  }
}
