package roundtrip;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * This is the Fourier Round Trip window.
 * It consists of a frame, this class, which contains the menu bar and a
 * tabbed pane with the Synthesis and Analysis parameters panels.
 */
//implements ActionListener for menu responses
class FRTmain extends JFrame implements ActionListener {
    //serialization version id
    private static final long serialVersionUID = 1L;
    //the program name and version.
    private final String programName = "Fourier Round Trip";
    /**
     * Also used in the extracted manual's file name, so changing it changes where the PDF is
     * written.
     */
    private final String programVersion = "08.01";
    //the Exit dialogue question.
    private static String exitDialog = "Are you sure you want to close this program?\n";
    //The menu items for the Program menu
    private JMenuItem itemClose = new JMenuItem("Close");

    //The menu items for the Help menu
    private JMenuItem itemAbout = new JMenuItem("About");
    private JMenuItem itemRelNotes = new JMenuItem("Release Notes");
    private JMenuItem itemIHelp = new JMenuItem("Help");
    private JMenuItem itemManual = new JMenuItem("Extract Manual");
    //a reference to this main window
    private FRTmain mainWindow;
    //The synthesis panel.
    private SynthesisParameters synthParams;
    // The last position and size of the synthesis window,
    // so we can reposition the windows in the same place when they are recreated
    private Point synthLastPosition = new Point(0, 0);
    // the initial synthesis window size (width, height)
    private Dimension synthLastSize;
    //The analysis panel.
    private AnalysisParameters analysisParams;
    // The last position and size of the analysis window,
    // so we can reposition the windows in the same place when they are recreated
    private Point analysisLastPosition = new Point(30, 50);;
    // the initial analysis window size (width, height)
    private Dimension analysisLastSize;
    // the initial width of the main window
    private int initialWidth = 560;
    //the tabbed pane
    private JTabbedPane tabbedPane = new JTabbedPane();
    //the border for the parameter panels
    private LineBorder panelsBorder = new LineBorder(Utils.getGuiLineBorderColor(),
            3);
    //the list of harmonics
    private HarmonicList ourHarmonics;

    /**
     * FRT Main Class - start here.
     * Create the menu bar and parameter panels.
     */
    public FRTmain() {
        Handler ourExceptionHandler = new Handler();
        //set the exception handler
        Thread.setDefaultUncaughtExceptionHandler(ourExceptionHandler);

        mainWindow = this;

        this.setTitle(programName + " " + programVersion); //set the title bar.
        // Without DO_NOTHING_ON_CLOSE the frame would close before the confirmation below is
        // answered; answering No leaves it open.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); //turn off the Java close button
        this.setLayout(new BoxLayout(this.getContentPane(), BoxLayout.X_AXIS));
        //calculate inital size of the main window from the screen size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The frame is packed later, so this preferred size becomes its size: 560 pixels wide and
        // the full screen height.
        this.setPreferredSize(new Dimension(initialWidth, screenSize.height));
        int initialHeight = (int) Math.round(screenSize.height * 0.8);
        // Child windows start at 950 pixels wide and 80% of the screen height, for example 864 on
        // a 1080 pixel high screen.
        Dimension initialSize = new Dimension(950, initialHeight);
        analysisLastSize = initialSize;
        // Both fields hold the same Dimension object until a setter replaces one, so replace these
        // sizes rather than changing them in place.
        synthLastSize = initialSize;
        //if the user presses the X button, windowClosing asks for confirmation
        //and closes if Yes is pressed.
        this.getMainWindow().addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent windowEvent) {
                if (JOptionPane.showConfirmDialog (getMainWindow(), exitDialog, "Close Program?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    // Program exits
                    System.exit(0);
                }
            }});
        //The menu stuff, a menu bar with two menus, etc
        JMenuBar mainMenu = new JMenuBar();
        JMenu menuProgram = new JMenu("Program");
        menuProgram.add(itemClose);
        itemClose.addActionListener(this);
        JMenu menuHelp = new JMenu("Help");
        menuHelp.add(itemRelNotes);
        itemRelNotes.addActionListener(this);
        menuHelp.add(itemAbout);
        itemAbout.addActionListener(this);
        menuHelp.add(itemIHelp);
        itemIHelp.addActionListener(this);
        menuHelp.add(itemManual);
        itemManual.addActionListener(this);
        mainMenu.add(menuProgram);
        mainMenu.add(menuHelp);
        this.setJMenuBar(mainMenu);     //put the menu bar on this frame
        itemClose.setToolTipText("Close the program");
        itemAbout.setToolTipText("Display information about the program");
        itemIHelp.setToolTipText("Display help information");
        itemManual.setToolTipText("Extract the user manual PDF to your disc and opens it");
        //create harmonics list with fundamental sawtooth
        ourHarmonics = new HarmonicList();
        // The list is filled before the panels are built, so getHarmonicList never returns null
        // while they are being constructed.
        ourHarmonics.makeSawtooth(1, true, 0.9);
        //create the parameter panels
        Box leftPanel = Box.createVerticalBox();
        TitledBorder leftTitle = new TitledBorder(panelsBorder, "Synthesis Parameters", TitledBorder.LEFT, TitledBorder.TOP);
        leftPanel.setBorder(leftTitle);

        // The synthesis window parameters panel
        synthParams = new SynthesisParameters(this);
        leftPanel.add(synthParams);
        synthParams.focusNew();
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        TitledBorder rightTitle = new TitledBorder(panelsBorder, "Analysis Parameters", TitledBorder.LEFT, TitledBorder.TOP);
        rightPanel.setBorder(rightTitle);
        // The analysis window parameters panel
        analysisParams = new AnalysisParameters(this);
        rightPanel.add(analysisParams, BorderLayout.NORTH);
        rightPanel.add(new JPanel());

        // A Swing component can have only one parent, so adding it to the tab pane moves it out of
        // leftPanel.
        tabbedPane.addTab("Synthesis", null, synthParams, "Synthesis parameters");
        tabbedPane.addTab("Analysis", null, analysisParams, "Analysis parameters");
        tabbedPane.setBorder(new EmptyBorder(10,10,10,10));
        // The content pane uses the BoxLayout set above, so the CENTER constraint does not affect
        // placement.
        this.add(tabbedPane, BorderLayout.CENTER);
        this.pack();
    }

    /*
     * 	Class that catches all uncaught exceptions and outputs error messages
     * 	and exit program with error -1
     */
    private class Handler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
            System.out.println("FRTMain - Uncaught exception:" + e + " in thread:" +t+ " name: " + t.getName() +" state:"+ t.getState());
            e.printStackTrace(System.out);
            // The dialog is modal, so the program exits only after it is dismissed.
            JOptionPane.showMessageDialog(getMainWindow(), "The program has a problem \n" + e + "\nand will close.\nIf it is out of memory, try using less samples between Mark1 and Mark2 or read a smaller file.\n");
            // On most systems the process exit status is seen as 255.
            System.exit(-1);
        }
    }

    /**
     * Called when any of the Program or Help menu items are invoked
     *
     * @param e     The Action Event passed in when a menu item is selected.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            //find out which command was selected and do it.
            switch (e.getActionCommand()) {
            // A JMenuItem's action command defaults to its text, so these labels must match the
            // menu item captions exactly; renaming an item sends it to the default case.
            case "Close":
                int closeSelection = JOptionPane.showConfirmDialog(this.getMainWindow(), exitDialog, "Close Program?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (closeSelection == JOptionPane.YES_OPTION) {
                    System.exit(0);
                }
                break;
            case "Release Notes":
                // Release Notes
                JFrame relNotesFrame = new JFrame();
                relNotesFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                relNotesFrame.setLocation(50, 50);
                JEditorPane relNotesPane = new JEditorPane();
                relNotesPane.setEditable(false);
                relNotesPane.setContentType("text/html");
                URL relNotesURL = getClass().getClassLoader().getResource("relnotes.html");
                if (relNotesURL != null) {
                    try { relNotesPane.setPage(relNotesURL); }
                    catch (IOException rne) { rne.printStackTrace(); }
                } else {
                    JOptionPane.showMessageDialog(this.getMainWindow(), "Release Notes file not found");
                }
                JScrollPane relNotesScrollPane = new JScrollPane(relNotesPane);
                relNotesScrollPane.setPreferredSize(new Dimension(700,600));
                // This location replaces the one set earlier, placing the window relative to the
                // main window.
                relNotesFrame.setLocation(this.getMainWindow().getX() + 100, this.getMainWindow().getY() + 100);
                relNotesFrame.add(relNotesScrollPane);
                // The frame is not packed, so setSize decides its size rather than the scroll
                // pane's preferred size.
                relNotesFrame.setSize(700,600);
                relNotesFrame.setVisible(true);
                break;
            case "About":
                // About
                JFrame aboutFrame = new JFrame();
                aboutFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                aboutFrame.setLocation(50, 50);
                JEditorPane aboutPane = new JEditorPane();
                aboutPane.setEditable(false);
                aboutPane.setContentType("text/html");
                aboutPane.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent hle) {
                        // Only a click opens the browser; hover enter and exit events are ignored.
                        if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                            Desktop desktop = Desktop.getDesktop();
                            try {
                               // browse can throw on platforms with no browser action; the error
                               // is only printed, and the About window stays open.
                               desktop.browse(hle.getURL().toURI());
                            }
                            catch (Exception ex) {
                               ex.printStackTrace();
                            }
                        }
                    }});
                URL aboutURL = getClass().getClassLoader().getResource("about.html");
                if (aboutURL != null) {
                    try { aboutPane.setPage(aboutURL); }
                    catch (IOException rne) { rne.printStackTrace(); }
                } else {
                    JOptionPane.showMessageDialog(this.getMainWindow(), "About file not found");
                }
                String versionText = "Program Version: " + programVersion + " Java Version: " + System.getProperty("java.version") + " JRE " + System.getProperty("java.runtime.version");
                JScrollPane aboutScrollPane = new JScrollPane(aboutPane);
                aboutScrollPane.setPreferredSize(new Dimension(600,400));
                TitledBorder tlIconPanelTitle = new TitledBorder(new LineBorder(Utils.getGuiLineBorderColor(), 3), versionText, TitledBorder.LEFT, TitledBorder.TOP);
                aboutScrollPane.setBorder(tlIconPanelTitle);
                aboutFrame.add(aboutScrollPane);
                aboutFrame.setSize(600,400);
                aboutFrame.setLocation(this.getMainWindow().getX() + 80, this.getMainWindow().getY() + 80);
                aboutFrame.setVisible(true);
                break;
            case "Help":
                // panel help
                JFrame helpFrame = new JFrame();
                helpFrame.setLocation(250, 350);
                helpFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                JEditorPane helpPane = new JEditorPane();
                helpPane.setEditable(false);
                helpPane.setContentType("text/html");
                URL helpURL = getClass().getClassLoader().getResource("help.html");
                if (helpURL != null) {
                    try { helpPane.setPage(helpURL); }
                    catch (IOException rne) { rne.printStackTrace(); }
                } else {
                    JOptionPane.showMessageDialog(this.getMainWindow(), "Help file not found");
                }
                JScrollPane helpScrollPane = new JScrollPane(helpPane);
                helpScrollPane.setPreferredSize(new Dimension(600,400));
                helpFrame.add(helpScrollPane);
                // Because the frame is not packed, it opens at 550 by 350 even though the scroll
                // pane prefers 600 by 400.
                helpFrame.setSize(550,350);
                helpFrame.setLocation(this.getMainWindow().getX() + 60, this.getMainWindow().getY() + 60);
                helpFrame.setVisible(true);
                break;
            case "Extract Manual":
                File manualFile = null;
                Boolean manualOK = false;
                // The code source is the jar file when launched from a jar, or the classes folder
                // otherwise; going through toURI decodes escaped characters such as spaces before
                // the path is built.
                Path jarPath = Paths.get(FRTmain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                String jarPathString = jarPath.toString();
                // returns the path to the jar file OR to the classes folder
                // in the situation of an application launched from a jar, we want to remove the file specification
                // from the end of it, so the path name is not hardwired.
                if (jarPathString.endsWith(".jar"))
                    jarPathString = jarPath.getParent().toString();
                // For example, this gives "Fourier Round Trip_08.01.pdf" next to the jar, or
                // inside the classes folder when not run from a jar.
                jarPathString = jarPathString + File.separator + this.getProgramName() + "_" + this.getProgramVersion() + ".pdf";
                jarPath = Paths.get(jarPathString);
                // With no leading slash, Class.getResourceAsStream resolves the name relative to
                // this class's package (roundtrip/Harmonics.pdf), while the HTML pages are looked
                // up through the class loader from the classpath root.
                InputStream manualStream = getClass().getResourceAsStream("Harmonics.pdf");
                if (manualStream != null) {
                    try {
                        // try and write the file to the location of the jar file
                        Files.copy(manualStream, jarPath, StandardCopyOption.REPLACE_EXISTING);
                        JOptionPane.showMessageDialog(this.getMainWindow(), "Manual copied to " + jarPath.toString() + "\nWill now open PDF");
                        manualFile = jarPath.toFile();
                        manualOK = true;
                    } catch (IOException exc1) {
                        JOptionPane.showMessageDialog(this.getMainWindow(), "Manual file could not be written to location of jar file");
                        try {
                            Path userPath = Paths.get(System.getProperty("user.home") + File.separator + this.getProgramName() + "_" + this.getProgramVersion() + ".pdf");
                            // try writing to the user home directory
                            Files.copy(manualStream, userPath, StandardCopyOption.REPLACE_EXISTING);
                            JOptionPane.showMessageDialog(this.getMainWindow(), "Manual copied to " + userPath.toString() + "\nWill now open PDF");
                            manualFile = userPath.toFile();
                            manualOK = true;
                        }
                        catch (IOException exc2) {
                            JOptionPane.showMessageDialog(this.getMainWindow(), "Manual file could not be written to user folder - see Help");
                        }
                    }
                    manualStream.close();
                } else {
                    JOptionPane.showMessageDialog(this.getMainWindow(), "Manual file not found in jar file");
                }
                // manualOK is true only after one of the two copies succeeded, so manualFile is
                // never null here.
                if (manualOK && Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(manualFile);
                    } catch (IOException | IllegalArgumentException exd) {
                        JOptionPane.showMessageDialog(this.getMainWindow(), "Cannot open user manual PDF file in desktop");
                    }
                }
                break;
            default:
                JOptionPane.showMessageDialog(this.getMainWindow(), "HGUI: Menu Item Listener called with invalid menu.");
            }
        } catch (Throwable unforeseen) {
            JOptionPane.showMessageDialog(this.getMainWindow(), "Unhandled Error!\n" + Utils.displayError(unforeseen));
        }
    }


    /**
     * The startup method. It sets the look and feel, the quit handler and
     * the Mac shortcut keys, then creates and shows the main window.
     *
     * @param args String arguments passed on the command line, not used.
     */
    public static void main(String[] args) {
        //Metal theme for all OS
        try {
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Could not set Look and Feel to Metal.");
        }
        try {
            // Called for a platform quit request such as the application menu's Quit, which
            // bypasses the window's closing listener.
            Desktop.getDesktop().setQuitHandler(new QuitHandler() {
                public void handleQuitRequestWith(final QuitEvent q, final QuitResponse r) {
                    if (JOptionPane.showConfirmDialog (null, exitDialog, "Close Program without saving?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // Program exits
                        r.performQuit();
                    }
                    r.cancelQuit();
                }});
        }
        catch (java.lang.UnsupportedOperationException e) {
            // the quit handler is not supported on this platform
        }

        //keymacs edits for Mac OSx
        if(System.getProperty("os.name", "").toUpperCase().startsWith("MAC")) {
            // These maps belong to the look and feel set at the start of main, so this must follow
            // setLookAndFeel; changing the look and feel later would discard these bindings.
            InputMap im;
            im = (InputMap)UIManager.get("TextField.focusInputMap");
            setMacKeys(im);
            im = (InputMap)UIManager.get("FormattedTextField.focusInputMap");
            setMacKeys(im);
            im = (InputMap)UIManager.get("TextArea.focusInputMap");
            setMacKeys(im);
            im = (InputMap)UIManager.get("TextPane.focusInputMap");
            setMacKeys(im);
            im = (InputMap)UIManager.get("EditorPane.focusInputMap");
            setMacKeys(im);
        }
        // The frame is created and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    Toolkit tk = Toolkit.getDefaultToolkit();
                    //turn off dynamic layout where it is supported
                    boolean dls = ( Boolean ) tk.getDesktopProperty( "awt.dynamicLayoutSupported" );
                    if ( dls ) {
                        // With dynamic layout off, the window contents are laid out again only
                        // when a resize finishes, not continuously while dragging.
                        tk.setDynamicLayout( false );
                    } else {
                        System.out.println( "Setting dynamic layout is not supported, so window resizing might have poor performance." );
                    }
                } catch(HeadlessException h) {
                    System.out.println("Headless Exception");
                };
                //display the main window
                FRTmain mainWindow = new FRTmain();
                //set position at far right of display
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice defaultScreen = ge.getDefaultScreenDevice();
                Rectangle rect = defaultScreen.getDefaultConfiguration().getBounds();
                // Aligns the frame's right edge with the right edge of the default screen, for
                // example 1920 - 560 = 1360.
                int x = (int)rect.getMaxX() - mainWindow.getWidth();
                int y = 0;
                mainWindow.setLocation(x, y);
                mainWindow.setVisible(true);
                // The maximum size is set to the full screen size after the window has been shown.
                mainWindow.setMaximumSize(new Dimension(Toolkit.getDefaultToolkit().getScreenSize()));
            }
        });
    }

    /**
     * Set Mac OS X shortcut keys
     * @param im    focus input map
     */
    static private void setMacKeys(InputMap im) {
        // META is the Command key and ALT is the Option key on a Mac keyboard.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK), "select-all");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), "copy-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), "paste-from-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), "cut-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), "caret-previous-word");
        // Adding the masks works because they are separate bits, so the result is the same as a
        // bitwise OR.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK), "selection-previous-word");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.META_DOWN_MASK), "caret-begin-line");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.META_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK), "selection-begin-line");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK), "caret-next-word");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK), "selection-next-word");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.META_DOWN_MASK), "caret-end-line");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.META_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK), "selection-end-line");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.META_DOWN_MASK), "caret-begin");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.META_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK), "selection-begin");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.META_DOWN_MASK), "caret-end");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.META_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK), "selection-end");
    }

    /**
     * @return the program Version
     */
    public String getProgramVersion() {
        return programVersion;
    }

    /**
     * @return the program name
     */
    public String getProgramName() {
        return programName;
    }

    /**
     * @return the main frame window
     */
    public JFrame getMainWindow() {
        return this;
    }

    /**
     * @return the Synthesis parameters panel
     */
    public SynthesisParameters getSynthParams() {
        return synthParams;
    }

    /**
     * @return the Analysis parameters panel
     */
    public AnalysisParameters getAnalysisParamsWindow() {
        return analysisParams;
    }

    /**
     * @return the HarmonicList object containing the list of harmonics
     */
    public HarmonicList getHarmonicList() {
        return ourHarmonics;
    }

    /**
     * Stores a copy of the list of harmonics set from another panel
     * @param h     The new list of harmonics
     */
    public void setHarmonicsList(HarmonicList h) {
        // Each harmonic is rebuilt from its values, so the stored list shares no Harmonic objects
        // with h. Callers still holding the old list from getHarmonicList keep the old values.
        ourHarmonics = new HarmonicList();
        for (int i = 0; i < h.getSize(); i++) {
            Harmonic tmp = new Harmonic(h.getHarmonicByIndex(i).getFreqFactor(), h.getHarmonicByIndex(i).getAmplitude(), h.getHarmonicByIndex(i).getPhase());
            ourHarmonics.addHarmonic(tmp);
        }
    }

    /**
     * Stores the list of harmonics as the result of an analysis, converts the phases
     * to degrees and updates the synthesis parameters
     * @param h             The new list of harmonics, phases in radians
     * @param frequency     The analysed frequency
     */
    public void setHarmonicsListAnalysed(HarmonicList h, double frequency) {
        ourHarmonics = new HarmonicList();
        for (int i = 0; i < h.getSize(); i++) {
            Harmonic tmp = new Harmonic(h.getHarmonicByIndex(i).getFreqFactor(), h.getHarmonicByIndex(i).getAmplitude(), h.getHarmonicByIndex(i).getPhase());
            ourHarmonics.addHarmonic(tmp);
        }
        // The conversion runs on the copy, so the caller's list keeps its phases in radians.
        ourHarmonics.radToDeg();
        // This runs after ourHarmonics is replaced, so anything it reads through getHarmonicList
        // sees the new list.
        synthParams.createHaFields();
        synthParams.setFrequency(frequency);
        // The open synthesis window is recalculated only when auto redraw is on; otherwise the new
        // values appear at the next redraw.
        SynthesisWindow synthWin = synthParams.getSynthesisWindow();
        if (synthParams.getAutoRedraw() && synthWin != null) {
            synthWin.recalculate(true, true, synthParams.getPlayOnRedraw());
        }
        mainWindow.repaint();
    }

    /**
     * @return the x,y position on screen  of the last analysis window when closed
     */
    public Point getAnalysisLastPosition() {
        // This returns the stored Point itself, so changing it from outside changes the remembered
        // position.
        return analysisLastPosition;
    }

    /**
     * Sets the last position on screen of the analysis window when closed
     * @param analysisLastPosition x,y position on screen of analysis window
     */
    public void setAnalysisLastPosition(Point analysisLastPosition) {
        this.analysisLastPosition = analysisLastPosition;
    }

    /**
     * @return the size on screen of the last analysis window when closed
     */
    public Dimension getAnalysisLastSize() {
        return analysisLastSize;
    }

    /**
     * Sets the size of the last analysis window when closed
     * @param analysisLastSize size the analysis window
     */
    public void setAnalysisLastSize(Dimension analysisLastSize) {
        this.analysisLastSize = analysisLastSize;
    }

    /**
     * @return the x,y position on screen  of the last synthesis window when closed
     */
    public Point getSynthLastPosition() {
        return synthLastPosition;
    }

    /**
     * Sets the last position on screen of the synthesis window when closed
     * @param synthLastPosition x,y position on screen of synthesis window
     */
    public void setSynthLastPosition(Point synthLastPosition) {
        this.synthLastPosition = synthLastPosition;
    }

    /**
     * @return the size on screen of the last synthesis window when closed
     */
    public Dimension getSynthLastSize() {
        return synthLastSize;
    }

    /**
     * Sets the size of the last synthesis window when closed
     * @param synthLastSize size the synthesis window
     */
    public void setSynthLastSize(Dimension synthLastSize) {
        this.synthLastSize = synthLastSize;
    }

    /**
     * Shows the Synthesis Tab
     */
    public void showSynthesisTab() {
        // Tab indexes follow the addTab order in the constructor: 0 is Synthesis and 1 is
        // Analysis.
        tabbedPane.setSelectedIndex(0);
    }

    /**
     * Shows the Analysis Tab
     */
    public void showAnalysisTab() {
        tabbedPane.setSelectedIndex(1);
    }
}
