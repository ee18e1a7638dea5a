package ladybug.parse;

import java.util.Enumeration;
import java.util.Vector;

/** The given types of a specification, in the order they are declared. */
public class TypeList {
  private Vector types;

  public TypeList() {
    types = new Vector();
  }

  /** Append a type; the list holds GivenTypes. */
  public void addType(Type t) {
    types.addElement(t);
  }

  /** The given types, in insertion order. */
  public Enumeration elements() {
    return types.elements();
  }
} // TypeList
