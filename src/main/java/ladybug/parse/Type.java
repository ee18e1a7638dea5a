package ladybug.parse;

import ladybug.engine.Scope;

/**
 * The type of a term or a variable. There are three exclusive kinds: scalar types
 * (<code>ScalarType</code>), set types (<code>SetType</code>) and relation types
 * (<code>RelationType</code>). Types are mutable and shared: type inference fills in unknown
 * components in place. Type equality is <code>equiv</code>, never <code>equals</code>, which
 * keeps object identity.
 */
public abstract class Type {

  /** Structural equivalence; false for null and for a type of another kind. */
  public abstract boolean equiv(Type other);

  /** True if every value of <i>other</i> is a value of this type; false for null. */
  public abstract boolean includes(Type other);

  /** A small number (0..4) that classifies the type for indexing. */
  public abstract int getTypeClass();

  /** The number of distinct values of the type in scope <i>s</i>. */
  public abstract long numValues(Scope s);

  /** True if this type mentions <i>t</i>. */
  public abstract boolean usesType(Type t);

  public abstract String toString();

  /** True if no component of the type is still unknown. */
  public boolean isComplete() { return true; }

  public boolean isScalarType() { return false; }
  public boolean isSet() { return false; }
  public boolean isRelation() { return false; }
  public boolean isChain() { return false; }
  public boolean isPartition() { return false; }
  public boolean isGivenType() { return false; }
  public boolean isIntType() { return false; }

  /** Prints a component that may still be unknown. */
  static String componentString(Type t) {
    return (t == null) ? "?" : t.toString();
  }

  /** Equivalence of two components that may be unknown: null matches only null. */
  static boolean componentEquiv(Type t1, Type t2) {
    if (t1 == null || t2 == null)
      return t1 == t2;
    return t1.equiv(t2);
  }

  /** Inclusion of components: an unknown component of this side includes anything. */
  static boolean componentIncludes(Type t1, Type t2) {
    if (t1 == null)
      return true;
    if (t2 == null)
      return false;
    return t1.includes(t2);
  }
} // Type
