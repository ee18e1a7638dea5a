package ladybug.parse;

import java.util.Enumeration;

/** An enumeration of formulas. */
public interface FormulaEnumeration extends Enumeration {
  /** The next formula; NoSuchElementException past the end. */
  public Formula nextFormula();
} // FormulaEnumeration
