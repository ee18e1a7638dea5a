package ladybug.engine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.parse.GivenType;
import ladybug.parse.Specification;
import ladybug.parse.TypeList;

/**
 * The bound (number of elements) of every given type for checking.  One
 * Scope is shared by all solvers of a loaded specification; whoever changes
 * a bound calls LadyBug.scopeChanged afterwards.
 */
public class Scope {
  /** bound of an open type that has not been given one */
  private static final int defaultBound = 3;
  /**
   * Largest bound that the int bit masks of the values can hold: with 32
   * elements, (1 << 32) - 1 is 0 in Java, so a full set would come out empty.
   */
  private static final int largestBound = GivenType.largestBound - 1;

  /** GivenType -> Integer bound, keyed by identity */
  private Hashtable _bounds;
  /** the types in the order they were registered */
  private Vector _types;

  /** the given types of the specification, each with its default bound */
  public Scope(Specification spec) {
    this();
    addTypes(spec.types());
  }

  public Scope(TypeList types) {
    this();
    addTypes(types.elements());
  }

  private Scope() {
    _bounds = new Hashtable();
    _types = new Vector();
  }

  private void addTypes(Enumeration e) {
    while (e.hasMoreElements())
      maxBound((GivenType) e.nextElement());
  }

  /**
   * Sets the number of elements of t, moved into the legal range of t:
   * at least its named elements, at most its maximum scope.
   */
  public synchronized void setBound(GivenType t, int bound) {
    if (!_bounds.containsKey(t))
      _types.addElement(t);
    _bounds.put(t, new Integer(legalBound(t, bound)));
  } // setBound

  /** the number of elements of t, its default bound if none was set */
  public synchronized int maxBound(GivenType t) {
    Integer b = (Integer) _bounds.get(t);
    if (b == null) {
      b = new Integer(legalBound(t, defaultBound));
      _bounds.put(t, b);
      _types.addElement(t);
    }
    return b.intValue();
  } // maxBound

  /**
   * An open type is clamped to minScope .. maxScope, a closed type has
   * exactly its named elements.
   */
  private static int legalBound(GivenType t, int bound) {
    int max = t.maxScope();
    if (max > largestBound) max = largestBound;
    if (bound > max) bound = max;
    if (bound < t.minScope()) bound = t.minScope();
    return bound;
  }

  /** for example "A = 3, B = 4" */
  public synchronized String toString() {
    String s = "";
    Enumeration e = _types.elements();
    while (e.hasMoreElements()) {
      GivenType t = (GivenType) e.nextElement();
      if (s.length() > 0) s += ", ";
      s += t.getName() + " = " + maxBound(t);
    }
    return s;
  }

} // Scope
