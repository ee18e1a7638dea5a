/*
 * Marks a formula that failed to parse. It has no variables or terms, prints as *ERROR* and has
 * probability 0. Negation, renaming and priming each yield a fresh error copy, and its facts list
 * holds only itself.
 */
package ladybug.parse;

import java.util.Hashtable;

import ladybug.engine.Scope;
import ladybug.util.Partitioning;

/** Tree node for catching erroneous formulas.
 */
public final class ErrorFormula extends AtomicFormula {

  public ErrorFormula(SourceLoc loc) {
    super(loc);
  }

  public int precedence() {
    return 0;
  }

  public VariableList vars(Schema s) {
    return new VariableList();
  }

  public TermList terms(Schema s) {
    return new TermList();
  }

  public FormulaList facts(Schema s) {
    return new FormulaList(this);
  }

  public double probability(Scope scope) {
    return 0.;
  }

  public String toString() {
    if(_str == null)
      _str = "*ERROR*";
    return _str;
  }

  public Formula negated() {
    return copy();
  }

  public Formula rename(Renaming r) {
    return copy();
  }

  public boolean isPrime() {
    return false;
  }

  public boolean isPrimable() {
    return false;
  }

  // prime() is irrelevant
  public Formula prime() {
    return copy();
  }

  public Formula copy() {
    return new ErrorFormula(getLocation());
  }

  // Indexing Support
  public boolean equiv(Tree other) {
    // Never equivalent to anything, even another error formula, so errors are never merged by the
    // index.
    return false;
  }

  int equivHashCode(int hashSize) {
    return 0;
  }

  /**
   * No estimates are held, so there is nothing to clear.
   */
  public void clearEstimates() {
  }

  public void mergeTypes(Hashtable varTypes, Partitioning merges) {
  }
}
