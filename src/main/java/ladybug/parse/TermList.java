package ladybug.parse;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An ordered list of terms, each with an optional tag. Repeated elements are kept. Enumerations
 * are live, like those of a Vector: terms appended while enumerating are still seen.
 */
public class TermList {
  private Vector terms;
  private Vector tags;

  public TermList() {
    terms = new Vector();
    tags = new Vector();
  }

  public TermList(Term t) {
    this();
    addTerm(t);
  }

  /** Append <i>t</i> at the end. */
  public void append(Term t) {
    addTerm(t, null);
  }

  /** Append <i>t</i> untagged. */
  public void addTerm(Term t) {
    addTerm(t, null);
  }

  /** Append <i>t</i> with <i>tag</i>. */
  public void addTerm(Term t, Object tag) {
    terms.addElement(t);
    tags.addElement(tag);
  }

  /** The tag of <i>t</i> (by identity), null if untagged or absent. */
  public Object tag(Term t) {
    int i = terms.indexOf(t);
    return (i < 0) ? null : tags.elementAt(i);
  }

  /** True if some element is equivalent to <i>t</i>. */
  public boolean containsEquiv(Term t) {
    return indexOfEquiv(t) >= 0;
  }

  /** Remove the first element equivalent to <i>t</i>, if any. */
  public void removeEquiv(Term t) {
    int i = indexOfEquiv(t);
    if (i >= 0) {
      terms.removeElementAt(i);
      tags.removeElementAt(i);
    }
  }

  public Term first() {
    return (Term) terms.firstElement();
  }

  public Term last() {
    return (Term) terms.lastElement();
  }

  public boolean isEmpty() {
    return terms.isEmpty();
  }

  public int size() {
    return terms.size();
  }

  /** A new list with the same terms (not copies) and tags. */
  public TermList copy() {
    TermList tl = new TermList();
    tl.terms = (Vector) terms.clone();
    tl.tags = (Vector) tags.clone();
    return tl;
  }

  /** True if both lists have pairwise equivalent terms in the same order. */
  public boolean equiv(TermList other) {
    if (other == null || other.size() != size())
      return false;
    for (int i = 0; i < terms.size(); i++) {
      Term t = (Term) terms.elementAt(i);
      if (!t.equiv((Term) other.terms.elementAt(i)))
        return false;
    }
    return true;
  }

  public TermEnumeration elements() {
    return new ListEnum();
  }

  /**
   * Append the terms of <i>other</i> that have no equivalent in this list, with their tags.
   * This list is changed and returned.
   */
  public TermList union(TermList other) {
    if (other == null || other == this)
      return this;
    for (int i = 0; i < other.terms.size(); i++) {
      Term t = (Term) other.terms.elementAt(i);
      if (!containsEquiv(t))
        addTerm(t, other.tags.elementAt(i));
    }
    return this;
  }

  // ---- Helper functions ---

  private int indexOfEquiv(Term t) {
    for (int i = 0; i < terms.size(); i++) {
      Term e = (Term) terms.elementAt(i);
      if (e == t || e.equiv(t))
        return i;
    }
    return -1;
  }

  /** A live, index based enumeration of the list. */
  private class ListEnum implements TermEnumeration {
    private int next = 0;

    public boolean hasMoreElements() {
      return next < terms.size();
    }

    public Term nextTerm() {
      if (next >= terms.size())
        throw new NoSuchElementException("TermList");
      return (Term) terms.elementAt(next++);
    }

    public Object nextElement() {
      return nextTerm();
    }
  } // ListEnum
} // TermList
