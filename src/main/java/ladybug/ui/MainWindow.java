package ladybug.ui;

import norvorio.ui.layout.TableLayout;
import norvorio.ui.window.DialogFactory;
import norvorio.ui.window.FrameList;
import norvorio.ui.window.WindowCloser;
import norvorio.ui.window.WindowUtil;
import norvorio.util.SavableObject;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import ladybug.engine.LadyBug;
import ladybug.engine.Script;
import ladybug.parse.Schema;
import ladybug.util.Console;

/**
 * Creates the window that displays the loaded specification.
 * The window contains lists of <tt>claim</tt>s and <tt>schema</tt>s from the
 * specification.  The window also serves as the main container for all of
 * the <tt>SchemaWindow</tt>s that ladybug can display.  This window serves
 * as a <tt>Console</tt> for the program.
 */
public class MainWindow extends Frame implements Console, SavableObject {
    /**
     * TableLayout column and row settings, indexed by the positions used in initLayout. The two
     * column arrays have the same length (11), and the two row arrays have the same length (10).
     * Any position added in initLayout must stay within these lengths.
     */
    private static final int[] colbases = {6,0,6,0,6,0,6,0,6,0,6};
    private static final int[] colweights = {0,0,0,3,0,7,0,0,0,0,0};
    private static final int[] rowbases = {6,0,12,0,0,12,0,0,0,6};
    private static final int[] rowweights = {0,0,0,0,5,0,0,5,0,0};

    private static final String release = "0.81";
    private static final String releaseMod = " (beta release)";
    private static final String fullRelease = release + releaseMod;
    private static final String welcomeMsg = "Welcome to Ladybug " + fullRelease
        + ", Copyright 1998-1999";
    private static final String openInstr = "Select 'Open' to load a specification...";
    private static final String checkInstr1 = "Select a claim or schema and choose 'Check' from the menu";
    private static final String checkInstr2 = "    or double click on a claim or schema";

    private MenuBar mb = new MenuBar();
    private MenuItem checkMenuItem = new MenuItem("Check", new MenuShortcut(KeyEvent.VK_R));
    private MenuItem runScriptMenuItem = new MenuItem("Run Script");
    private MenuItem killScriptMenuItem = new MenuItem("Kill Scripts");
    private MenuItem pauseScriptMenuItem = new MenuItem("Pause Script");
    private MenuItem resumeScriptMenuItem = new MenuItem("Resume Scripts");
    private MenuItem scriptStatusMenuItem = new MenuItem("Script Status");
    private CheckboxMenuItem loggingMenuItem = new CheckboxMenuItem("Logging");
    private MenuItem logFileMenuItem = new MenuItem("Log File ...");

    private WindowCloser theCloser = null;

    private Hashtable schemaWins = new Hashtable();
    
    // Components on the main window
    private TextField fname = new TextField();
    private Button reload = new Button("Reload");
    private Button open = new Button("Open");
    private List claims = new List();
    private List schemas = new List();
    private TextArea log = new TextArea("",15,60);
    private TextField status = new TextField("Ready...");
    
    // Indicators for proper messages
    private boolean firstOpen = true;
    private boolean firstLoad = true;
    private boolean anyMessages = false;

    /**
     * Handles actions for the file specification name TextField and 
     * buttons
     */
    private class SpecificationHandler implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            String cmd = evt.getActionCommand();
            // A TextField's action command is its current text, so cmd is the typed path.
            if (evt.getSource() == fname) {
                loadFile(new File(cmd));
            } else if ("Reload".equals(cmd)) {
                loadFile(new File(fname.getText()));
            } else if ("Open".equals(cmd)) {
                FileDialog fd = new FileDialog(MainWindow.this,"Open");
                fd.show();
                String theFile = fd.getFile();
                // getFile returns null when the dialog is cancelled, leaving the current
                // specification in place.
                if (theFile != null) {
                    String theDir = fd.getDirectory();
                    fname.setText(
                        LadyBug.localizePath(theDir + theFile));
                    loadFile(new File(theDir,theFile));
                } // if a file was selected
            } // else if the source was the open button
        } // public void actionPerformed(ActionEvent
        private void loadFile(File theFile) {
            // Empty the lists and disable Check before loading, so that nothing from the previous
            // specification stays selectable if the load fails.
            claims.removeAll();
            schemas.removeAll();
            checkMenuItem.setEnabled(false);
            if (firstOpen) {
                firstOpen = false;
                // On the first open, setText replaces the startup text, including the 'Open' hint,
                // instead of appending to it.
                setText(welcomeMsg);
                appendTextLine("");
                appendTextLine("");
            }
            // Close windows for the old specification before the new one replaces it.
            closeSchemas();
            if (LadyBug.load(theFile)) {
                appendTextLine("");
                appendTextLine("Loaded " + theFile.getName());
                // The check instructions are printed only after the first successful load.
                if (firstLoad) {
                    firstLoad = false;
                    appendTextLine("");
                    appendTextLine(checkInstr1);
                    appendTextLine(checkInstr2);
                    appendTextLine("");
                }
                setTitle(theFile.getName() + " - Ladybug " + release);
                Enumeration e = LadyBug.getSpec().schemas();
                while (e.hasMoreElements()) {
                    Schema theSchema = (Schema) e.nextElement();
                    if (theSchema.isClaim()) {
                        claims.add(theSchema.getName());
                    } else { // Not a claim, just a schema name
                        schemas.add(theSchema.getName());
                    }
                } // while there are more schemas
            } else { // Error during load
                // Set the title back to a generic title
                setTitle("Ladybug " + release);
            }
        } // private void loadFile()
    } // private class SpecificationHandler implements ActionListener
    
    /**
     * This will handle the actions for the various schema list boxes
     */
    private class SchemaListHandler implements ActionListener, ItemListener {
        /**
         * This responds to double clicks on an item in the list.  The 
         * appropriate schema window is displayed (or a new window is created if
         * necessary).
         */
        public void actionPerformed(ActionEvent evt) {
            setStatus("Opening " + evt.getActionCommand());
            getSchemaWindow(evt.getActionCommand());
        }
        /**
         * This responds to selections in the list.  Whenever an item is selected,
         * enable the check menu item.  Also, this makes sure that only one item is
         * selected between the claims and the schemas lists.  
         */
        public void itemStateChanged(ItemEvent evt) {
            // Check stays disabled until something is selected, because loadFile empties both
            // lists and disables it.
            checkMenuItem.setEnabled(true);
            // Clear the selection in the other list so that only one name is ever selected for the
            // Check action.
            if (evt.getSource() == claims) {
                if (schemas.getSelectedIndex() != -1)
                    schemas.deselect(schemas.getSelectedIndex());
            } else {
                if (claims.getSelectedIndex() != -1)
                    claims.deselect(claims.getSelectedIndex());
            }
        } // public void itemStateChanged(ItemEvent evt)
    } // private class SchemaListHandler implements ActionListener, ItemListener

    /**
     * A class to handle the actions related to the menu items.  This
     * does not handle the "file exit" item and it does not handle the
     * "window(s)" menu or any of the sub items.
     */
    private class MenuHandler implements ActionListener, ItemListener {
        // This indicates if logging has already been started once
        private boolean startedLogging = false;
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            if (source == checkMenuItem) {
                // Schemas are tried first and claims second. This works because SchemaListHandler
                // keeps at most one item selected across both lists.
                String name = schemas.getSelectedIndex() != -1 ?
                                schemas.getSelectedItem() :
                                claims.getSelectedItem();
                setStatus("Checking " + name);
                SchemaWindow sw = getSchemaWindow(name);
                if (sw != null) {
                    sw.checkSchema();
                }
            } else if (source == runScriptMenuItem) {
                File theFile = DialogFactory.showLoadDialog(
                    MainWindow.this,"Select script to run");
                if (theFile != null) {
                    LadyBug.runScript(new Script(theFile));
                }
            } else if (source == killScriptMenuItem) {
                LadyBug.stopScripts();
            } else if (source == pauseScriptMenuItem) {
                LadyBug.pauseScripts();
            } else if (source == resumeScriptMenuItem) {
                LadyBug.resumeScripts();
            } else if (source == scriptStatusMenuItem) {
                LadyBug.scriptMessages();
            } else if (source == logFileMenuItem) {
                File theFile = DialogFactory.showSaveDialog(MainWindow.this,
                    "Select log file");
                if (theFile == null) {
                    // User didn't select a file, don't do anything; logging started before goes
                    // on as it was, and so does its check
                    if (!startedLogging)
                        loggingMenuItem.setState(false);
                    return;
                } // if there wan't a log file selected
                if (LadyBug.startLogging(theFile)) {
                    // Once a file has been chosen successfully, toggling the Logging check resumes
                    // logging instead of asking for a file again.
                    startedLogging = true;
                    loggingMenuItem.setState(true);
                } else {
                    // Logging didn't start, turn off the check under logging
                    loggingMenuItem.setState(false);
                } // if logging didn't start for some reason
            } // else if the log file menu item was selected
        } // public void actionPerformed(ActionEvent evt)

        /**
         * This will handle the clicking of the logging menu item check box.
         */
        public void itemStateChanged(ItemEvent evt) {
            if (evt.getSource() == loggingMenuItem) {
                // Unchecking only pauses logging; the file chosen earlier is kept for resuming.
                if (!loggingMenuItem.getState()) {
                    LadyBug.pauseLogging();
                } else if (startedLogging) {
                    LadyBug.resumeLogging();
                } else { // Need to select log file
                    File theFile = DialogFactory.showSaveDialog(
                        MainWindow.this,"Select log file");
                    if (theFile == null) {
                        // User didn't select a file, don't do anything
                        loggingMenuItem.setState(false);
                        return;
                    } // if there wan't a log file selected
                    // Unlike the Log File item, success here does not set the check, because the
                    // user has already checked it.
                    if (LadyBug.startLogging(theFile)) {
                        startedLogging = true;
                    } else {
                        // Logging didn't start, turn off the check under logging
                        loggingMenuItem.setState(false);
                    } // if logging didn't start for some reason
                } // logging was just started
            } // if the source was the logging menu item check box
        } // public void itemStateChanged(ItemEvent evt)
    } // private class MenuHandler implements ActionListener, ItemListener
        
    /**
     * The constructor for the window.  This creates and initializes all of the
     * components of the main window.
     */
    public MainWindow()
    {
        super("LadyBug " + release);

        // Initialize all of the gui components
        
        initColor();
        initLayout();

        // The log and the status line are display-only.
        status.setEditable(false);
        log.setEditable(false);
        appendTextLine(welcomeMsg);
        appendTextLine("");
        appendTextLine(openInstr);
        
        // Add all of the listeners

        // Make this a special close window operation to save results
        theCloser = WindowCloser.getInstance("Exit",
            "Do you want to save the results before exiting?",this,true);
        SpecificationHandler theSpecHandler = new SpecificationHandler();
        initMenuBar(theSpecHandler, theCloser);
        
        fname.addActionListener(theSpecHandler);
        reload.addActionListener(theSpecHandler);
        open.addActionListener(theSpecHandler);
        
        SchemaListHandler theSchemaListHandler = new SchemaListHandler();

        claims.addItemListener(theSchemaListHandler);
        schemas.addItemListener(theSchemaListHandler);
        claims.addActionListener(theSchemaListHandler);
        schemas.addActionListener(theSchemaListHandler);
        
        addWindowListener(theCloser);
        
        // pack runs again after setMenuBar so that the frame size includes the menu bar.
        pack();
        setMenuBar(mb);
        pack();

    } // public MainWindow()


    private void initColor() {
        // Set all of the colors
        setBackground(Color.lightGray);
        fname.setBackground(Color.white);
        claims.setBackground(Color.white);
        schemas.setBackground(Color.white);
        log.setBackground(Color.white);
    }

    private void initLayout() {
        // Set all of the layouts
        TableLayout layout = new TableLayout(colbases,colweights,rowbases,
                                             rowweights);
        setLayout(layout);

        // Add a spec file name label
        layout.addComponent(new Label("Specification"),this,1,1);

        // Layout the text field and the buttons
        layout.addComponent(fname,this,3,1,3,1);
        layout.addComponent(reload,this,7,1);
        layout.addComponent(open,this,9,1);

        // Layout the list boxes and their labels
        layout.addComponent(new Label("Claims"),this,1,3,3,1);
        layout.addComponent(claims,this,1,4,3,1);
        layout.addComponent(new Label("Schemas"),this,1,6,3,1);
        layout.addComponent(schemas,this,1,7,3,2);

        layout.addComponent(log,this,5,3,5,5);

        layout.addComponent(status,this,5,8,5,1);
    } // private void initLayout()

    private void initMenuBar(SpecificationHandler specHandler, 
            WindowCloser theCloser) 
    {
        MenuHandler theMenuHandler = new MenuHandler();
        // Layout the menu for the Ladybug functions
        Menu fileMenu = new Menu("File");
        mb.add(fileMenu);
        addMenuItem(fileMenu,new MenuItem("Open",new MenuShortcut(KeyEvent.VK_O)),
            specHandler);
        addMenuItem(fileMenu,new MenuItem("Reload"),specHandler);
        addMenuItem(fileMenu,new MenuItem("Save Log",new MenuShortcut(KeyEvent.VK_S)),
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) { save(); }
            });
        fileMenu.addSeparator();
        addMenuItem(fileMenu,checkMenuItem,theMenuHandler);
        checkMenuItem.setEnabled(false);
        // Add the logging check item and the log file menu item
        fileMenu.add(loggingMenuItem);
        loggingMenuItem.addItemListener(theMenuHandler);
        fileMenu.add(logFileMenuItem);
        logFileMenuItem.addActionListener(theMenuHandler);
        fileMenu.addSeparator();
        addMenuItem(fileMenu,getExitMenuItem(),theCloser);

        // Layout the menu for the standard edit functions (like cut and paste)
        // Set up a new data transfer handler for all cut/copy/paste actions
        DataTransferHandler dth = new DataTransferHandler(log);
        Menu editMenu = new Menu("Edit");
        mb.add(editMenu);
        addMenuItem(editMenu,new MenuItem("Copy",new MenuShortcut(KeyEvent.VK_C)),dth);
        editMenu.addSeparator();
        addMenuItem(editMenu,new MenuItem("Clear Log"),
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    setText("");
                }
            });

        // Lay out the menu for the scripts.
        Menu scrMenu = new Menu("Scripts");
        mb.add(scrMenu);
        addMenuItem(scrMenu,runScriptMenuItem,theMenuHandler);
        addMenuItem(scrMenu,killScriptMenuItem,theMenuHandler);
        addMenuItem(scrMenu,pauseScriptMenuItem,theMenuHandler);
        addMenuItem(scrMenu,resumeScriptMenuItem,theMenuHandler);
        addMenuItem(scrMenu,scriptStatusMenuItem,theMenuHandler);

        // Set up the menu for the window handling
        Menu windowMenu = new Menu("Window");
        mb.add(windowMenu);
        new WindowMenuHandler(FrameList.getInstance(),windowMenu);
    } // private void initMenuBar()

    /**
     * I need to make a platform specific quit menu item.  On the MacOS,
     * the quit menu item is expected to be under the File menu.  On most
     * other platforms the exit menu item needs to be under the File menu.
     * @return A menu item for exiting the program with the correct keyboard
     *         shortcut and correct label based on the current platform
     */
    static MenuItem getExitMenuItem() {
        String os = System.getProperty("os.name");
        // Only an exact "Mac OS" match gets Quit with a Command-Q shortcut; every other platform
        // name gets Exit with no shortcut.
        if (os.equals("Mac OS")) {
            return new MenuItem("Quit",new MenuShortcut(KeyEvent.VK_Q));
        } else {
            return new MenuItem("Exit");
        }
    } // static MenuItem getExitMenuItem()
    
    /**
     * This adds an ActionLister to a menu item and adds the 
     * item to a menu.
     * @param theMenu The menu to add the item to
     * @param theItem The menu item to add
     * @param listener The ActionListener to handle actions on the menu item
     */
    private void addMenuItem(Menu theMenu, MenuItem theItem, 
            ActionListener listener)
    {
        theItem.addActionListener(listener);
        theMenu.add(theItem);
    } // private void addMenuItem(Menu theMenu, MenuItem theItem,
      //                          ActionListener listener)

    /**
     * Generates the necessary events to close and dispose of this window.
     */
    public void close() {
        theCloser.close(this);
    }
    
    /**
     * Closes all of the schema windows.
     */
    public synchronized void dispose() {
        // Schema windows are closed first so that none stay open after the main window is gone.
        closeSchemas();
        super.dispose();
    }
    
    /* Console Methods */
    
    /**
     * Changes the text of the log window to the passed text.
     * @param text The new text to display in the log window
     */
    public synchronized void setText(String text) {
        log.setText(text);
        // Any change to the log text, clearing included, marks the log as needing a save.
        anyMessages = true;
    } // public void setText(String text)

    /**
     * This appends to the text already in the log window.  This method is
     * thread safe.
     */
    public synchronized void appendText(String text) {
        log.append(text);
        anyMessages = true;
    } // public void appendText(String text)
    
    /**
     * This appends to the text already in the log window, followed by a
     * new line.
     */
    public void appendTextLine(String text) {
        appendText(text + '\n');
        anyMessages = true;
    } // public void appendTextLine(String text)
    
    /**
     * Calculates how wide a string would be when it was added to the log.
     * This is used to break lines into columns for listing properties,
     * syntax, etc.  Calls are also made to set filler strings.
     * @param text The text to calculate the width of
     * @return The number of pixels wide the string would be at the current
     *         font
     */
    public int stringLength(String text) {
        FontMetrics fm = log.getFontMetrics(log.getFont());
        return fm.stringWidth(text);
    } // public int stringLength(String text)
    
    /**
     * Creates a filler string after a base string to occupy a fixed width
     * on the screen.
     * @param base A base string that will be printed first
     * @param len The minimum width the line will occupy
     * @return String The filler string that needs to be added to the base
     *         string to make sure the total width is at least <b>len</b>.
     */
    public String fillerString(String base, int len) {
        FontMetrics fm = log.getFontMetrics(log.getFont());
        String s = base;
        int baseWidth = fm.stringWidth(base);
        // Grows s until it is at least len pixels wider than base. The returned string starts with
        // base itself. Doubling is used while s is under half of len, then single copies of base
        // are added. For example, with base 10 pixels wide and len 100: 10, 20, 40, 80 by
        // doubling, then 90, 100, 110 by appending, stopping at 110. base must have a positive
        // width whenever len is positive, or s never widens and the loop does not end.
        while (fm.stringWidth(s) < len + baseWidth) {
            if (fm.stringWidth(s) < len/2) {
                s += s;
            } else {
                s += base;
            }
        }
        return s;
    } // public String fillerString(String base, int len)
    
    /**
     * This sets the string on the status line.
     * @param text The new string for the status line
     */
    public void setStatus(String text) {
        status.setText(text);
    } // public void setStatus(String text)
    
    /**
     * This saves a log file to disk.  It displays a file dialog where the user
     * can select the file name and location.
     * @return <b>true</b> if the save was successful
     *         <b>false</b> if there was an error with the save or the user
     *                      canceled the save
     */
    public boolean save() {
        File theFile = DialogFactory.showSaveDialog(this,"Save results");
        if (theFile == null) {
            return false;
        } // if theFile is null
        try {
            FileWriter fw = new FileWriter(theFile);
            try {
                fw.write(log.getText());
            } finally {
                fw.close();
            }
            // The unsaved flag is cleared only after the write succeeds. A cancelled dialog or an
            // IOException leaves it set.
            anyMessages = false;
            return true;
        } catch (IOException e) {
            setStatus("Log not saved: " + e.getMessage());
            return false;
        } // try
    } // public boolean save()

    /**
     * Indicates if there are changes that need to be saved.
     * @return <b>true</b> if any changes need to be saved
     */
    public boolean needsSave() {
        return anyMessages;
    }

    /**
     * The main method for Ladybug.  It calls LadyBug.init and then creates
     * and shows the MainWindow window.
     */
    public static void main(String[] args) {
        // LadyBug.init runs before the window is built, and the console is set only after the
        // constructor completes.
        LadyBug.init();
        MainWindow m = new MainWindow();
        LadyBug.setConsole(m);
        FrameList fl = FrameList.getInstance();
        fl.addFrame(m);
        WindowUtil.cascade(m);
        m.show();
    } // public static void main(String[] args)
    
    /**
     * This closes all of the open SchemaWindows.  It is usually called before
     * a MainWindow is disposed or if a new specification is loaded.
     */
    void closeSchemas() {
        Enumeration sws = schemaWins.elements();
        while (sws.hasMoreElements()) {
            Object o = sws.nextElement();
            // Skip Boolean.TRUE placeholders, which stand for windows still under construction
            // rather than SchemaWindow objects.
            if (o != Boolean.TRUE) {
                WindowUtil.close((SchemaWindow) o);
            }
        } // while there are more schemas
    } // void closeSchemas();
    
    /**
     * This gets called when a SchemaWindow closes.  It serves the purpose
     * of removing the SchemaWindow from the hashtable of open schema
     * windows.
     * @param sw The SchemaWindow that is closing and needs to be removed
     *           from the list of open windows
     */
    void schemaClosed(SchemaWindow sw) {
        // The key must be the schema's own name, the same string that the lists show and
        // getSchemaWindow stores under; otherwise the entry stays and closeSchemas would try to
        // close the window again.
        schemaWins.remove(sw.getSolver().getSchema().getName());
    } // void schemaClosed(SchemaWindow sw);

    /**
     * This finds an open SchemaWindow for the specified schema or it opens
     * a new one if there isn't already one open.
     * @param name The name of the schema
     * @return Either the schema window or null if creating a new schema
     *         window is already in the process of being opened.
     */
    SchemaWindow getSchemaWindow(String name) {
        SchemaWindow sw;
        if (schemaWins.containsKey(name)) {
            Object o = schemaWins.get(name);
            // Callers must accept null here; the Check menu action tests for it before calling
            // checkSchema.
            if (o == Boolean.TRUE) {
                // This window is already being constructed
                return null;
            } else { // Window has been constructed, just display
                sw = (SchemaWindow) o;
                FrameList fl = FrameList.getInstance();
                fl.addFrame(sw);
                
                sw.show();
                sw.toFront();
            }
        } else { // Create a new window
            // Indicate that a new window is being constructed
            schemaWins.put(name, Boolean.TRUE);
            sw = SchemaWindow.getSchemaWindow(name,this);
            FrameList fl = FrameList.getInstance();
            fl.addFrame(sw);
              WindowUtil.cascade(sw);
            sw.show();
            schemaWins.put(name,sw);
        }
        return sw;
    }
}
