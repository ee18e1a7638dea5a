package ladybug.parse;

import java.util.Enumeration;
import java.util.Vector;

import ladybug.engine.Scope;
import ladybug.engine.SetValue;

/** A GivenType is a primitive in Ladybug, a scalar type whose
 * elements may be named.
 */
public final class GivenType extends ScalarType {
  /**
   * The scope ceiling for a type that allows more elements than those named.
   */
  public static final int largestBound = 32;
  private String name;
  private String prefix;
  private Vector elements;
  private Vector supers;
  /**
   * True if the type may have elements beyond the named ones. A new type starts open.
   */
  private boolean allowMore;

  // Construction and set up
  public GivenType(String typeName) {
    name = typeName;
    allowMore = true;
    elements = new Vector();
    supers = new Vector();
  }

  /** Create a type with the given name and constants.
   * If more is true, the type allows more elements than those named.
   */
  public GivenType(String typeName, String[] names, boolean more) {
    this(typeName);
    setNames(names, more);
  }

  public GivenType(String typeName, Vector names, boolean more) {
    this(typeName);
    setNames(names, more);
  }

  /**
   * Names are inserted at positions 0 to n-1 in order. The flag more sets whether unnamed extra
   * elements are allowed.
   */
  public void setNames(String[] names, boolean more) {
    int num = names.length;
    allowMore = more;
    for(int i = 0; i < num; i++) 
      elements.insertElementAt(names[i], i);
  }

  public void setNames(Vector names, boolean more) {
    allowMore = more;
    // A clone is stored, so later changes to the caller's vector do not alter this type's element
    // names.
    elements = (Vector) names.clone();
  }

  public void allowMore(boolean allowIt) {
    allowMore = allowIt;
  }

  /**
   * True for an equivalent type, or for a given type related by inheritance in either direction.
   */
  public boolean usesType(Type ty) {
    if(equiv(ty))
      return true;
    else if(ty instanceof GivenType) {
      GivenType gty = (GivenType) ty;
      if(hasSuper(gty)) 
	return true;
      else if(gty.hasSuper(this))
	return true;
      else
	return false;
    } 
    else
      return false;
  }

  // For Instantiation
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
    // Elements run from 0 to the scope's bound minus one. For example, a bound of 4 gives values 0
    // to 3.
    return s.maxBound(this) - 1;
  }

  public SetValue universe(Scope s) {
    SetValue univ = new SetValue(new SetType(this), s);
    univ.fullSet();
    return univ;
  }

  public void unify(ScalarType st) {
  }

  // For scoping
  public long numValues(Scope s) {
    return s.maxBound(this);
  }

  // Inheritance
  public void addSuperType(GivenType parent) throws TypeConflict {
    // Rejects this type itself or a parent that already inherits from this type, since that would
    // form a cycle. Also rejects a parent added twice directly.
    if(parent == this || parent.hasSuper(this)) 
      throw new TypeConflict(this, parent, "Cyclical inheritance of %2 by %1");
    if(supers.contains(parent))
      throw new TypeConflict(this, parent, "Duplicate supertype %2 for %1");
    supers.addElement(parent);
  }

  public Enumeration directSupers() {
    return supers.elements();
  }

  /**
   * Searches supertypes transitively, comparing by identity. addSuperType keeps the graph acyclic,
   * so the recursion ends.
   */
  public boolean hasSuper(GivenType parent) {
    Enumeration e = directSupers();
    GivenType p;
    while(e.hasMoreElements()) {
      p = (GivenType) e.nextElement();
      if(p == parent)
	return true;
      if(p.hasSuper(parent))
	return true;
    }
    return false;
  }

  /**
   * Tries in order: this type itself, then the other type if it is a supertype of this one, then
   * this type if it is a supertype of the other. After that it tries a direct supertype of either
   * that the other inherits from. Returns null for a non-given type or for unrelated types.
   */
  public ScalarType common(ScalarType other) {
    if(other == this)
      return this;
    if(!(other instanceof GivenType))
      return null;

    GivenType gother = (GivenType) other;
    if(hasSuper(gother))
      return gother;
    if(gother.hasSuper(this))
      return this;

    Enumeration e = directSupers();
    GivenType p;
    while(e.hasMoreElements()) { // for each p in directSupers
      p = (GivenType) e.nextElement();
      if(gother.hasSuper(p))
	return p;
    }
    e = gother.directSupers();
    GivenType p1;
    while(e.hasMoreElements()) { // for each p1 in other's directs
      p1 = (GivenType) e.nextElement();
      if(hasSuper(p1))
	return p1;
    }
    return null;
  }

  // For instantiation
  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String p) {
    prefix = p;
  }

  // Generic data stuff

  /** Returns the type's current minimum scope.
   */
  public int minScope() {
    // A type with no named elements still has a scope of at least one.
    if(elements.size() == 0)
      return 1;
    else
      return elements.size();
  }

  /** Returns the maximum scope of this type.  Identical with minScope
   * if the type is closed, otherwise, the maximum legal value.
   */
  public int maxScope() {
    // An open type may grow to largestBound. A closed type has exactly its named elements.
    if(allowMore)
      return largestBound;
    else
      return elements.size();
  }

  public boolean allowsLargerScope() {
    return allowMore;
  }

  /** Is the ELEMth constant's name known?
   */
  public boolean isElementNamed(int i) {
    if(i < 0 || i >= elements.size())
      return false;
    if(elements.elementAt(i) != null)
      return true;
    else 
      return false;
  }

  /** Returns the name of the ELEMth constant if it is defined.  If
   * not and the type allows more elements, returns a
   * canonical name for this constant.  Otherwise, returns null.
   */
  public String getElementName(int i) {
    if(i < 0) return null;
    // Past the named elements, an open type builds a name from the prefix. For example, prefix "a"
    // and index 5 give "a5". A closed type has no name there.
    if(i >= elements.size()) {
      if(allowMore)
	return prefix + i;
      else
	return null;
    }
    if(elements.elementAt(i) == null) 
      return prefix + i;
    else
      return (String) elements.elementAt(i);
  }

  /** Sets the name of the ELEMth constant to NAME.  Returns NAME
   * unless i is illegal, in which case returns null.
   */
  public String setElementName(int i, String name) {
    if(i < 0) return null;
    if(i >= elements.size()) {
      // Pads with null entries up to i. For example, setting index 3 on an empty list leaves 0 to
      // 2 unnamed, and getElementName then gives them prefix names.
      for(int j = elements.size(); j <= i; j++)
	elements.insertElementAt(null, j);
    }
    elements.setElementAt(name, i);
    return name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }

  /** The type as the header of a specification declares it: its name, with its
   *  supertype or its element names, so that a printed specification loads again. */
  public String declString() {
    if(!supers.isEmpty())
      return name + " : " + supers.elementAt(0);
    if(elements.isEmpty())
      return name;
    String s = name + " == {";
    for(int i = 0; i < elements.size(); i++)
      s += (i == 0 ? " " : ", ") + elements.elementAt(i);
    return s + (allowMore ? ", ... }" : " }");
  }

  public boolean equiv(Type other) {
    if(other == this)
      return true;
    if(other == null)
      return false;
    if(other instanceof DelegateType)
      return other.equiv(this);
    if(!(other instanceof GivenType))
      return false;
    GivenType gother = (GivenType) other;

    // The names must match, and the supertypes must be equivalent in the same order
    if(!gother.getName().equals(getName()))
      return false;
    if(supers.size() != gother.supers.size())
      return false;
    Enumeration e = supers.elements();
    Enumeration eother = gother.supers.elements();
    while(e.hasMoreElements()) {
      if(!((Type) e.nextElement()).equiv((Type) eother.nextElement()))
	return false;
    }

    // Different limits imply different types
    if(allowsLargerScope() != gother.allowsLargerScope())
      return false;

    // Otherwise, the elements must match in order; an unnamed (null) element matches only another
    if(elements.size() != gother.elements.size())
      return false;
    e = elements.elements();
    eother = gother.elements.elements();
    while(e.hasMoreElements()) {
      String n = (String) e.nextElement(), nother = (String) eother.nextElement();
      if(n == null ? nother != null : !n.equals(nother))
	return false;
    }
    return true;
  }

  public boolean includes(Type other) {
    if(other == null)
      return false;
    if(equiv(other))
      return true;
    if(other instanceof GivenType) {
      GivenType gother = (GivenType) other;
      // A given type is included if this type is anywhere among its supertypes.
      return gother.hasSuper(this);
    }
    else
      return false;
  }
}
