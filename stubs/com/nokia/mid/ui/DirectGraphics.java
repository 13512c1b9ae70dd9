/*
 * Stub of the Nokia UI API's DirectGraphics, which no registry serves: only the image drawing
 * that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * manipulation is 0, a counter-clockwise rotation of 90, 180 or 270, 0x2000 to flip
     * horizontally or 0x4000 to flip vertically.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
