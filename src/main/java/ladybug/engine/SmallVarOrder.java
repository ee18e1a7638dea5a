/*
 * Sorts variables into varlist by repeatedly picking, among those left, the one whose type has the
 * fewest values in the given scope, so the smallest domains come first.
 */
package ladybug.engine;

import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

public class SmallVarOrder extends VarOrder {
 
  public SmallVarOrder(VariableList vars,Scope s,EnumVars enums) {
    super(enums);
    int i = 0;
    while (!vars.isEmpty()) {
      VarEnumeration ve = vars.elements();
      long minvals = Long.MAX_VALUE;
      Variable minvar = null;
      while (ve.hasMoreElements()) {
        Variable v = ve.nextVar();
        long vals = v.getType().numValues(s);
        // The strict comparison keeps the earliest variable on ties; with counts 5, 3, 3 the first
        // 3 wins.
        if (vals < minvals) {
          minvals = vals;
          minvar = v;
        }
      }
      // Removal empties the caller's list, which also ends the outer loop.
      vars.removeVar(minvar);
      varlist[i++] = minvar;
    }
  }
}
