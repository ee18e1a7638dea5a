package ladybug.parse;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An ordered set of variables (by identity), each with an optional tag. Enumerations are live,
 * like those of a Vector: variables appended while enumerating are still seen.
 */
public class VariableList {
  private Vector vars;
  private Vector tags;

  public VariableList() {
    vars = new Vector();
    tags = new Vector();
  }

  public VariableList(Variable v) {
    this();
    addVar(v);
  }

  /** Append <i>v</i> untagged; a variable already present is not added again. */
  public void addVar(Variable v) {
    if (!vars.contains(v)) {
      vars.addElement(v);
      tags.addElement(null);
    }
  }

  /** Append <i>v</i> with <i>tag</i>; for a variable already present only the tag changes. */
  public void addVar(Variable v, Object tag) {
    int i = vars.indexOf(v);
    if (i < 0) {
      vars.addElement(v);
      tags.addElement(tag);
    } else
      tags.setElementAt(tag, i);
  }

  public boolean contains(Variable v) {
    return vars.contains(v);
  }

  /** The tag of <i>v</i>, null if untagged or absent. */
  public Object tag(Variable v) {
    int i = vars.indexOf(v);
    return (i < 0) ? null : tags.elementAt(i);
  }

  /** The first variable named <i>name</i>, or null. */
  public Variable findVar(String name) {
    for (int i = 0; i < vars.size(); i++) {
      Variable v = (Variable) vars.elementAt(i);
      if (v.getName().equals(name))
        return v;
    }
    return null;
  }

  /** The variable with the name of <i>v</i> (which may belong to another list), or null. */
  public Variable findVar(Variable v) {
    return findVar(v.getName());
  }

  /** Remove <i>v</i> and its tag; nothing happens if it is absent. */
  public void removeVar(Variable v) {
    int i = vars.indexOf(v);
    if (i >= 0) {
      vars.removeElementAt(i);
      tags.removeElementAt(i);
    }
  }

  public int size() {
    return vars.size();
  }

  public boolean isEmpty() {
    return vars.isEmpty();
  }

  /** An independent list with the same variables and tags. */
  public VariableList copy() {
    VariableList vl = new VariableList();
    vl.vars = (Vector) vars.clone();
    vl.tags = (Vector) tags.clone();
    return vl;
  }

  public VarEnumeration elements() {
    return new ListEnum();
  }

  /**
   * Append the variables of <i>other</i> that are not in this list, with their tags. This list
   * is changed and returned.
   */
  public VariableList union(VariableList other) {
    if (other == null || other == this)
      return this;
    for (int i = 0; i < other.vars.size(); i++) {
      Object v = other.vars.elementAt(i);
      if (!vars.contains(v)) {
        vars.addElement(v);
        tags.addElement(other.tags.elementAt(i));
      }
    }
    return this;
  }

  /** A live, index based enumeration of the list. */
  private class ListEnum implements VarEnumeration {
    private int next = 0;

    public boolean hasMoreElements() {
      return next < vars.size();
    }

    public Variable nextVar() {
      if (next >= vars.size())
        throw new NoSuchElementException("VariableList");
      return (Variable) vars.elementAt(next++);
    }

    public Object nextElement() {
      return nextVar();
    }
  } // ListEnum
} // VariableList
