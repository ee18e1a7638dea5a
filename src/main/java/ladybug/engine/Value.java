package ladybug.engine;

import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.Type;

/**
 * A runtime value of a variable or term.  Values are allocated once, with
 * the size the scope gives their type, and then overwritten in place by the
 * generators and the compiled commands.  Binary operations write their
 * result into the last argument.
 */
public abstract class Value {
  private Type _type;
  /** name of the value in dumps; a temporary name until setDescr */
  private String _descr;

  private static int numTemps = 0;

  protected Value(Type type) {
    _type = type;
    _descr = "tmp" + (numTemps++);
  }

  public Type getType() { return _type; }

  public void setDescr(String descr) { _descr = descr; }

  public String getDescr() { return _descr; }

  /**
   * Allocates an empty value of the class matching ty: a ScalarValue for a
   * scalar type, a SetValue for a set type, a FunctionValue for a relation
   * type marked as a function (forced to be a chain for a chain type) and
   * a RelationValue for any other relation type.
   */
  public static Value createValue(Type ty, Scope scope) {
    if (ty.isScalarType())
      return new ScalarValue((ScalarType) ty, scope);
    if (ty.isSet())
      return new SetValue((SetType) ty, scope);
    RelationType rt = (RelationType) ty;
    if (rt.isFunction()) {
      if (rt.isChain())
        return new FunctionValue(rt, (int) rt.domain().numValues(scope),
                                 (int) rt.range().numValues(scope), true);
      return new FunctionValue(rt, scope);
    }
    return new RelationValue(rt, scope);
  } // createValue

  //========= bit utilities ===========

  /** number of set bits in bits */
  public static int numbits(int bits) {
    int n = 0;
    while (bits != 0) {
      // Clears the lowest set bit. For example, 0b0110 becomes 0b0100.
      bits &= bits - 1;
      n++;
    }
    return n;
  }

  /** number of set bits among bits 0 to max-1 */
  public static int numbits(int bits, int max) {
    if (max < 32)
      bits &= (1 << max) - 1;
    return numbits(bits);
  }

  /** index of the highest set bit below max, -1 if none */
  public static int maxbit(int bits, int max) {
    if (max > 32) max = 32;
    for (int i = max - 1; i >= 0; i--)
      if ((bits & (1 << i)) != 0)
        return i;
    return -1;
  }

  /** index of the lowest set bit below max, -1 if none */
  public static int minbit(int bits, int max) {
    if (max > 32) max = 32;
    for (int i = 0; i < max; i++)
      if ((bits & (1 << i)) != 0)
        return i;
    return -1;
  }

  //========= common methods ===========

  /** a new value of the same type and size holding the same contents */
  public abstract Value copy();

  /**
   * Compares contents.  This is an overload, not equals(Object): value
   * objects are used as hash keys by identity.
   */
  public abstract boolean equals(Value other);

} // Value
