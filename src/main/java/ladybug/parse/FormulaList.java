package ladybug.parse;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An ordered list of formulas, each with an optional tag (for example the schema a formula
 * comes from). Enumerations are live, like those of a Vector: formulas appended while
 * enumerating are still seen.
 */
public class FormulaList {
  private Vector forms;
  private Vector tags;

  public FormulaList() {
    forms = new Vector();
    tags = new Vector();
  }

  public FormulaList(Formula f) {
    this();
    addFormula(f);
  }

  /** A list of the first <i>count</i> formulas of <i>fs</i>; the array is not kept. */
  public FormulaList(Formula[] fs, int count) {
    this();
    for (int i = 0; i < count; i++)
      addFormula(fs[i]);
  }

  /** Append <i>f</i> untagged. */
  public void addFormula(Formula f) {
    addFormula(f, null);
  }

  /** Append <i>f</i> with <i>tag</i>. */
  public void addFormula(Formula f, Object tag) {
    forms.addElement(f);
    tags.addElement(tag);
  }

  /** Append <i>f</i> at the end. */
  public void append(Formula f) {
    addFormula(f, null);
  }

  /** Remove the last formula. */
  public void removeLast() {
    int n = forms.size();
    if (n > 0) {
      forms.removeElementAt(n - 1);
      tags.removeElementAt(n - 1);
    }
  }

  /** Remove the first occurrence of <i>f</i> (by identity). */
  public void removeFormula(Formula f) {
    int i = forms.indexOf(f);
    if (i >= 0) {
      forms.removeElementAt(i);
      tags.removeElementAt(i);
    }
  }

  public boolean contains(Formula f) {
    return forms.contains(f);
  }

  /** True if some element is equivalent to <i>f</i>. */
  public boolean containsEquiv(Formula f) {
    return indexOfEquiv(f) >= 0;
  }

  /** The tag of <i>f</i> (by identity), null if untagged or absent. */
  public Object tag(Formula f) {
    int i = forms.indexOf(f);
    return (i < 0) ? null : tags.elementAt(i);
  }

  /** The tag of the first element equivalent to <i>f</i>, null if none. */
  public Object equivTag(Formula f) {
    int i = indexOfEquiv(f);
    return (i < 0) ? null : tags.elementAt(i);
  }

  public int size() {
    return forms.size();
  }

  /** A new list with the same formulas (not copies) and tags. */
  public FormulaList copy() {
    FormulaList fl = new FormulaList();
    fl.forms = (Vector) forms.clone();
    fl.tags = (Vector) tags.clone();
    return fl;
  }

  public FormulaEnumeration elements() {
    return new ListEnum();
  }

  /**
   * Append the formulas of <i>other</i> that have no equivalent in this list, with their
   * tags. This list is changed and returned.
   */
  public FormulaList union(FormulaList other) {
    if (other == null || other == this)
      return this;
    for (int i = 0; i < other.forms.size(); i++) {
      Formula f = (Formula) other.forms.elementAt(i);
      if (!containsEquiv(f))
        addFormula(f, other.tags.elementAt(i));
    }
    return this;
  }

  /** A new list of the formulas of this list that have an equivalent in <i>other</i>. */
  public FormulaList intersect(FormulaList other) {
    FormulaList fl = new FormulaList();
    for (int i = 0; i < forms.size(); i++) {
      Formula f = (Formula) forms.elementAt(i);
      if (other != null && other.containsEquiv(f))
        fl.addFormula(f, tags.elementAt(i));
    }
    return fl;
  }

  // ---- Helper functions ---

  private int indexOfEquiv(Formula f) {
    for (int i = 0; i < forms.size(); i++) {
      Formula e = (Formula) forms.elementAt(i);
      if (e == f || e.equiv(f))
        return i;
    }
    return -1;
  }

  /** A live, index based enumeration of the list. */
  private class ListEnum implements FormulaEnumeration {
    private int next = 0;

    public boolean hasMoreElements() {
      return next < forms.size();
    }

    public Formula nextFormula() {
      if (next >= forms.size())
        throw new NoSuchElementException("FormulaList");
      return (Formula) forms.elementAt(next++);
    }

    public Object nextElement() {
      return nextFormula();
    }
  } // ListEnum
} // FormulaList
