package ladybug.engine;

import ladybug.util.Console;
import ladybug.util.Formatter;

/** A status value that is a real number, such as the total number of cases. */
public abstract class DoubleScalarInfoDescr extends InfoDescr {

  public DoubleScalarInfoDescr(String name, String sampleValue) {
    super(name, sampleValue);
  }

  protected abstract double getValue();

  public String getFormatted(Console c, int width) {
    return Formatter.formatScalar(c, width, getValue());
  }

} // DoubleScalarInfoDescr
