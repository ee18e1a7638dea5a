package ladybug.engine;

import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * Orders the variables from the largest domain to the smallest, so the
 * variables with the most values are enumerated first.
 */
public class SizeVarOrder extends VarOrder {

  public SizeVarOrder(VariableList vars, Scope s, EnumVars enums) {
    super(enums);
    int i = 0;
    // Each pass removes the variable whose type has the most values in the scope, so varlist
    // runs from largest to smallest domain.
    while (!vars.isEmpty()) {
      VarEnumeration ve = vars.elements();
      long maxvals = Long.MIN_VALUE;
      Variable maxvar = null;
      while (ve.hasMoreElements()) {
        Variable v = ve.nextVar();
        long vals = v.getType().numValues(s);
        // Strict greater-than keeps the earliest variable on ties.
        if (vals > maxvals) {
          maxvals = vals;
          maxvar = v;
        }
      }
      vars.removeVar(maxvar);
      varlist[i++] = maxvar;
    }
  }

} // SizeVarOrder
