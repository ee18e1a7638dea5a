package ladybug.engine;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import ladybug.parse.Term;

/**
 * An enumeration of replacements: each element is a <code>Term[]</code>
 * indexed by pattern slot number, with null in the slots a match leaves
 * unbound. Every element is a fresh array that the caller may keep.
 */
public interface ReplacementEnumeration extends Enumeration {

  public boolean hasMoreElements();

  /** Same as <code>nextReplacement()</code>. */
  public Object nextElement();

  public Term[] nextReplacement() throws NoSuchElementException;

} // ReplacementEnumeration
