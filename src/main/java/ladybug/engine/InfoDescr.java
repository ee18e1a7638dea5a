package ladybug.engine;

import ladybug.util.Console;

/**
 * One named value of a schema window's status panel.  The window shows the
 * name as a label, sizes the value label with the sample value, keeps the
 * label with setObject and refreshes it with getFormatted while a solver
 * runs.
 */
public abstract class InfoDescr {
  private String _name;
  private String _sampleValue;
  private Object _object;

  public InfoDescr(String name, String sampleValue) {
    _name = name;
    _sampleValue = sampleValue;
    _object = null;
  }

  public String getName() { return _name; }

  /** a value at least as wide as any the descriptor will show */
  public String getSampleValue() { return _sampleValue; }

  /** attach an object, such as the label showing the value */
  public void setObject(Object o) { _object = o; }

  public Object getObject() { return _object; }

  /** the current value as text that fits width, measured by c */
  public abstract String getFormatted(Console c, int width);

} // InfoDescr
