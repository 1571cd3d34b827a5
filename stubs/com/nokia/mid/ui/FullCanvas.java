/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a Canvas that takes
 * the whole screen, as the phone's FullCanvas does. Only what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
