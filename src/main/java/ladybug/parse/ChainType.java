package ladybug.parse;

import java.math.BigInteger;

import ladybug.engine.Scope;

/**
 * The type of a chain ("seq") over one scalar type: a function from the type to itself whose
 * graph runs from a head through distinct elements to a tail that maps to itself, e.g.
 * a->b, b->c, c->c for the chain &lt; a, b, c &gt;. A total chain covers every element.
 */
public final class ChainType extends RelationType {

  public ChainType(ScalarType domain, boolean total) {
    // The tail maps to itself and is hit twice, so a chain is no injection.
    super(domain, domain, true, false, total, false, false);
  }

  public boolean isChain() {
    return true;
  }

  /** Chains keep one element type for domain and range. */
  public void setDomain(ScalarType t) throws TypeConflict {
    super.setDomain(t);
    super.setRange(t);
  }

  public void setRange(ScalarType t) throws TypeConflict {
    setDomain(t);
  }

  /**
   * A chain is a sequence of distinct elements: n! total chains over n elements, and
   * the sum of n!/(n-k)! for k = 0..n when it may leave elements out (16 for n = 3).
   */
  public long numValues(Scope s) {
    long n = (domain() == null) ? 0 : domain().numValues(s);
    if (n < 0)
      n = 0;
    if (n > 20)
      return Long.MAX_VALUE; // 21! is beyond a long
    if (isTotal())
      return clamp(falling(n, n));
    BigInteger sum = BigInteger.ZERO;
    for (long k = 0; k <= n; k++)
      sum = sum.add(falling(n, k));
    return clamp(sum);
  }

  public String toString() {
    return (isTotal() ? "tot seq " : "seq ") + componentString(domain());
  }
} // ChainType
