package ladybug.parse;

import java.util.NoSuchElementException;

/** Enumerates the first <i>count</i> entries of an array of variables, in order. */
public class SimpleVarEnum implements VarEnumeration {
  private Variable[] vars;
  private int count;
  private int next;

  /** The array is read, not copied, as the enumeration proceeds. */
  public SimpleVarEnum(Variable[] vars, int count) {
    this.vars = vars;
    this.count = count;
    next = 0;
  }

  public boolean hasMoreElements() {
    return next < count;
  }

  public Variable nextVar() {
    if (next >= count)
      throw new NoSuchElementException("SimpleVarEnum");
    return vars[next++];
  }

  public Object nextElement() {
    return nextVar();
  }
} // SimpleVarEnum
