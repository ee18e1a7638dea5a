package norvorio.ui.window;

import java.awt.Frame;
import java.util.EventObject;

/**
 * An event that may be thrown from items in the {@link FrameList} class.
 *
 * @see FrameList
 */
public class FrameListEvent extends EventObject
{
   /**
    * Signals that the event is actually the first event to be occurring in the
    * valid range of frame list event IDs.
    */
   public final static int FRAME_LIST_FIRST = 0;

   /**
    * Signals that the event is actually the last event to be occurring in the
    * valid range of frame list event IDs.
    */
   public final static int FRAME_LIST_LAST = 1;

   /** Signals that a frame has been added to the frame list. */
   public final static int FRAME_ADDED = 0;

   /** Signals that a frame has been removed from the frame list. */
   public final static int FRAME_REMOVED = 1;

   /** The ID of this event. */
   private int _id;

   /** The name of the frame in this event, or null if no frame is being managed. */
   private String _name;

   /** The frame being managed in this event. */
   private Frame _theFrame;

   /**
    * Creates a new FrameListEvent with the specified event ID, frame, and name. If the
    * id is not valid an exception will be thrown.
    */
   public FrameListEvent(FrameList source, int id, Frame frame, String name)
   {
      // EventObject rejects a null source with an IllegalArgumentException.
      super(source);
      // FRAME_LIST_FIRST and FRAME_LIST_LAST must enclose every ID. Currently that is FRAME_ADDED
      // 0 to FRAME_REMOVED 1, so a new ID must also move FRAME_LIST_LAST.
      if (id < FRAME_LIST_FIRST || id > FRAME_LIST_LAST)
         throw new IllegalArgumentException(
            "Invalid id for FrameListEvent: " + id);
      _id = id;
      _theFrame = frame;
      _name = name;
   }

   /**
    * Gets the source of this event.
    */
   public FrameList getFrameList()
   {
      // The constructor accepts only a FrameList source, so this cast cannot fail.
      return (FrameList) getSource();
   }

   /**
    * Gets the frame being managed in this event, or null if no frame is provided.
    */
   public Frame getFrame()
   {
      return _theFrame;
   }

   /**
    * Gets the event ID of this event.
    */
   public int getID()
   {
      return _id;
   }

   /**
    * Gets the name of the frame being managed in this event, or null if no frame
    * is provided.
    */
   public String getName()
   {
      return _name;
   }
}
