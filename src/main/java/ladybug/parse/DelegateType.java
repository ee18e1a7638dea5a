/*
 * Wraps a GivenType together with an index and acts as a separate scalar type. The name, element
 * names, bounds and value count are all forwarded to the wrapped type. It prints as the name
 * followed by $ and the index, so type T with index 0 prints T$0. A delegate is equivalent to its
 * wrapped type, so the two mix freely in type checks.
 */
package ladybug.parse;

import ladybug.engine.Scope;
import ladybug.engine.SetValue;

/** Any instance of a <code>GivenType</code> may create a
 * DelegateType, which stands for that given type. */
public final class DelegateType extends ScalarType {
  private GivenType _standsFor;
  private int index;

  public DelegateType(GivenType standsFor, int ix) {
    _standsFor = standsFor;
    index = ix;
  }

  public boolean usesType(Type ty) {
    if(equiv(ty)) 
      return true;
    else if(_standsFor.usesType(ty))
      return true;
    else
      return false;
  }

  public boolean isGivenType() {
    return true;
  }

  public int getTypeClass() {
    return 3;
  }

  public int minValue(Scope s) {
    return 0;
  }

  public int maxValue(Scope s) {
    return _standsFor.maxValue(s);
  }

  public SetValue universe(Scope s) {
    // The universe is a full set typed over the delegate itself, not over the wrapped type.
    SetValue univ = new SetValue(new SetType(this), s);
    univ.fullSet();
    return univ;
  }

  public void unify(ScalarType st) {
  }

  public long numValues(Scope s) {
    return _standsFor.numValues(s);
  }
  
  /**
   * Apart from identity, the common type is resolved through the wrapped type's inheritance.
   */
  public ScalarType common(ScalarType other) {
    if(other == this) 
      return this;
    else
      return _standsFor.common(other);
  }

  public String getName() {
    return _standsFor.getName();
  }

  public String toString() {
    return getName() + "$" + index;
  }

  public boolean equiv(Type other) {
    if(other == this)
      return true;
    if(other == null)
      return false;
    if(other.equiv(_standsFor))
      return true;
    else
      return false;
  }

  public boolean includes(Type other) {
    if(other == null)
      return false;
    if(equiv(other))
      return true;
    return false;
  }

  // For instantiation
  public String getElementName(int i) {
    return _standsFor.getElementName(i);
  }

  public boolean isElementNamed(int i) {
    return _standsFor.isElementNamed(i);
  }
}
