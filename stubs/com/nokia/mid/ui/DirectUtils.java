/*
 * Stub of the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
 * through MIDP 2's Graphics.drawRegion with the Sprite transform that matches each manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    // Nokia rotates counter-clockwise, Sprite clockwise.
                    case 90:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case 270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    case 0x2000:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 0x4000:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
