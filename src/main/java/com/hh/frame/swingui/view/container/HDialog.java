/*
 * Wraps a JDialog owned by an HFrame's window. Callers set the content, title and icon first, then
 * call show, which positions and opens the dialog.
 */
package com.hh.frame.swingui.view.container;

import javax.swing.JDialog;
import javax.swing.WindowConstants;
import java.awt.Image;

/**
 * A modal dialog of the given size, centred on its parent.
 */
public class HDialog {

    private final JDialog dialog;

    public HDialog(HFrame parent, int width, int height) {
        // The true argument makes the dialog modal, which is why setVisible in show blocks.
        dialog = new JDialog(parent.getWindow(), true);
        // Closing disposes the dialog and releases its window resources.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setSize(width, height);
    }

    public void setRootPanel(HPanel panel) {
        dialog.setContentPane(panel.getComp());
    }

    public void setWindowTitle(String title) {
        dialog.setTitle(title);
    }

    public void setIconImage(Image image) {
        dialog.setIconImage(image);
    }

    /**
     * Blocks until the dialog is closed.
     */
    public void show() {
        // Centring happens at show time, after the size was set in the constructor, so the
        // position uses that size.
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }
}
