package ladybug.parse;

import java.util.Vector;

/**
 * A set of formulas keyed by structural equivalence (<code>equiv</code>), each with a tag. A
 * lookup with a merely equivalent formula finds the stored one.
 */
public class FormulaSet {
  /**
   * The modulus of the equivalence hash codes. Trees cache their hash code for the first
   * modulus used, so TermSet uses the same one.
   */
  static final int HASH_SIZE = 1009;

  /** Each bucket holds pairs { formula, tag }. */
  private Vector[] buckets;

  public FormulaSet() {
    buckets = new Vector[HASH_SIZE];
  }

  /** Insert <i>f</i> with <i>tag</i>, unless an equivalent formula is present already. */
  public void addFormula(Formula f, Object tag) {
    if (find(buckets, f) == null)
      add(buckets, f, tag);
  }

  /** True if a formula equivalent to <i>f</i> is present. */
  public boolean contains(Formula f) {
    return find(buckets, f) != null;
  }

  /** The tag of the stored formula equivalent to <i>f</i>, null if there is none. */
  public Object tag(Formula f) {
    Object[] entry = find(buckets, f);
    return (entry == null) ? null : entry[1];
  }

  /** An independent set with the same formulas and tags. */
  public FormulaSet copy() {
    FormulaSet fs = new FormulaSet();
    for (int i = 0; i < HASH_SIZE; i++) {
      if (buckets[i] == null)
        continue;
      fs.buckets[i] = new Vector();
      for (int j = 0; j < buckets[i].size(); j++) {
        Object[] entry = (Object[]) buckets[i].elementAt(j);
        fs.buckets[i].addElement(new Object[] { entry[0], entry[1] });
      }
    }
    return fs;
  }

  // ---- Helper functions ---

  /** The bucket of a tree: its equivalence hash code, forced into 0..HASH_SIZE-1. */
  static int hash(Tree t) {
    int h = t.equivHashCode(HASH_SIZE) % HASH_SIZE;
    return (h < 0) ? h + HASH_SIZE : h;
  }

  /** The pair { tree, tag } of <i>buckets</i> whose tree is equivalent to <i>t</i>, or null. */
  static Object[] find(Vector[] buckets, Tree t) {
    Vector b = buckets[hash(t)];
    if (b == null)
      return null;
    for (int j = 0; j < b.size(); j++) {
      Object[] entry = (Object[]) b.elementAt(j);
      Tree u = (Tree) entry[0];
      if (u == t || u.equiv(t))
        return entry;
    }
    return null;
  }

  /** Add the pair { <i>t</i>, <i>tag</i> } to <i>buckets</i>. */
  static void add(Vector[] buckets, Tree t, Object tag) {
    int h = hash(t);
    if (buckets[h] == null)
      buckets[h] = new Vector();
    buckets[h].addElement(new Object[] { t, tag });
  }
} // FormulaSet
