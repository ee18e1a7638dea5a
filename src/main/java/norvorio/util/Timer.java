package norvorio.util;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Fires an ActionEvent on its own thread every delay milliseconds, carrying the action command.
 */
public class Timer implements Runnable {

  private Thread _theThread;
  private ActionListener _listener;
  private String _command;
  private int _delay; // in milliseconds

  public Timer(int delay) {
    this(delay, null);
  }

  public Timer(int delay, String command) {
    setDelay(delay);
    setActionCommand(command);
  }

  public int getDelay() {
    return _delay;
  }

  public void setDelay(int delay) {
    if (delay < 0)
      throw new IllegalArgumentException("Delay must be >= 0");
    _delay = delay;
  }

  public String getActionCommand() {
    return _command;
  }

  public void setActionCommand(String command) {
    _command = command;
  }

  public synchronized void addActionListener(ActionListener listener) {
    _listener = AWTEventMulticaster.add(_listener, listener);
    // Wakes the timer thread if it is blocked in fireActionEvent waiting for a first listener.
    notify();
  }

  public synchronized void removeActionListener(ActionListener listener) {
    _listener = AWTEventMulticaster.remove(_listener, listener);
  }

  private synchronized void fireActionEvent() {
    if (_listener != null)
      _listener.actionPerformed(new ActionEvent(this,
              ActionEvent.ACTION_PERFORMED, _command));
    else {
      try {
        // With no listeners, the timer thread blocks here until addActionListener notifies it.
        wait();
      } catch (InterruptedException whoCares) {
      }
    }
  }

  public synchronized void start() {
    if (_theThread == null) {
      _theThread = new Thread(this);
      _theThread.start();
    }
  }

  public void stop() {
    // run() exits once it sees the cleared reference, after its current sleep and firing; start()
    // may then create a new thread. A thread waiting for a first listener is woken to see it. The
    // lock is taken only then, as fireActionEvent holds it while a listener runs, and a listener
    // may wait for the caller of stop.
    _theThread = null;
    if (_listener == null)
      synchronized(this) {
        notify();
      }
  }

  public void run() {
    Thread t = Thread.currentThread();
    while (t == _theThread) {
      try {
        // An interrupt only cuts the sleep short; the event still fires.
        Thread.sleep(_delay);
      } catch (InterruptedException whoCares) {
      }
      fireActionEvent();
    }
  }
}
