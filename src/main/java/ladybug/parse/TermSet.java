package ladybug.parse;

import java.util.Vector;

/**
 * A set of terms keyed by structural equivalence (<code>equiv</code>), each with a tag, e.g.
 * the compiled form of each distinct term. A lookup with a merely equivalent term finds the
 * stored one.
 */
public class TermSet {
  /** Each bucket holds pairs { term, tag }; the modulus and the bucket helpers are FormulaSet's. */
  private Vector[] buckets;

  public TermSet() {
    buckets = new Vector[FormulaSet.HASH_SIZE];
  }

  /** True if a term equivalent to <i>t</i> is present. */
  public boolean contains(Term t) {
    return FormulaSet.find(buckets, t) != null;
  }

  /** The tag of the stored term equivalent to <i>t</i>, null if there is none. */
  public Object tag(Term t) {
    Object[] entry = FormulaSet.find(buckets, t);
    return (entry == null) ? null : entry[1];
  }

  /** Insert <i>t</i> with <i>tag</i>; for an equivalent term already present the tag changes. */
  public void putTerm(Term t, Object tag) {
    Object[] entry = FormulaSet.find(buckets, t);
    if (entry != null)
      entry[1] = tag;
    else
      FormulaSet.add(buckets, t, tag);
  }
} // TermSet
