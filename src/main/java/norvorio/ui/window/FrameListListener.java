package norvorio.ui.window;

/**
 * An interface that may be used to track changes to a FrameList component.
 *
 * @see FrameList
 * @see FrameListEvent
 */
public interface FrameListListener
{
   /**
    * Responds to a frame being added to the source.
    */
   public void frameAdded(FrameListEvent evt);

   /**
    * Responds to a frame being removed from the source.
    */
   public void frameRemoved(FrameListEvent evt);
}
