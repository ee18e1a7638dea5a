package ladybug.parse;

import java.util.Enumeration;

/** An enumeration of variables. */
public interface VarEnumeration extends Enumeration {
  /** The next variable; NoSuchElementException past the end. */
  public Variable nextVar();
} // VarEnumeration
