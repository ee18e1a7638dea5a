package ladybug.engine;

import ladybug.util.Console;
import ladybug.util.Formatter;

/** A status value that is a duration in milliseconds, shown as a time. */
public abstract class ElapsedTimeInfoDescr extends InfoDescr {

  public ElapsedTimeInfoDescr(String name, String sampleValue) {
    super(name, sampleValue);
  }

  protected abstract long getMillis();

  public String getFormatted(Console c, int width) {
    return Formatter.formatElapsedTime(c, width, getMillis());
  }

} // ElapsedTimeInfoDescr
