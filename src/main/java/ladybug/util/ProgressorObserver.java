package ladybug.util;

import ladybug.engine.Progressor;

/** Told by the solvers when a run starts, pauses, resumes and ends. */
public interface ProgressorObserver
{
    public void progressorStarted(Progressor p);

    public void progressorPaused(Progressor p);

    public void progressorResumed(Progressor p);

    public void progressorStopped(Progressor p);

    /** The whole check has finished. */
    public void progressorFinished();
} // interface ProgressorObserver
