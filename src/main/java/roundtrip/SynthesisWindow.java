/*
 * Builds the synthesis window as a vertical stack: a resultant-wave drawing panel with an angle
 * slider, above a panel of component waves and spectrum. The window opens at the last remembered
 * position moved 27 pixels down, at the last remembered size. On closing, it tells the shared
 * synthesis parameters and saves its size and location back on the main object. Resizes rebuild
 * the wave only after clearInitialising has been called. The slider sets the drawing panel's
 * vector angle.
 */
package roundtrip;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class for the Synthesis GUI window.
 *
 */

class SynthesisWindow extends JFrame
{
    private static final long serialVersionUID = 1L;
    
    private FRTmain mainGUI;
    private SynthesisParameters synthesisParams;
    /**
     * Self-reference for the anonymous listeners, where plain this would mean the listener itself.
     */
    private SynthesisWindow thisSynth;
    private SynthesisedWavePanel drawing;
    private ComponentPanel components;
    private double scale;
    private SynthesisedWave theWave;
    /**
     * Starts true so that resize events fired while the window is built, packed and shown do not
     * call recalculate.
     */
    private boolean initialising = true;
	private LineBorder panelsBorder = new LineBorder(Utils.getGuiLineBorderColor(), 3);
	private Box waveAndSlider = Box.createVerticalBox();
	/**
	 * The values run from 0 to 360, start at 0, and are passed to the drawing panel unchanged as
	 * the vector angle.
	 */
	private JSlider angleSlider = new JSlider(JSlider.HORIZONTAL, 0, 360, 0);
	private String angleSliderTip = "<html>Use the slider to traverse the result wave and the figure.<br>" +
									"The figure is generated from the vectors (angle and length) of" +
									" the component waves.</html>";
    
    SynthesisWindow(FRTmain main)
    {
       setTitle("Synthesis");
       mainGUI = main;
       thisSynth = this;
       synthesisParams = mainGUI.getSynthParams();
       setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
       
       Point newPos = new Point(mainGUI.getSynthLastPosition().x, (mainGUI.getSynthLastPosition().y + 27));
       setLocation(newPos); 
       setPreferredSize(mainGUI.getSynthLastSize());
       
       try 
        {
            Toolkit tk = Toolkit.getDefaultToolkit ();
            // Dynamic layout is turned off when the toolkit supports it, so the contents are laid
            // out again only once a resize ends, not on every step.
            boolean dls = ((Boolean) tk.getDesktopProperty("awt.dynamicLayoutSupported")).booleanValue();
            if (dls) {
                tk.setDynamicLayout (false);
            }
            else {
                System.out.println("Setting dynamic layout is not supported, so window resizing might have poor performance.");
            }
        } catch (java.awt.HeadlessException h) 
        {
           System.out.println("Headless Exception");
        }
       
       addWindowListener(new WindowAdapter()
       {
           @Override
           public void windowClosing(WindowEvent windowEvent)
           {
               // Size and position are saved in both windowClosing and windowClosed, so they are
               // kept for the next window whichever event arrives.
               mainGUI.getSynthParams().synthesisClosed(); 
			   mainGUI.setSynthLastSize(thisSynth.getSize());
			   mainGUI.setSynthLastPosition(thisSynth.getLocation());
			   
           }

		   @Override
		   public void windowClosed(WindowEvent windowEvent)
		   {
			   mainGUI.setSynthLastSize(thisSynth.getSize());
			   mainGUI.setSynthLastPosition(thisSynth.getLocation());
		   }
       });
       
       
       this.addComponentListener(new ComponentAdapter() 
       {
			@Override
			public void componentResized(ComponentEvent ce) 
            {
               if (initialising == false)
               {
               recalculate(true, false, false);
               }
			}
       });
       
       drawing = new SynthesisedWavePanel(mainGUI, this);
       drawing.setPreferredSize(new Dimension(getWidth(), getHeight()/2));
       TitledBorder topTitle = new TitledBorder(panelsBorder, "Resultant Wave and Figures", TitledBorder.CENTER, TitledBorder.TOP);
	   drawing.setBorder(topTitle);
       
       waveAndSlider = Box.createVerticalBox();
       waveAndSlider.add(drawing);
       angleSlider.setMajorTickSpacing(10);
       angleSlider.setMinorTickSpacing(1);
       angleSlider.setPaintTicks(true);
       angleSlider.setPaintLabels(true);
       angleSlider.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
       angleSlider.addChangeListener(new SliderListener());
       angleSlider.setToolTipText(angleSliderTip);
       waveAndSlider.add(angleSlider);
	
       add(waveAndSlider);
       
       components = new ComponentPanel(mainGUI, thisSynth);
       components.setPreferredSize(new Dimension(getWidth(), getHeight()/2));
       TitledBorder bottomTitle = new TitledBorder(panelsBorder, "Component Waves and Spectrum", TitledBorder.CENTER, TitledBorder.TOP);
	   components.setBorder(bottomTitle);
	   add(components);
       
       pack();
       setVisible(true);
       // The wave object is created only after the window is shown, and recalculate needs it,
       // which is another reason resizes are ignored until initialising is cleared.
       theWave = new SynthesisedWave();
    }
    
    public void setComponentSpectrumVisible(Boolean v)
    {
       // Hides or shows the whole lower panel, then repaints it.
       components.setVisible(v);
       components.repaint();
    }
    
    private class SliderListener implements ChangeListener 
    {
    	@Override
    	public void stateChanged(ChangeEvent e) 
    	{
    		JSlider source = (JSlider)e.getSource();
    		int angle = source.getValue();
    		// The slider's integer value becomes the drawing angle, and the repaint shows it at
    		// once.
    		drawing.setVectorAngle(angle);
    		drawing.repaint();
    	}    
    }
    
    /**
     * Rebuilds the synthesised wave from the main object's harmonic list and the current
     * frequency, at a width taken from the drawing panel; the three flags are passed through to
     * waveRenew.
     */
    void recalculate(boolean doWave, boolean doSound, boolean play)
    {
       // The wave takes half the drawing panel's width less two left margins, as the panel draws
       // it, e.g. width 800 and margin 20 give 400 - 40 = 360.
       int waveWidth = ((drawing.getWidth()/2) - (Utils.getXmarginL() * 2));
 
       theWave.waveRenew(mainGUI, mainGUI.getHarmonicList(), synthesisParams.getFrequency(), waveWidth, doWave, doSound, play);
    }
    
    public ComponentPanel getComponentPanel()
    {
       return  components;
    }
    
    public SynthesisedWave getWave()
    {
       return theWave;
    }
    
    public void clearInitialising()
    {
       // Must be called once construction is finished; until then, resizes do not recompute the
       // wave.
       initialising = false;
    }
    
	public int getEffectiveHeight()
    {
		// Half the window height, less three vertical margins and the slider's height; for
		// example, height 600, margin 10 and slider 50 give 300 - 30 - 50 = 220.
		return ((this.getHeight()/2) - (3 * Utils.getYmargin()) - angleSlider.getHeight());
    }
    
    public double getScale()
    {
       // Holds 0.0 until setScale is first called.
       return scale;
    }
    public void setScale(double s)
    {
       scale = s;
    }
}
