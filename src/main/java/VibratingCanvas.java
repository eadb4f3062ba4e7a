/*
 * Full-screen MIDP canvas base that keeps its MIDlet's Display so subclasses can trigger device
 * vibration.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class VibratingCanvas extends Canvas
{
    private final Display display;
    
    public VibratingCanvas( MIDlet midlet )
    {
        setFullScreenMode( true );
        
        display = Display.getDisplay( midlet );
    }
    
    /**
     * Passes duration in milliseconds to Display.vibrate, which returns false without vibrator
     * control; zero stops vibrating.
     */
    public final boolean vibrate( int duration )
    {
        return display.vibrate( duration );
    }
}
