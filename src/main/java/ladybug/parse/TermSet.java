package ladybug.parse;

import java.util.Vector;

/**
 * A set of terms keyed by structural equivalence (<code>equiv</code>), each with a tag, e.g.
 * the compiled form of each distinct term. A lookup with a merely equivalent term finds the
 * stored one.
 */
public class TermSet {
  /** Each bucket holds pairs { term, tag }; the modulus is FormulaSet's. */
  private Vector[] buckets;

  public TermSet() {
    buckets = new Vector[FormulaSet.HASH_SIZE];
  }

  /** True if a term equivalent to <i>t</i> is present. */
  public boolean contains(Term t) {
    return find(t) != null;
  }

  /** The tag of the stored term equivalent to <i>t</i>, null if there is none. */
  public Object tag(Term t) {
    Object[] entry = find(t);
    return (entry == null) ? null : entry[1];
  }

  /** Insert <i>t</i> with <i>tag</i>; for an equivalent term already present the tag changes. */
  public void putTerm(Term t, Object tag) {
    Object[] entry = find(t);
    if (entry != null) {
      entry[1] = tag;
      return;
    }
    int h = FormulaSet.hash(t);
    if (buckets[h] == null)
      buckets[h] = new Vector();
    buckets[h].addElement(new Object[] { t, tag });
  }

  // ---- Helper functions ---

  private Object[] find(Term t) {
    Vector b = buckets[FormulaSet.hash(t)];
    if (b == null)
      return null;
    for (int j = 0; j < b.size(); j++) {
      Object[] entry = (Object[]) b.elementAt(j);
      Term u = (Term) entry[0];
      if (u == t || u.equiv(t))
        return entry;
    }
    return null;
  }
} // TermSet
