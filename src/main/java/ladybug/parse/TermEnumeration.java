package ladybug.parse;

import java.util.Enumeration;

/** An enumeration of terms. */
public interface TermEnumeration extends Enumeration {
  /** The next term; NoSuchElementException past the end. */
  public Term nextTerm();
} // TermEnumeration
