// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Manipulation flag: draws the image upside down. */
    int FLIP_VERTICAL = 16384;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
