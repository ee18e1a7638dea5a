package ladybug.engine;

import ladybug.parse.SimpleVarEnum;
import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * The ordered list of the variables a FormulaSolver enumerates: the
 * variables of its formula, with each derived variable replaced by the
 * variables it is computed from.  The position of a variable is its
 * enumeration level.
 */
public class EnumVars {
  private Variable[] _vars;

  public EnumVars(FormulaSolver fs) {
    VariableList list = new VariableList();
    VarEnumeration ve = fs.getVars();
    while (ve.hasMoreElements())
      list.addVar(ve.nextVar());
    DerivedVars derived = fs.getDerivedVars();
    if (derived != null)
      list = derived.extractVars(list);
    _vars = new Variable[list.size()];
    int n = 0;
    ve = list.elements();
    while (ve.hasMoreElements())
      _vars[n++] = ve.nextVar();
  } // EnumVars

  public int numVars() {
    return _vars.length;
  }

  /** the variable at position i */
  public Variable findVar(int i) {
    return _vars[i];
  }

  /** the position of v, -1 if v is not enumerated */
  public int findPosition(Variable v) {
    for (int i = 0; i < _vars.length; i++)
      if (_vars[i] == v)
        return i;
    return -1;
  }

  public boolean isEnumerated(Variable v) {
    return findPosition(v) >= 0;
  }

  /** the variables in position order */
  public VarEnumeration elements() {
    return new SimpleVarEnum((Variable[]) _vars.clone(), _vars.length);
  }

  /** a new list of the variables, in position order */
  public VariableList variables() {
    VariableList list = new VariableList();
    for (int i = 0; i < _vars.length; i++)
      list.addVar(_vars[i]);
    return list;
  }

  /**
   * Moves every variable to the position the order gives it, so that
   * findVar(order.indexOf(v)) == v afterwards.  A variable the order does
   * not place keeps its relative order in the positions left free.
   */
  public synchronized void reorder(VarOrder order) {
    int numVars = _vars.length;
    Variable[] newVars = new Variable[numVars];
    Variable[] unplaced = new Variable[numVars];
    int numUnplaced = 0;
    for (int i = 0; i < numVars; i++) {
      int ix = order.indexOf(_vars[i]);
      if (ix >= 0 && ix < numVars && newVars[ix] == null)
        newVars[ix] = _vars[i];
      else
        unplaced[numUnplaced++] = _vars[i];
    }
    int j = 0;
    for (int i = 0; i < numUnplaced; i++) {
      while (newVars[j] != null) j++;
      newVars[j] = unplaced[i];
    }
    _vars = newVars;
  } // reorder

  /**
   * The variables stay valid unless the derived variables (512), the facts
   * they are derived from (4096) or the ordering class (8192) changed.  A
   * change of the order alone (2048) is applied in place by reorder.
   */
  public boolean stillValid(OptionSet changes) {
    return !(changes.contains(512) || changes.contains(4096) ||
             changes.contains(8192));
  }

} // EnumVars
