package ladybug.parse;

import java.math.BigInteger;

import ladybug.engine.Scope;

/**
 * The type of a set of elements of one scalar type. The element type may be unknown (null)
 * until type inference fills it in. A set type may also bound the number of its elements.
 */
public class SetType extends Type {
  private ScalarType elem;
  /** The maximum cardinality, or -1 when there is none. */
  private int maxCard;

  public SetType(ScalarType elemType) {
    elem = elemType;
    maxCard = -1;
  }

  public ScalarType elemType() {
    return elem;
  }

  /**
   * Replaces the element type in place. A known element type may only be replaced by an
   * equivalent, a narrower or a wider one.
   */
  public void setElemType(ScalarType t) throws TypeConflict {
    if (elem != null && t != null
        && !elem.equiv(t) && !elem.includes(t) && !t.includes(elem))
      throw new TypeConflict(elem, t, "changing the element type of a set from %1 to %2");
    elem = t;
  }

  public boolean hasMaxCard() {
    return maxCard >= 0;
  }

  public int maxCard() {
    return maxCard;
  }

  public void setMaxCard(int n) {
    maxCard = n;
  }

  public boolean isSet() {
    return true;
  }

  public boolean isComplete() {
    return elem != null;
  }

  public boolean equiv(Type other) {
    if (other == this)
      return true;
    if (other == null || !other.isSet())
      return false;
    // A cardinality bound only narrows a set type; it does not make it a different type.
    return componentEquiv(elem, ((SetType) other).elem);
  }

  public boolean includes(Type other) {
    if (other == null || !other.isSet())
      return false;
    SetType so = (SetType) other;
    // A bound on this type admits only sets bounded at least as tightly.
    if (hasMaxCard() && (!so.hasMaxCard() || so.maxCard > maxCard))
      return false;
    return componentIncludes(elem, so.elem);
  }

  /**
   * 2^n subsets of the n element values, or the subsets of at most maxCard elements when the
   * type is bounded. Large counts are clamped to Long.MAX_VALUE.
   */
  public long numValues(Scope s) {
    long n = (elem == null) ? 0 : elem.numValues(s);
    if (n < 0)
      n = 0;
    if (!hasMaxCard() || maxCard >= n) {
      if (n >= 63)
        return Long.MAX_VALUE;
      return 1L << n;
    }
    if (n > 100000)
      return Long.MAX_VALUE;
    BigInteger sum = BigInteger.ZERO;
    for (int k = 0; k <= maxCard; k++)
      sum = sum.add(RelationType.choose((int) n, k));
    return RelationType.clamp(sum);
  }

  public boolean usesType(Type t) {
    return elem != null && elem.usesType(t);
  }

  public int getTypeClass() {
    return 1;
  }

  public String toString() {
    return "set " + componentString(elem);
  }
} // SetType
