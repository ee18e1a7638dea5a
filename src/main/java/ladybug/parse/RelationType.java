package ladybug.parse;

import java.math.BigInteger;

import ladybug.engine.Scope;

/**
 * The type of a binary relation between two scalar types. Either component may be unknown
 * (null) until type inference fills it in. Flags narrow the relation: a function maps each
 * domain element to at most one range element, an injection maps at most one domain element to
 * each range element, a total relation maps every domain element and an onto relation reaches
 * every range element. A partitioning relation is the hidden relation that maps the tags of a
 * partition to the elements of its parts (see <code>PartitionType</code>).
 */
public class RelationType extends Type {
  private ScalarType dom, ran;
  private boolean function, injection, total, onto, partitioning;

  public RelationType(ScalarType domain, ScalarType range) {
    this(domain, range, false, false, false, false, false);
  }

  public RelationType(ScalarType domain, ScalarType range, boolean isFunction,
                      boolean isInjection, boolean isTotal, boolean isOnto,
                      boolean isPartitioning) {
    dom = domain;
    ran = range;
    function = isFunction;
    injection = isInjection;
    total = isTotal;
    onto = isOnto;
    partitioning = isPartitioning;
  }

  public ScalarType domain() { return dom; }
  public ScalarType range() { return ran; }

  /**
   * Replaces the domain in place. A known domain may only be replaced by an equivalent, a
   * narrower or a wider type.
   */
  public void setDomain(ScalarType t) throws TypeConflict {
    checkReplace(dom, t, "changing the domain of a relation from %1 to %2");
    dom = t;
  }

  /** Replaces the range in place, with the same rule as setDomain. */
  public void setRange(ScalarType t) throws TypeConflict {
    checkReplace(ran, t, "changing the range of a relation from %1 to %2");
    ran = t;
  }

  private static void checkReplace(ScalarType old, ScalarType t, String msg)
  throws TypeConflict {
    if (old != null && t != null
        && !old.equiv(t) && !old.includes(t) && !t.includes(old))
      throw new TypeConflict(old, t, msg);
  }

  public boolean isFunction() { return function; }
  public boolean isInjection() { return injection; }
  public boolean isTotal() { return total; }
  public boolean isOnto() { return onto; }
  public boolean isPartitioning() { return partitioning; }

  public void setFunction(boolean b) { function = b; }
  public void setInjection(boolean b) { injection = b; }
  public void setTotal(boolean b) { total = b; }
  public void setOnto(boolean b) { onto = b; }

  public boolean isRelation() { return true; }

  /** A new relation type with the same components (the same objects) and flags. */
  public RelationType copy() {
    return new RelationType(dom, ran, function, injection, total, onto, partitioning);
  }

  /** The number of possible pairs: domain values times range values. */
  public long totalEdges(Scope s) {
    long d = (dom == null) ? 0 : dom.numValues(s);
    long r = (ran == null) ? 0 : ran.numValues(s);
    return clamp(BigInteger.valueOf(d).multiply(BigInteger.valueOf(r)));
  }

  public boolean isComplete() {
    return dom != null && ran != null;
  }

  public boolean equiv(Type other) {
    if (other == this)
      return true;
    if (other == null || !other.isRelation())
      return false;
    RelationType ro = (RelationType) other;
    return componentEquiv(dom, ro.dom) && componentEquiv(ran, ro.ran)
      && function == ro.function && injection == ro.injection
      && total == ro.total && onto == ro.onto
      && partitioning == ro.partitioning && isChain() == ro.isChain();
  }

  /**
   * An unknown component includes anything. Every flag of this type must also hold for the
   * other, so a plain relation includes a function but not the reverse.
   */
  public boolean includes(Type other) {
    if (other == null || !other.isRelation())
      return false;
    RelationType ro = (RelationType) other;
    if ((function && !ro.function) || (injection && !ro.injection)
        || (total && !ro.total) || (onto && !ro.onto)
        || (partitioning && !ro.partitioning) || (isChain() && !ro.isChain()))
      return false;
    return componentIncludes(dom, ro.dom) && componentIncludes(ran, ro.ran);
  }

  /**
   * The number of relations of this kind between the domain and range values in scope s, e.g.
   * 2^(d*r) for a plain relation, (r+1)^d for a function and r^d for a total function. Counts
   * beyond a long are clamped to Long.MAX_VALUE.
   */
  public long numValues(Scope s) {
    long d = (dom == null) ? 0 : dom.numValues(s);
    long r = (ran == null) ? 0 : ran.numValues(s);
    return clamp(count(d, r, function, injection, total, onto));
  }

  public boolean usesType(Type t) {
    return (dom != null && dom.usesType(t)) || (ran != null && ran.usesType(t));
  }

  public int getTypeClass() {
    return 2;
  }

  /**
   * Prints in the specification syntax: "inj " and "suj " prefixes, then "D -> R" for a
   * function, "D +> R" for a total function, or "[tot ]D <-> R" for other relations.
   */
  public String toString() {
    String s = "";
    if (injection)
      s += "inj ";
    if (onto)
      s += "suj ";
    if (function) {
      if (total)
        return s + componentString(dom) + " +> " + componentString(ran);
      return s + componentString(dom) + " -> " + componentString(ran);
    }
    if (total)
      s += "tot ";
    return s + componentString(dom) + " <-> " + componentString(ran);
  }

  // ---- Counting helpers (shared with SetType and ChainType) ----

  /** Results above this many bits are not computed; they count as "too many". */
  private static final int maxBits = 100000;

  /**
   * The number of relations from d domain values to r range values with the given flags, or
   * null when it is far beyond a long.
   */
  static BigInteger count(long d, long r, boolean f, boolean i, boolean t, boolean o) {
    if (d < 0) d = 0;
    if (r < 0) r = 0;
    // An injection that is not a function is the inverse of a function.
    if (i && !f)
      return count(r, d, true, false, o, t);
    if (f && i) {
      // Injective functions: k mapped domain elements, each with a distinct image.
      long kmin = t ? d : 0;
      long kmax = Math.min(d, r);
      if (o)
        kmin = Math.max(kmin, r);
      if (kmin > kmax)
        return BigInteger.ZERO;
      // The term for kmax alone is at least kmax!, far beyond a long.
      if (kmax > 2000)
        return null;
      BigInteger sum = BigInteger.ZERO;
      for (long k = kmin; k <= kmax; k++) {
        sum = sum.add(choose(d, k).multiply(falling(r, k)));
        if (sum.bitLength() > maxBits)
          return null;
      }
      return sum;
    }
    if (f) {
      long extra = t ? 0 : 1; // a partial function may leave an element unmapped
      if (!o)
        return pow(BigInteger.valueOf(r + extra), d);
      if (r > d)
        return BigInteger.ZERO;
      // There are at least r! such functions, far beyond a long.
      if (r > 2000)
        return null;
      // Onto: inclusion-exclusion over the range elements that are missed.
      BigInteger sum = BigInteger.ZERO;
      for (long j = 0; j <= r; j++) {
        BigInteger term = pow(BigInteger.valueOf(r - j + extra), d);
        if (term == null)
          return null;
        term = term.multiply(choose(r, j));
        sum = (j % 2 == 0) ? sum.add(term) : sum.subtract(term);
      }
      return sum;
    }
    // Plain relations: any subset of the pairs, with non-empty rows if total and non-empty
    // columns if onto.
    BigInteger two = BigInteger.valueOf(2);
    if (!t && !o) {
      if (d * r > maxBits || d * r < 0)
        return (d == 0 || r == 0) ? BigInteger.ONE : null;
      return BigInteger.ONE.shiftLeft((int) (d * r));
    }
    if (t && !o)
      return pow(nonEmpty(r), d);
    if (!t && o)
      return pow(nonEmpty(d), r);
    if (r > 0 && d == 0)
      return BigInteger.ZERO;
    if (r > maxBits)
      return null;
    BigInteger sum = BigInteger.ZERO;
    for (long j = 0; j <= r; j++) {
      BigInteger term = pow(nonEmpty(r - j), d);
      if (term == null)
        return null;
      term = term.multiply(choose(r, j));
      sum = (j % 2 == 0) ? sum.add(term) : sum.subtract(term);
    }
    return sum;
  }

  /** 2^n - 1, the number of non-empty subsets of n values (null if far too large). */
  private static BigInteger nonEmpty(long n) {
    if (n > maxBits)
      return null;
    return BigInteger.ONE.shiftLeft((int) n).subtract(BigInteger.ONE);
  }

  /** b^e, or null when the result would have more than maxBits bits (or b is null). */
  static BigInteger pow(BigInteger b, long e) {
    if (b == null)
      return null;
    if (e == 0)
      return BigInteger.ONE;
    if (b.signum() == 0 || b.equals(BigInteger.ONE))
      return b;
    if ((double) e * b.bitLength() > maxBits + 64)
      return null;
    return b.pow((int) e);
  }

  /** The binomial coefficient C(n, k). */
  static BigInteger choose(long n, long k) {
    if (k < 0 || k > n)
      return BigInteger.ZERO;
    if (k > n - k)
      k = n - k;
    BigInteger c = BigInteger.ONE;
    for (long j = 1; j <= k; j++)
      c = c.multiply(BigInteger.valueOf(n - k + j)).divide(BigInteger.valueOf(j));
    return c;
  }

  /** n!/(n-k)!, the number of sequences of k distinct elements out of n. */
  static BigInteger falling(long n, long k) {
    if (k < 0 || k > n)
      return BigInteger.ZERO;
    BigInteger f = BigInteger.ONE;
    for (long j = 0; j < k; j++)
      f = f.multiply(BigInteger.valueOf(n - j));
    return f;
  }

  /** The count as a long; null (too many) and counts beyond a long give Long.MAX_VALUE. */
  static long clamp(BigInteger n) {
    if (n == null || n.bitLength() > 63)
      return Long.MAX_VALUE;
    if (n.signum() < 0)
      return 0;
    return n.longValue();
  }
} // RelationType
