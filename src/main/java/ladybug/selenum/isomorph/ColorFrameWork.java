/*
 * Keeps ColorFrames indexed by the scalar type each reads and the type each writes, and links a
 * frame that writes a type to the frames that read it. colorUpdated reruns the frames that read
 * the given type, then pops frames from a work list, rerunning each and queueing its dependents
 * whenever its colours changed, until the list is empty. The work list array is sized from the
 * frame count on the first colorUpdated, so frames should all be added before then.
 */
package ladybug.selenum.isomorph;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ladybug.parse.ScalarType;

public class ColorFrameWork {

  /**
   * A ColorFrameWork is a managed list of ColorFrames.  It allows minimal
   * updates to occur using a work list, and it forces any ColorFrame's dependents
   * to follow in the work list.
   *
   */

  private Coloring _baseColoring;
  private int numFrames;
  /**
   * Maps a scalar type to the frames that read its colours (their dependsOnColoring type).
   */
  private Hashtable dependents;
  /**
   * Maps a scalar type to the frames that write its colours (their colorsType).
   */
  private Hashtable changes;
  private int endWorkList;
  private ColorFrame[] workList;

  public ColorFrameWork(Coloring baseColoring) {
    _baseColoring = baseColoring;
    dependents = new Hashtable();
    changes = new Hashtable();
    numFrames = 0;
  } //ColorFrameWork()

  public void addFrame(ColorFrame frame) {
    numFrames++;
    ScalarType dtype = frame.dependsOnColoring();
    ScalarType ctype = frame.colorsType();
    // Links are made both ways against frames already added: writers of the type this frame reads
    // gain it as a dependent, and this frame gains readers of the type it writes.
    if (changes.containsKey(dtype)) {
      Vector frames = (Vector)changes.get(dtype);
      Enumeration iter = frames.elements();
      while (iter.hasMoreElements()) {
        ColorFrame cf = (ColorFrame)iter.nextElement();
        cf.addDependent(frame);
      }
    }
    if (dependents.containsKey(ctype)) {
      Vector frames = (Vector)dependents.get(ctype);
      Enumeration iter = frames.elements();
      while (iter.hasMoreElements()) {
        ColorFrame cf = (ColorFrame)iter.nextElement();
        frame.addDependent(cf);
      }
    }
    Vector frames;
    if (dependents.containsKey(dtype))
      frames = (Vector)dependents.get(dtype);
    else {
      frames = new Vector();
      dependents.put(dtype, frames);
    }
    frames.addElement(frame);
    if (changes.containsKey(ctype))
      frames = (Vector)changes.get(ctype);
    else {
      frames = new Vector();
      changes.put(ctype, frames);
    }
    frames.addElement(frame);
  } //addFrame(ColorFrame)

  public void colorUpdated(ScalarType baseType) {
    ColorFrame cf;
    clearWorkList();
    if (!dependents.containsKey(baseType))
      return;
    Vector frames = (Vector)dependents.get(baseType);
    Enumeration iter = frames.elements();
    while (iter.hasMoreElements()) {
      cf = (ColorFrame)iter.nextElement();
      if (cf.updateColoring()) addToWorkList(cf.dependents());
    }
    // Now process all the switches.
    while ((cf = nextWorkList()) != null)
      if (cf.updateColoring()) addToWorkList(cf.dependents());
  } //colorUpdated(ScalarType)

  /**
   * A frame already queued is skipped, so the list never holds one frame twice and at most
   * numFrames slots are needed.
   */
  private void addToWorkList(ColorFrame[] newFrames) {
    if (newFrames == null) return;
    for (int i = 0; i < newFrames.length; i++) {
      int j;
      for (j = 0; j < endWorkList; j++)
        if (workList[j] == newFrames[i]) break;
      // Only frames not already queued are added.
      if (j >= endWorkList)
        workList[endWorkList++] = newFrames[i];
    }
  } //addToWorkList(ColorFrame[])

  private void clearWorkList() {
    // Allocated only on the first call; later calls just empty the list.
    if (workList == null) workList = new ColorFrame[numFrames];
    endWorkList = 0;
  } //clearWorkList()

  /**
   * Pops the most recently queued frame, so the list works as a stack.
   */
  private ColorFrame nextWorkList() {
    if (endWorkList == 0) return null;
    return workList[--endWorkList];
  } //nextWorkList()
}
