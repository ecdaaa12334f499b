/*
 * Full-screen loading screen showing a centred logo and a progress bar. Its run method executes on
 * the loader thread that MainMidlet starts and moves the game canvas to screen 10, while
 * advanceProgress grows the bar and repaints.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable{
    
    public MainMidlet owner;
    
    public Thread loaderThread;
    
    public Image logo;
    
    public int progress = 0;
    
    public SplashCanvas(MainMidlet theOwner)
    {
        this.owner = theOwner;
        try {
            logo = Image.createImage("/CompanyLogo.i");
        } catch (Exception ex)
        {
           System.out.println("logo image not found\n"+ex) ;
        }
        
    }
    
    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(logo, 88, 104+logo.getHeight()/2, Graphics.BOTTOM|Graphics.HCENTER);
        g.setColor(0x000000);
	g.drawRect(0, 0, 175, 207);
	g.fillRect(36, 193, 104, 9);
        g.setColor(0xFFFFFF);
	g.fillRect(37, 194, 102, 7);
        g.setColor(0x9B9B9B);
        
        // The bar fills from x=38 by progress pixels, capped at 100 by advanceProgress, so ten
        // calls fill it inside the 102-pixel interior.
        g.fillRect(38, 195, progress, 5);
    }
    
    public final void run() 
    {
        owner.gameCanvas.goToScreen(10);
        System.gc();
    }
    
    public final void advanceProgress()
    {
        if(progress < 100)
        {
            progress+=10;
            
        }
        
        repaint();
        
    }
}
