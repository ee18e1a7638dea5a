package ladybug.engine;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration of Rules.
 */
public interface RuleEnumeration extends Enumeration {

  public boolean hasMoreElements();

  /** Same as <code>nextRule()</code>. */
  public Object nextElement();

  public Rule nextRule() throws NoSuchElementException;

} // RuleEnumeration
