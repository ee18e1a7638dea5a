package ladybug.engine;

import ladybug.util.Console;
import ladybug.util.Formatter;

/** A status value that is a whole number, such as the number of models found. */
public abstract class LongScalarInfoDescr extends InfoDescr {

  public LongScalarInfoDescr(String name, String sampleValue) {
    super(name, sampleValue);
  }

  protected abstract long getValue();

  public String getFormatted(Console c, int width) {
    return Formatter.formatScalar(c, width, getValue());
  }

} // LongScalarInfoDescr
