package ladybug.ui;

import norvorio.ui.BorderPanel;
import norvorio.ui.InsetsPanel;
import norvorio.ui.ProgressBar;
import norvorio.ui.layout.TableLayout;
import norvorio.ui.window.FrameList;
import norvorio.ui.window.WindowCloser;
import norvorio.ui.window.WindowUtil;
import norvorio.util.Timer;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ladybug.engine.InfoDescr;
import ladybug.engine.LadyBug;
import ladybug.engine.Progressor;
import ladybug.engine.SchemaSolver;
import ladybug.parse.Schema;
import ladybug.util.Console;
import ladybug.util.ProgressorObserver;

/**
 * Frame showing a schema or claim together with the controls for checking it.
 *
 * @see LadyBug
 */
public class SchemaWindow extends Frame implements Console {
	// Basic Window Layout Information
	private TableLayout windowLayout;
	/**
	 * Three columns with 6-pixel margins around the content column, which alone stretches. Rows
	 * are margin, claim, 12-pixel gap, status, 6-pixel gap, options; only the claim row stretches.
	 */
	private static final int[] windowColBases    = {6,0,6};
	private static final int[] windowColWeights  = {0,1,0};
	private static final int[] windowRowBases    = {6,0,12,0,6,0};
	private static final int[] windowRowWeights  = {0,1,0,0,0,0};

	// Status Panel Layout Information
	private static final int[] statusColBases =
			{0,6,0,6,0,12,0,6,0,0,6,0};
	private static final int[] statusColWeights =
			{0,0,0,0, 1,1, 0,0,1,2, 0, 0};
	private static final int[] statusRowBases = {0,6,0,6,0,6,0};
	private static final int[] statusRowWeights = {0,0,0,0,0,0,0};
	
	// Options Panel Layout Information
	private static final int[] optionsColBases    = {0};
	private static final int[] optionsColWeights  = {1};
	private static final int[] optionsRowBases    = {0,6,0};
	private static final int[] optionsRowWeights  = {0,0,0};

	// Choice Layout Information
	private static final int[] topColBases  = {0,0,6,0,6,0,6,0,0};
	private static final int[] topColWeights = {1,0,0,0,2,0,0,0,1};
	private static final int[] topRowBases = {0};
	private static final int[] topRowWeights = {0};

	// Checkbox Layout Information
	private static final int[] bottomColBases    = {0,0,6,0,6,0,0};
	private static final int[] bottomColWeights  = {1,0,2,0,2,0,1};
	private static final int[] bottomRowBases 	 = 
		{0,6,0,6,0,6,0,6,0};
	private static final int[] bottomRowWeights	 = {0,0,0,0,0,0,0,0,0};

	// state of the checker
	private static final int READY	= 0;
	private static final int RUNNING = 1;
	private static final int PAUSED	 = 2;
	
	// timer used to update status windows independently of engine
	private static Timer statusUpdater = new Timer(100);

	// main menu bar
	private MenuBar mb = new MenuBar();
	
	// text window containing full text of the schema
	private TextArea claim = new TextArea("",5,60);

	// pointer to MainWindow that created this window
	private MainWindow owner = null;

	// interaction items for Display Menu
	private Menu displayMenu = null;
	// interaction items for Debug Menu
	private Menu debugMenu = null;
	// boolean indicating how much information is displayed
	private boolean useDetailedDisplay = false;
	// boolean indicating whether or not debugging is enabled
	private boolean debuggingEnabled = false;
	private ActionListener displayMenuHandler = null;
	private ItemListener debugMenuHandler = null;
	private static final String moreOptions = "More Options";
	private static final String fewerOptions = "Fewer Options";
	private static final String enableDebugging = "Enable Debugging";
	private static final String disableDebugging = "Disable Debugging";
	
	// one-line text field that can be used for brief status messages
	private TextField status = new TextField("Click on Check to begin ...");
	// Progress bar used to indicate current progress
	private ProgressBar progress = new ProgressBar(0,1000);

	// status values shown in the status panel
	private InfoDescr[] statusFields;
	// Prompt button for checking the schema
	private Button check = new Button("Check");
	// Buttons controlling the status of the checking process
	private Button halt  = new Button("Halt");
	private Button cont  = new Button("Continue");
	// Button that brings up the scope dialog
	private Button scope = new Button("Set Scope");
	// Button that brings up the limits widget
	private Button limits = new Button("Set Limits");
	// Button that brings up the display options dialog
	private Button options = new Button("Display Options");
	// Button for expanding the options panel
	private Button expandOptionsButton = new Button("Options >>>");
	// Panel of options the user can change.
	private Panel optionsPanel;

	// Choice widget allowing the user to pick different strategies.
	private Choice solver;
	// Choice widget for setting up the ordering strategies
	private Choice ordering;
	// Checkboxes for each toggle option of the solver
	private java.util.Vector toggles;
	// the SchemaSolver that does the work
	private SchemaSolver theSolver;
	
	/**
	 * Initializes a schema window for the given solver.  
	 */
	public SchemaWindow(SchemaSolver aSolver, MainWindow mw) {
		// The title comes from the static getTitle because nothing else can run before the this
		// call.
		this(getTitle(aSolver.getSchema()), aSolver, mw);
	}
		
	/**
	 * Initializes a schema window containing the given solver.  The given
	 * title is used for the main window.
	 */
	public SchemaWindow(String title, SchemaSolver aSolver, MainWindow mw) {
		super(title);
		theSolver = aSolver;
		theSolver.setConsole(this);
		owner=mw;
		initSchemaWindow();
	}

	/**
	 * Initializes a SchemaWindow for the schema with the given name.
	 */
	public SchemaWindow(String schemaName, MainWindow mw) {
		super(getTitle(schemaName));
		theSolver = LadyBug.findSolver(schemaName, this);
		theSolver.setConsole(this);
		owner = mw;
		initSchemaWindow();
	}
	
	private void initSchemaWindow() {
		status.setEditable(false);
		// Fetched before initLayout because createStatusPanel builds one label per field and
		// stores it in that field with setObject.
		statusFields = theSolver.statusInfo();
		initColor();
		initLayout();
		initMenuBar();
		// Must run after initLayout, which creates the toggles, solver and ordering widgets read
		// here.
		syncState(theSolver);
		StatusHandler handler = new StatusHandler();
		theSolver.setProgressorObserver(handler);
		check.addActionListener(handler);
		halt.addActionListener(handler);
		cont.addActionListener(handler);
		scope.addActionListener(handler);
		limits.addActionListener(handler);
		options.addActionListener(handler);
		expandOptionsButton.addActionListener(handler);
		addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					SchemaWindow.this.dispose();
				}
				public void windowOpened(WindowEvent evt) {
					FrameList.getInstance().addFrame(SchemaWindow.this);
				}
				public void windowClosed(WindowEvent evt) {
					FrameList.getInstance().removeFrame(SchemaWindow.this);
				}
			});
		pack();
		setMenuBar(mb);
		// Packed a second time after the menu bar is set, because the bar adds to the frame's
		// insets and the first size leaves too little room for the contents.
		pack();
		// Runs after pack so each status label has its real width for getFormatted; before layout
		// the widths are zero.
		updateStatusPanel(0);
		setCheckerState(SchemaWindow.READY);
		// statusUpdater is static and shared by every schema window; a window only hears its ticks
		// while its StatusHandler is registered during a run.
		statusUpdater.start();
	}
	
    /** Returns the solver associated with this frame. */
	public SchemaSolver getSolver() {
		return theSolver;
	}
	
	/**
	 * Disposes of this window and tells the owner that it was closed.
	 */
	public synchronized void dispose() {
		// The owner is told before the frame is disposed, so owner must be non-null; windowClosed
		// later takes the frame off FrameList.
		owner.schemaClosed(this);
		super.dispose();

	}

	/**
	 * Initializes the color scheme used for each of the components.
	 */
	private void initColor() {
		this.setBackground(Color.lightGray);
		claim.setBackground(Color.white);
	}

	/**
	 * Adds the main menu bar to the frame.
	 */
	private void initMenuBar() {
		Menu  fileMenu = new Menu("File");
		mb.add(fileMenu);
		addMenuItem(fileMenu,new MenuItem("Check",new MenuShortcut(KeyEvent.VK_R)),
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						checkSchema();
					}
				});
		addMenuItem(fileMenu,new MenuItem("Close"),WindowCloser.getInstance());
		fileMenu.addSeparator();
		addMenuItem(fileMenu,MainWindow.getExitMenuItem(), new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					owner.close();
				}
			});
		DataTransferHandler dataHandler = new DataTransferHandler(claim);
		Menu editMenu = new Menu("Edit");
		mb.add(editMenu);
		addMenuItem(editMenu,new MenuItem("Copy",new MenuShortcut(KeyEvent.VK_C)),
				dataHandler);
		
	    Menu windowMenu = new Menu("Window");
	    mb.add(windowMenu);
	    new WindowMenuHandler(FrameList.getInstance(),windowMenu);
	  
	    displayMenuHandler = new ActionListener() {
	    		public void actionPerformed(ActionEvent evt) {
	    			if (evt.getActionCommand().equals(fewerOptions)) {
	    				useDetailedDisplay = false;
	    				clearMenu(displayMenu);
	    				initDisplayMenu();
	    			} else if (evt.getActionCommand().equals(moreOptions)) {
	    				useDetailedDisplay = true;
	    				clearMenu(displayMenu);
	    				initDisplayMenu();
	    			} else if (evt.getActionCommand().equals(enableDebugging)) {
	    				debuggingEnabled = true;
	    				if (debugMenu==null) {
	    					debugMenu=new Menu("Debug");
	    					mb.add(debugMenu);
	    					pack();
	    				}
	    				initDebugMenu();
	    				clearMenu(displayMenu);
	    				initDisplayMenu();
	    			} else if (evt.getActionCommand().equals(disableDebugging)) {
	    				debuggingEnabled = false;
	    				// Disabling drops the Debug menu; enabling again builds a new one from
	    				// debugOptions.
	    				mb.remove(debugMenu);
	    				debugMenu=null;
	    				clearMenu(displayMenu);
	    				initDisplayMenu();
	    			} else {
	    				// Every other label is a solver dump command, so dump command names must
	    				// differ from the four fixed labels above.
	    				theSolver.dumpValue(evt.getActionCommand());
	    			}
	    		}
	    	};
	   
	    debugMenuHandler = new ItemListener() {
	    		public void itemStateChanged(ItemEvent evt) {
	    			CheckboxMenuItem debugItem = (CheckboxMenuItem)evt.getSource();
	    			theSolver.toggleDebug(debugItem.getLabel());
	    			// The checkbox is set from the solver after toggling, so the menu shows the
	    			// solver's actual state.
	    			debugItem.setState(theSolver.getDebug(debugItem.getLabel()));
	    		}
	    	};
	    displayMenu = new Menu("Display");
		mb.add(displayMenu);
		initDisplayMenu();
	}
	
	private void initDisplayMenu() {
		String[] commands = theSolver.dumpCommands(useDetailedDisplay);
		MenuItem item;
		for (int i=0; i<commands.length; i++) {
			item = new MenuItem(commands[i]);
			item.addActionListener(displayMenuHandler);
			displayMenu.add(item);
		}
		displayMenu.addSeparator();

		if (useDetailedDisplay) {
			item = new MenuItem(fewerOptions);
			item.addActionListener(displayMenuHandler);
			displayMenu.add(item);
		} else {
			item = new MenuItem(moreOptions);
			item.addActionListener(displayMenuHandler);
			displayMenu.add(item);
		}
		if (debuggingEnabled) {
			item = new MenuItem(disableDebugging);
			item.addActionListener(displayMenuHandler);
			displayMenu.add(item);
		} else {
			item = new MenuItem(enableDebugging);
			item.addActionListener(displayMenuHandler);
			displayMenu.add(item);
		}
	}
	
	private void initDebugMenu() {
		String[] commands = theSolver.debugOptions();
		CheckboxMenuItem item;
		for (int i=0; i<commands.length; i++) {
			item = new CheckboxMenuItem(commands[i]);
			item.addItemListener(debugMenuHandler);
			debugMenu.add(item);
		}
	}
	
	private void addMenuItem(Menu theMenu, MenuItem theItem, ActionListener listener) {
		theItem.addActionListener(listener);
		theMenu.add(theItem);
	}
	
	/** Removes all items from the menu. */
	private void clearMenu(Menu theMenu) {
		// Removes from the last index down so no removal shifts an item still to be removed.
		for (int i=theMenu.getItemCount()-1; i>=0; i--)
			theMenu.remove(i);
	}
	
	/**
	 * Initializes the basic layout of the components.
	 */
	private void initLayout() {
		windowLayout = new TableLayout(windowColBases,windowColWeights,
				windowRowBases,windowRowWeights);
		this.setLayout(windowLayout);
		
		TableLayout statusLayout = 
			new TableLayout(statusColBases,statusColWeights,statusRowBases,
							statusRowWeights);
		
		windowLayout.addComponent(claim,this,1,1);
		windowLayout.addComponent(createStatusPanel(statusLayout),this,1,3);

		optionsPanel = createOptionsPanel();
		windowLayout.addComponent(optionsPanel,this,1,5);
		// Hidden at first; the expand button shows it and grows the frame to fit.
		optionsPanel.setVisible(false);
	}
	
	/**
	 * Returns the status panel with its buttons, status line, progress bar
	 * and status values, laid out with the given layout.
	 */
	private Panel createStatusPanel(TableLayout layout) {
		Panel result = new BorderPanel("Status",6);
		result.setLayout(layout);
		
		// put the buttons into the appropriate spots
		layout.addComponent(check,result,0,0);
		layout.addComponent(halt,result,0,2);
		layout.addComponent(cont,result,0,4);
		layout.addComponent(scope,result,11,0);
		layout.addComponent(limits,result,11,2);
		layout.addComponent(options,result,11,4);
		layout.addComponent(expandOptionsButton,result,11,6);
		// add the status and progress items
		layout.addComponent(status,result,2,0,8,1);
		layout.addComponent(BorderPanel.decorateComponent(progress),
							result,2,2,8,1);
		// add in remaining items		
		int row=4;int col=2;
		int i;
		// The first four fields fill rows already in statusLayout, two per row: label at col and
		// value at col+2, using columns 2/4 and 6/8 of rows 4 and 6.
		for (i=0; (i<4)&&(i<statusFields.length); i++) {
			layout.addComponent(new Label(statusFields[i].getName()+":",Label.RIGHT),
								result,col,row);
			Label label = new Label(statusFields[i].getSampleValue(),Label.LEFT);
			statusFields[i].setObject(label);
			layout.addComponent(label,result,col+2,row);
			col+=4;
			if (col>6) {col=2;row+=2;}
		}
		// Further fields need rows from 8 on, so a gap row with base 6 and a content row with base
		// 0 are added for each new row of fields.
		if (i<statusFields.length) {
			layout.addRow(6,0); layout.addRow(0,0);
			for (; i<statusFields.length; i++) {
				layout.addComponent(new Label(statusFields[i].getName()+":",Label.RIGHT),
									result,col,row);
				Label label = new Label(statusFields[i].getSampleValue(),Label.LEFT);
				statusFields[i].setObject(label);
				layout.addComponent(label,result,col+2,row);
				col+=4;
				// Rows are added as soon as a row fills, ahead of the field that will use them.
				if (col>6) {col=2;row+=2;layout.addRow(6,0);layout.addRow(0,0);}
			}
		}
		return result;
	}
	
	/**
	 * Returns a panel containing the solver and ordering choices and a
	 * checkbox for each toggle option of the solver.
	 */
	private Panel createOptionsPanel() {
		TableLayout layout =
			new TableLayout(optionsColBases,optionsColWeights,
							optionsRowBases,optionsRowWeights);
		BorderPanel result = new BorderPanel("Options",6);
		result.setLayout(layout);
		// add in the choice items at the top of the pane
		Panel top = new Panel();
		TableLayout topLayout =
			new TableLayout(topColBases,topColWeights,topRowBases,topRowWeights);
		top.setLayout(topLayout);
		// add in the remaining boxes
		Panel bottom = new Panel();
		TableLayout bottomLayout =
			new TableLayout(bottomColBases,bottomColWeights,
							bottomRowBases,bottomRowWeights);
		bottom.setLayout(bottomLayout);

		// add the solver chooser		
		solver = new Choice();
		String[] solvers = theSolver.solverClasses();
		if (solvers!=null)
			for (int i=0; i<solvers.length; i++)
				solver.add(solvers[i]);
		solver.select(theSolver.currentSolverClass());
		// add the ordering chooser
		ordering = new Choice();
		String[] orders = theSolver.getOrderClasses();
		if (orders!=null)
			for (int i=0; i<orders.length; i++)
				ordering.add(orders[i]);
		ordering.select(theSolver.currentOrderClass());
		// 	merge panels together
		topLayout.addComponent(new Label("Solver",Label.RIGHT),top,1,0);
		topLayout.addComponent(solver,top,3,0);
		topLayout.addComponent(new Label("Var Ordering",Label.RIGHT),top,5,0);
		topLayout.addComponent(ordering,top,7,0);
		OptionsHandler handler = new OptionsHandler();
		solver.addItemListener(handler);
		ordering.addItemListener(handler);
		
		layout.addComponent(top,result,0,0);
		// finally add check boxes
		Checkbox cb;
		String[] toggleOptions = theSolver.getToggleOptions();
		toggles = new java.util.Vector();
		int col=1; int row=0;
		// Checkboxes go three per row in columns 1, 3 and 5 of bottom, on rows 0, 2, 4 and so on.
		for (int i=0; i<toggleOptions.length; i++) {
			cb = new Checkbox(toggleOptions[i],theSolver.getToggleOption(toggleOptions[i]));
			toggles.addElement(cb);
			while (row>bottomLayout.getRowCount()) {
				bottomLayout.addRow(6,0); bottomLayout.addRow(0,0);
			}
			bottomLayout.addComponent(cb,bottom,col,row);
			cb.addItemListener(handler);
			if (col==5) {row+=2; col=1;}
			else col+=2;
		}
		layout.addComponent(bottom,result,0,2);
		InsetsPanel wrapper = InsetsPanel.decorate(result);
		wrapper.setInsets(6,0,6,0);
		return wrapper;
	}

	/**
	 * Synchronizes the state of this object with that of the given solver
	 */
	private void syncState(SchemaSolver s) {
		claim.setText(theSolver.getSchemaText());
		Checkbox cb;
		for (java.util.Enumeration e = toggles.elements(); e.hasMoreElements(); ) {
			cb  = (Checkbox)e.nextElement();
			cb.setState(s.getToggleOption(cb.getLabel()));
		}
		solver.select((s.currentSolverClass()));
		ordering.select(s.currentOrderClass());
	}
	
	// Console interface
	
	public void setText(String text) {
		owner.setText(text);
	}
	
	public void appendText(String text) {
		owner.appendText(text);
	}

	public void appendTextLine(String text) {
		owner.appendTextLine(text);
	}
	
	/**
	 * Widths are in pixels of the status field's font, the same measure fillerString uses.
	 */
	public int stringLength(String text) {
		FontMetrics metrics = status.getFontMetrics(status.getFont());
		return metrics.stringWidth(text);
	}

	public String fillerString(String unit, int len) {
		FontMetrics metrics = status.getFontMetrics(status.getFont());
		String result = unit;
		int unitWidth = metrics.stringWidth(unit);
		// Doubles the string while it is under half of len, then adds one unit at a time until it
		// is at least one unit wider than len. With a 4-pixel unit and len 20 the widths go 4, 8,
		// 16, 20, 24.
		while (metrics.stringWidth(result) < len+unitWidth)
			if (metrics.stringWidth(result) < len/2) 
				result = result+result;
			else
				result = result+unit;
		return result;
	}
	
	public void setStatus(String text) {
		status.setText(text);
	}
	
	// SchemaWindow commands

	/**
	 * Begins running the solver.
	 */
	public void checkSchema() {
		theSolver.startSolver();
	}
	
	/**
	 * This halts a run of the checking algorithm.
	 */
	public void haltCheck() {
		theSolver.haltSolver();
	}
	
	/**
	 * This continues a run of the checking algorithm.
	 */
	public void continueCheck() {
		theSolver.resumeSolver();
	}

	/**
	 * Updates the status panel to reflect the current progress.
	 */
	private void updateStatusPanel(int completed) {
		progress.setValue(completed);
		for (int i=0; i<statusFields.length; i++) {
			Label label = (Label)statusFields[i].getObject();
			// Each value is formatted to fit the current pixel width of its label.
			label.setText(statusFields[i].getFormatted(this,label.getSize().width));
		}
	}

	private void setAllEnabled(boolean enabled) {
		Component[] comps = {check,halt,cont,solver,ordering,scope};
		for (int i=0; i<comps.length; i++) 
			comps[i].setEnabled(enabled);
		Checkbox cb;
		for (java.util.Enumeration e = toggles.elements(); e.hasMoreElements(); ) {
			cb = (Checkbox)e.nextElement();
			cb.setEnabled(enabled);
		}
	}
	
	/** Enables the controls that fit the given state of the checker. */
	private void setCheckerState(int state) {
		switch (state) {
		// Limits, Display Options and the expand button are not in setAllEnabled, so they stay
		// enabled in every state. READY has nothing to halt or continue, RUNNING leaves only Halt,
		// PAUSED also enables Continue.
		case READY  : setAllEnabled(true); halt.setEnabled(false); 
		              cont.setEnabled(false);; break;
		case RUNNING: setAllEnabled(false); halt.setEnabled(true); break;
		case PAUSED : setAllEnabled(true); halt.setEnabled(false); break;
		}
	}

	/**
	 * Returns a suitable title for a schema or claim.
	 */
	public static String getTitle(Schema aSchema) {
		// A claim named Foo gives "Claim: Foo - Ladybug 1.0".
		return (aSchema.isClaim()?"Claim":"Schema")+": "+aSchema.getName()+" - Ladybug 1.0";
	}

	/** Same as above, but takes in a schema name. */
	public static String getTitle(String schemaName) {
		return getTitle(LadyBug.findSchema(schemaName));
	}

	public static SchemaWindow getSchemaWindow(String schemaName, MainWindow mw) {
		SchemaWindow window = new SchemaWindow(schemaName,mw);
		WindowUtil.cascade(window);
		return window;
	}
	
	/**
	 * An instance of this is used as an event handler for the panel that
	 * allows the users to set the options.
	 */
	class OptionsHandler implements ActionListener, ItemListener {
		public void actionPerformed(ActionEvent evt) {
		}

		public void itemStateChanged(ItemEvent evt) {
			// used to disable the continue option
			Object source = evt.getSource();
			if (source instanceof Checkbox) {
				Checkbox cb = (Checkbox)source;
				boolean state = cb.getState();
				theSolver.setToggleOption(cb.getLabel(),state);
			} else if (source == solver) {
				// The options panel is rebuilt so its checkboxes come from the newly set solver
				// class, and syncState then loads the solver's values into the new widgets.
				theSolver.setSolverClass(solver.getSelectedItem());
				remove(optionsPanel);
				optionsPanel = createOptionsPanel();
				windowLayout.addComponent(optionsPanel,SchemaWindow.this,1,5);
				validate();
				syncState(theSolver);
			} else if (source == ordering) {
				theSolver.setOrderClass(ordering.getSelectedItem());
				syncState(theSolver);
			}
			// Any option change disables Continue, so after a change a run can only be started
			// again with Check.
			cont.setEnabled(false);
		}
	}

	/**
	 * An instance of this class is used as an event handler to make sure
	 * that the progress bar gets updated at the appropriate time.
	 */
	class StatusHandler implements ActionListener, ProgressorObserver {
		private Progressor theProgressor;
		public void actionPerformed(ActionEvent evt) {
			Object source  = evt.getSource();
			if (source==check)
				checkSchema();
			else if (source==halt)
				haltCheck();
			else if (source==cont)
				continueCheck();
			else if (source== scope) {
				ScopeDialog.showScopeDialog(SchemaWindow.this,
						theSolver.getScope());
				// theProgressor stays null until the first run starts, so zero progress is shown
				// before that.
				if (theProgressor!=null)
					updateStatusPanel((int)(theProgressor.pctCompleted()*1000));
				else
					updateStatusPanel(0);
			} else if (source==limits)
				LimitsDialog.showLimitsDialog(SchemaWindow.this,theSolver);
			else if (source==options)
				DisplayOptionsDialog.showOptionsDialog(SchemaWindow.this,
												  theSolver.getAssignmentDisplay());
			else if (source==expandOptionsButton) {
				Dimension size = getSize();
				int height     = optionsPanel.getPreferredSize().height;
				if (optionsPanel.isVisible()) {
					expandOptionsButton.setLabel("Options >>>");
					optionsPanel.setVisible(false);
					// The frame shrinks or grows by the panel's preferred height so the rest of
					// the window keeps its size.
					setSize(size.width,size.height-height);
				} else {
					expandOptionsButton.setLabel("<<< Options");
					optionsPanel.setVisible(true);
					setSize(size.width,size.height+height);
				}
				validate();
			} else if (source==statusUpdater)
				updateStatusPanel((int)(theProgressor.pctCompleted()*1000));
		}

		public void progressorStarted(Progressor p) {
			theProgressor = p;
			// theProgressor is set before subscribing, so the statusUpdater branch in
			// actionPerformed never sees null.
			statusUpdater.addActionListener(this);
			setCheckerState(RUNNING);
		}
		public void progressorPaused(Progressor p) {
			statusUpdater.removeActionListener(this);
			// The listener is removed first, then one last refresh shows the values at the pause
			// point.
			updateStatusPanel((int)(theProgressor.pctCompleted()*1000));
			setCheckerState(PAUSED);
		}
		public void progressorResumed(Progressor p) {
			statusUpdater.addActionListener(this);
			setCheckerState(RUNNING);
		}
		/**
		 * Leaves the checker state alone; the controls return to READY only in progressorFinished.
		 */
		public void progressorStopped(Progressor p) {
			statusUpdater.removeActionListener(this);
			updateStatusPanel((int)(theProgressor.pctCompleted()*1000));
		}
		public void progressorFinished() {
			setCheckerState(READY);
		}
	};

}
