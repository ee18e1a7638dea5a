package ladybug.engine;

import java.util.Vector;

import ladybug.parse.SimpleVarEnum;
import ladybug.parse.Tree;
import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;

/**
 * One model found by a solver: a value for each variable.  The values are
 * copies, because the solver keeps changing its own values in place after
 * reporting the model.
 */
public class Assignment {
  private Vector _vars;
  private Vector _values;

  public Assignment() {
    _vars = new Vector();
    _values = new Vector();
  }

  /**
   * Stores a copy of val as the value of v, replacing an earlier one. A
   * null value (not known) is stored as is.
   */
  public void setValue(Variable v, Value val) {
    Value copy = (val == null) ? null : val.copy();
    if (copy != null)
      copy.setDescr(val.getDescr());
    int i = _vars.indexOf(v);
    if (i >= 0)
      _values.setElementAt(copy, i);
    else {
      _vars.addElement(v);
      _values.addElement(copy);
    }
  } // setValue

  /** the value of v, null if v has none */
  public Value getValue(Variable v) {
    int i = _vars.indexOf(v);
    if (i < 0)
      return null;
    return (Value) _values.elementAt(i);
  }

  /** the variables in the order their values were set */
  public VarEnumeration vars() {
    Variable[] vars = new Variable[_vars.size()];
    _vars.copyInto(vars);
    return new SimpleVarEnum(vars, vars.length);
  }

  public int size() {
    return _vars.size();
  }

  /** one "name = value" line per variable */
  public String toString() {
    String s = "";
    for (int i = 0; i < _vars.size(); i++) {
      Variable v = (Variable) _vars.elementAt(i);
      Object val = _values.elementAt(i);
      s += v.getName() + " = " + ((val == null) ? "?" : val.toString()) +
        Tree.linesep();
    }
    return s;
  }

} // Assignment
