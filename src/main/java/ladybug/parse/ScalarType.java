package ladybug.parse;

import ladybug.engine.Scope;
import ladybug.engine.SetValue;

/**
 * A type whose values are single elements: a given type, a stand-in for one, or an integer
 * range. Its values are numbered from 0 in the engine.
 */
public abstract class ScalarType extends Type {

  public boolean isScalarType() { return true; }

  /** The least common supertype of this type and <i>other</i>, or null if there is none. */
  public abstract ScalarType common(ScalarType other);

  /** The printable name of the i-th value (0-based). */
  public abstract String getElementName(int i);

  public abstract String getName();

  public abstract int minValue(Scope s);

  public abstract int maxValue(Scope s);

  /** The set of all values of the type in scope <i>s</i>. */
  public abstract SetValue universe(Scope s);

  /** Merge two equivalent scalar types (only integer types need it). */
  public abstract void unify(ScalarType other);
} // ScalarType
