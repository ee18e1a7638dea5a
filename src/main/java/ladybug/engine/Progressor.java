package ladybug.engine;

/** Something that runs for a while and can say how far it has come. */
public interface Progressor
{
    /** The completed fraction, from 0.0 to 1.0. */
    public double pctCompleted();
} // interface Progressor
