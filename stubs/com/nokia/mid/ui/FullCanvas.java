// Stand-in for Nokia's UI API, which no registry serves: a canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
