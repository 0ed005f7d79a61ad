// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. Its DirectGraphics
// draws through MIDP 2 Graphics.drawRegion; setARGBColor keeps the colour and drops the alpha,
// which plain MIDP Graphics cannot blend.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        transform(manipulation), x, y, anchor);
            }

            public void setARGBColor(int argb) {
                g.setColor(argb & 0xFFFFFF);
            }
        };
    }

    // A Nokia manipulation flips first, then turns counter-clockwise; MIDP turns clockwise.
    static int transform(int manipulation) {
        boolean flip = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        switch (manipulation & 0x1FF) {
            case DirectGraphics.ROTATE_90:
                return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_180:
                return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_270:
                return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

}
