// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members
// this game calls. Transforms are Nokia's: a horizontal flip (8192) and counter-clockwise turns.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void setARGBColor(int argb);
}
