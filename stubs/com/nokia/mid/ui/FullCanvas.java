// Stand-in for the Nokia UI API's FullCanvas, which a Nokia phone has built in: a Canvas that
// fills the whole screen, so that the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // The stub needs MIDP 2.0 here, unlike Nokia's MIDP 1.0 FullCanvas.
        setFullScreenMode(true);
    }
}
