/*
 * Turns a formula's symbol, type class, negation and up to two child term keys into integer lookup
 * keys. The root packs the symbol and type class together. Each child key is then weighted by a
 * power of 405, according to its position.
 */
package ladybug.parse;

import java.util.Vector;

/** A finite discriminator tree index for Formulas
 */
public final class FormulaIndex {
  private int root;
  private TermIndex left;
  private TermIndex right;

  // Key details
  private static final int key1Mult = 405;
  /**
   * Equals 164025, the weight given to the second child.
   */
  private static final int key2Mult = key1Mult * key1Mult;

  public FormulaIndex() {
    left = null;
    right = null;
    root = 0;
  }

  // Positive atoms
  public FormulaIndex(boolean negated, int symvalue, int typeClass) {
    left = null;
    right = null;
    root = computeRoot(negated, symvalue, typeClass);
  }

  // Unary formulas such as negations - also ground atoms
  public FormulaIndex(boolean negated, int symvalue, int typeClass, TermIndex child) {
    left = child;
    right = null;
    root = computeRoot(negated, symvalue, typeClass);
  }

  // Binary formulas
  public FormulaIndex(boolean negated, int symvalue, int typeClass, 
		      TermIndex l, TermIndex r) {
    // With no left child, the right one moves into the left slot, so it is weighted by key1Mult.
    if(l == null) {
      left = r; 
      right = null;
    } else {
      left = l;
      right = r;
    }
    root = computeRoot(negated, symvalue, typeClass);
  }

  public Object primaryKey() {
    int key = root;
    if(left != null) {
      key += left.key() * key1Mult;
      if(right != null) 
	key += right.key() * key2Mult;
    } else
      if(right != null) 
	key += right.key() * key1Mult;
    return new Integer(key);
  }

  /**
   * Lists the root alone, then root plus the left child, then root plus both children, and finally
   * root plus the right child weighted as if it came first.
   */
  public Vector possibleKeys() {
    Vector v = new Vector();
    v.addElement(new Integer(root));
    if(left != null) {
      v.addElement(new Integer(root + left.key() * key1Mult));
      if(right != null)
	v.addElement(new Integer(root + left.key() * key1Mult + right.key() * key2Mult));
    } 
    if(right != null) 
      v.addElement(new Integer(root + right.key() * key1Mult));
    return v;
  }

  private int computeRoot(boolean negated, int symvalue, int typeClass) {
    // For example, symbol 2 and type class 3 give 13, and negation adds 365 to make 378.
    int r = symvalue*5 + typeClass;
    if(negated)
      r += 360 + 5;
    return r;
  }

}
