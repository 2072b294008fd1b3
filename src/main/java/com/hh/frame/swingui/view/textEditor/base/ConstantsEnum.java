/*
 * Maps each editor style to the RSyntaxTextArea style string that HTextArea passes to
 * setSyntaxEditingStyle.
 */
package com.hh.frame.swingui.view.textEditor.base;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * Syntax styles of the text editor.
 */
public enum ConstantsEnum {

    /**
     * The only style: plain text with no syntax highlighting.
     */
    SYNTAX_STYLE_NONE(SyntaxConstants.SYNTAX_STYLE_NONE);

    private final String style;

    ConstantsEnum(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }
}
