/*
 * Holds one JFrame, created with the object, which HDialog uses as its owner window.
 */
package com.hh.frame.swingui.view.container;

import javax.swing.JFrame;

/**
 * An application window.
 */
public class HFrame {

    private final JFrame frame = new JFrame();

    public JFrame getWindow() {
        return frame;
    }
}
