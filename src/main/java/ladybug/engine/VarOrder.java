package ladybug.engine;

import ladybug.parse.Tree;
import ladybug.parse.Variable;

/**
 * An order in which the enumerated variables of a formula are generated:
 * position i of <code>varlist</code> holds the variable enumerated at
 * position i. Subclasses fill <code>varlist</code> in their constructors.
 */
public class VarOrder {

  /**
   * the variables in enumeration order; one slot per enumerated variable
   */
  protected Variable[] varlist;

  /**
   * Allocate an empty order with one slot for each enumerated variable.
   */
  public VarOrder(EnumVars enums) {
    varlist = new Variable[enums.numVars()];
  }

  /**
   * The position of v in this order, or -1 if v is not in it.
   */
  public int indexOf(Variable v) {
    for (int i = 0; i < varlist.length; i++) {
      if (varlist[i] != null && varlist[i].equals(v))
        return i;
    }
    return -1;
  }

  public String toString() {
    String s = "";
    for (int i = 0; i < varlist.length; i++)
      s = s + i + ") " + varlist[i] + Tree.linesep();
    return s;
  }

} // VarOrder
