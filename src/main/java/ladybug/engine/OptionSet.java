package ladybug.engine;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A set of integer option codes.  FormulaSolver collects the codes of what
 * changed (16 normalization, 32 consequence closure, 256 scope, 512 derived
 * variables, 1024 enumerated variables, 2048 variable order, 4096 facts,
 * 8192 ordering class) and asks each cached object whether it is still valid.
 */
public class OptionSet {
  private Vector _options;

  public OptionSet() {
    _options = new Vector();
  }

  public synchronized void addOption(int option) {
    if (!contains(option))
      _options.addElement(new Integer(option));
  }

  public synchronized boolean contains(int option) {
    Enumeration e = _options.elements();
    while (e.hasMoreElements())
      if (((Integer) e.nextElement()).intValue() == option)
        return true;
    return false;
  }

  public synchronized void clear() {
    _options.removeAllElements();
  }

  public boolean isEmpty() {
    return _options.isEmpty();
  }

  /** a new set of the codes in both sets; neither set is changed */
  public synchronized OptionSet intersect(OptionSet other) {
    OptionSet result = new OptionSet();
    Enumeration e = _options.elements();
    while (e.hasMoreElements()) {
      int option = ((Integer) e.nextElement()).intValue();
      if (other.contains(option))
        result.addOption(option);
    }
    return result;
  }

} // OptionSet
