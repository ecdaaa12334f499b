/*
 * Application entry point that builds the splash and game canvases, loads the shared UI texts and
 * soft-button icons, and handles the back and submit commands. The splash canvas's loader thread
 * hands over to the game canvas, and a submitted name sends the game to screen 81.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener
{
    public Display display;
    public RhythmCanvas gameCanvas;
    public SplashCanvas splashCanvas;
    
    public Form form;
    public TextField nameField,pageField;
    public Command submitCommand,backCommand;
    
    public String nameText = "", pageText = "";
    
    public boolean firstStart = true;
    
    public MainMidlet()
    {
        
        this.splashCanvas = new SplashCanvas(this);
        
        this.gameCanvas = new RhythmCanvas(this);
        // The command labels below index texts[1] and texts[6], so the text resource must supply
        // at least seven lines.
        this.gameCanvas.texts = RhythmCanvas.readLines("/myText.txt");
        
        try
        {
            RhythmCanvas.softButton = new Image[5];
            for (int i = 0; i < RhythmCanvas.softButton.length; i++)
            {
                RhythmCanvas.softButton[i] =Image.createImage("/icon"+i+".png");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        backCommand = new Command(this.gameCanvas.texts[1], Command.BACK, 1);
        submitCommand = new Command(this.gameCanvas.texts[6], Command.HELP, 1);
        
        this.display=Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException
    {
        
        // startApp runs again after each resume from pause, so the flag keeps the loader thread
        // from being started twice.
        if(firstStart)
        {
            firstStart = false;
            this.splashCanvas.loaderThread = new Thread(this.splashCanvas);
            this.splashCanvas.loaderThread.start();
            this.display.setCurrent(this.splashCanvas);
        }
        
    }

    public void pauseApp()
    {
        
    }

    public void destroyApp(boolean unconditional)
    {
        try
        {
            // Any exception while cancelling, such as from a null timer, is caught so shutdown
            // continues.
            this.gameCanvas.timer.cancel();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
                
        System.gc();
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            this.display.setCurrent(this.gameCanvas);
        } else if (c == submitCommand)
        {
            // Both fields are read before the check, so a blank name still replaces the stored
            // page text; a name of only spaces keeps the form on screen.
            nameText = nameField.getString();
            pageText = pageField.getString();
            
            if (nameText.trim().equals(""))
            {
                return;
            }
            this.gameCanvas.goToScreen(81);
            this.display.setCurrent(gameCanvas);
        }
        
    }
    
    
}
