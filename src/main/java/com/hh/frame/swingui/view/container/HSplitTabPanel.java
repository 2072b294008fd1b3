package com.hh.frame.swingui.view.container;

import javax.swing.ImageIcon;
import java.awt.Image;
import java.net.URL;

/**
 * Icons of the split tab panels.
 */
public class HSplitTabPanel {

    /**
     * An icon shipped beside this class; null when there is no such file.
     */
    public static Image getImage(String fileName) {
        URL url = HSplitTabPanel.class.getResource(fileName);
        return url == null ? null : new ImageIcon(url).getImage();
    }
}
