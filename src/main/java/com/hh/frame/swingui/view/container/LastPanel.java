package com.hh.frame.swingui.view.container;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;

/**
 * The panel that fills what is left of its HPanel; it shows one component.
 */
public class LastPanel {

    private final JPanel panel = new JPanel(new BorderLayout());

    public void set(Component comp) {
        panel.removeAll();
        panel.add(comp, BorderLayout.CENTER);
    }

    JPanel getComp() {
        return panel;
    }
}
