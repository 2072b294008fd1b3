package com.hh.frame.swingui.view.container;

import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * A panel whose last panel fills the space left.
 */
public class HPanel {

    private final JPanel panel = new JPanel(new BorderLayout());

    public void setLastPanel(LastPanel lastPanel) {
        panel.add(lastPanel.getComp(), BorderLayout.CENTER);
    }

    JPanel getComp() {
        return panel;
    }
}
