/*
 * Marks a term that failed to parse. It starts without a type, prints as *ERROR*, has no variables
 * or constraints, and reports 0 for every size estimate. Renaming and priming return a fresh error
 * term.
 */
package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.DerivedVars;
import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** Tree node for catching erroneous terms.
 */
public final class ErrorTerm extends Term {

  public ErrorTerm(SourceLoc loc) {
    super(loc);
  }

  public Term copy() {
    return new ErrorTerm(location);
  }

  public void setType(Type newType) throws TypeConflict {
    // Any type is accepted, with no check against the term itself.
    super.setType(newType);
  }

  // Inspection routines
  public int precedence() {
    return 0;
  }

  public VariableList vars() {
    return new VariableList();
  }

  public TermList terms() {
    return new TermList(this);
  }

  public boolean dependsOn(Variable v, DerivedVars dv) {
    return false;
  }

  public FormulaList constraints() {
    return new FormulaList();
  }

  public String toString() {
    if(_str == null)
      _str = "*ERROR*";
    return _str;
  }

  // Other language - dependent routines
  public Term rename(Renaming r) {
    return copy();
  }

  public boolean isPrime() {
    return false;
  }

  public boolean isPrimable() {
    return false;
  }

  // prime() is irrelevant here
  public Term prime() {
    return copy();
  }

  // Indexing support
  public boolean equiv(Tree other) {
    // No tree is equivalent to an error term, including another error term.
    return false;
  }
  
  public TermIndex index() {
    // Built from two zeros rather than from the term itself, unlike the other terms here.
    return new TermIndex(0, 0);
  }

  int equivHashCode(int hashSize) {
    return 0;
  }

  public Type mergeTypes(Hashtable varTypes, Partitioning merges) {
    // No type is reported, so the error contributes nothing to type merging.
    return null;
  }

  // Scope analysis
  public double estCard(Scope scope) {
    if(_estCard < 0.)
      _estCard = 0.;
    return _estCard;
  }

  public double estDomCard(Scope scope) {
    if(_estDomCard < 0.)
      _estDomCard = 0.;
    return _estDomCard;
  }

  public double estRanCard(Scope scope) {
    if(_estRanCard < 0.)
      _estRanCard = 0.; 
    return _estRanCard;
  }
}
