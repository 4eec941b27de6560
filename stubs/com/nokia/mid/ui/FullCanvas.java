// Stand-in for the phone's Nokia UI API: a Canvas that covers the whole screen,
// so the soft keys reach keyPressed (left -6, right -7).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
