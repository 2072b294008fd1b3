/*
 * Shows messages through JOptionPane over a given parent component.
 */
package com.hh.frame.swingui.view.util;

import javax.swing.JOptionPane;
import java.awt.Component;

/**
 * Message pop-ups.
 */
public class PopPaneUtil {

    /**
     * Blocks until the user closes the message. A null parent makes JOptionPane use its default
     * frame.
     */
    public static void info(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg);
    }
}
