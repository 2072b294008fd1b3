package com.hh.frame.parser.ora_pack;

/**
 * The text is not an Oracle package specification.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
