package norvorio.ui.window;

/**
 * Contains some useful constants used by dialogs and other windows to simplify
 * the process of setting the options that will be returned.
 */
public interface DialogConstants
{
   /**
    * Represents an "OK" response.
    */
   public final static String OK = "ok";

   /**
    * Represents an "Yes" response.
    */
   public final static String YES = "yes";

   /**
    * Represents an "No" response.
    */
   public final static String NO = "no";

   /**
    * Represents an "Cancel" response.
    */
   public final static String CANCEL = "cancel";

   /**
    * Use this scalar as the "options" value in a dialog if only an "OK" button
    * should be displayed for the response.
    */
   public final static String[] OK_ARRAY = {OK};

   /**
    * Use this scalar as the "options" value in a dialog if both an "OK" and
    * "Cancel" button should be displayed for the response.
    */
   public final static String[] OK_CANCEL = {OK, CANCEL};

   /**
    * Use this scalar as the "options" value in a dialog if both an "Yes" and
    * "No" button should be displayed for the response.
    */
   public final static String[] YES_NO = {YES, NO};

   /**
    * Use this scalar as the "options" value in a dialog if both an "Yes" and
    * "Cancel" button should be displayed for the response.
    */
   public final static String[] YES_CANCEL = {YES, CANCEL};

   /**
    * Use this scalar as the "options" value in a dialog if all three "Yes",
    * "No", and "Cancel" buttons should be displayed for the response.
    */
   public final static String[] YES_NO_CANCEL = {YES, NO, CANCEL};
}
