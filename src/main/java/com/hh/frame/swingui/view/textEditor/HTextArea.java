package com.hh.frame.swingui.view.textEditor;

import com.hh.frame.swingui.view.textEditor.base.ConstantsEnum;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * A syntax text area in a scroll pane.
 */
public class HTextArea {

    /**
     * RSyntaxTextArea with word wrap in one call.
     */
    public static class Area extends RSyntaxTextArea {
        /**
         * Wraps long lines at word boundaries.
         */
        public void setWordWrap(boolean wrap) {
            setLineWrap(wrap);
            setWrapStyleWord(wrap);
        }
    }

    private final Area area = new Area();
    private final RTextScrollPane scrollPane = new RTextScrollPane(area);

    public HTextArea(boolean editable, boolean lineNumbers) {
        area.setEditable(editable);
        scrollPane.setLineNumbersEnabled(lineNumbers);
    }

    public void setConstants(ConstantsEnum constants) {
        area.setSyntaxEditingStyle(constants.getStyle());
    }

    public Area getArea() {
        return area;
    }

    /**
     * Shows text from its start.
     */
    public void setText(String text) {
        area.setText(text);
        area.setCaretPosition(0);
    }

    public RTextScrollPane getComp() {
        return scrollPane;
    }
}
