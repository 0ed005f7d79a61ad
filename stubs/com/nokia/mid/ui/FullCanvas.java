// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a full-screen
// MIDP 2 Canvas with only what this game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
