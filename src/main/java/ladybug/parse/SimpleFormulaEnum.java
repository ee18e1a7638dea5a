package ladybug.parse;

import java.util.NoSuchElementException;

/** Enumerates the first <i>count</i> entries of an array of formulas, in order. */
public class SimpleFormulaEnum implements FormulaEnumeration {
  private Formula[] forms;
  private int count;
  private int next;

  /** The array is read, not copied, as the enumeration proceeds. */
  public SimpleFormulaEnum(Formula[] forms, int count) {
    this.forms = forms;
    this.count = count;
    next = 0;
  }

  public boolean hasMoreElements() {
    return next < count;
  }

  public Formula nextFormula() {
    if (next >= count)
      throw new NoSuchElementException("SimpleFormulaEnum");
    return forms[next++];
  }

  public Object nextElement() {
    return nextFormula();
  }
} // SimpleFormulaEnum
