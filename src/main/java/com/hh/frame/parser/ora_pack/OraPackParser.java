package com.hh.frame.parser.ora_pack;

import com.hh.frame.parser.PosBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Oracle package specification:
 * CREATE [OR REPLACE] [EDITIONABLE|NONEDITIONABLE] PACKAGE [schema.]name
 * [AUTHID CURRENT_USER|DEFINER] IS|AS ... END [name];
 * and lists the functions, procedures and types declared at its top level, overloads once per
 * declaration. Names are kept as written, quoted names with their quotes.
 */
public class OraPackParser {

    public String name;
    public List<String> funNames = new ArrayList<>();
    public List<PosBean> funPosList = new ArrayList<>();
    public List<String> procNames = new ArrayList<>();
    public List<PosBean> procPosList = new ArrayList<>();
    public List<String> typeNames = new ArrayList<>();
    public List<PosBean> typePosList = new ArrayList<>();

    private static final int EOF = 0, WORD = 1, QUOTED = 2, STRING = 3, SYMBOL = 4;

    private final String sql;
    // the current token: its kind and its offsets in sql; pos is where the next one is looked for
    private int kind;
    private int tokStart;
    private int tokEnd;
    private int pos;

    public OraPackParser(String sql) {
        this.sql = sql == null ? "" : sql;
    }

    /**
     * Fills the public fields. On failure they are left empty.
     */
    public void doParse() throws ParseException {
        try {
            parse();
        } catch (ParseException e) {
            name = null;
            funNames.clear();
            funPosList.clear();
            procNames.clear();
            procPosList.clear();
            typeNames.clear();
            typePosList.clear();
            throw e;
        }
    }

    private void parse() throws ParseException {
        next();
        expect("CREATE");
        if (accept("OR")) {
            expect("REPLACE");
        }
        if (!accept("EDITIONABLE")) {
            accept("NONEDITIONABLE");
        }
        expect("PACKAGE");
        name = identifier();
        if (isSymbol('.')) {
            next();
            name = identifier();
        }
        if (accept("AUTHID") && !accept("CURRENT_USER") && !accept("DEFINER")) {
            throw error("CURRENT_USER or DEFINER");
        }
        if (!accept("IS") && !accept("AS")) {
            throw error("IS or AS");
        }

        // each item of the spec runs to a ';' outside parentheses, so nothing inside a record or
        // a parameter list is taken for an item
        while (!isWord("END")) {
            if (kind == EOF) {
                throw error("END");
            }
            int start = tokStart;
            List<String> names = null;
            List<PosBean> posList = null;
            if (isWord("FUNCTION")) {
                names = funNames;
                posList = funPosList;
            } else if (isWord("PROCEDURE")) {
                names = procNames;
                posList = procPosList;
            } else if (isWord("TYPE")) {
                names = typeNames;
                posList = typePosList;
            }
            if (names != null) {
                next();
                names.add(identifier());
            }
            int depth = 0;
            while (depth > 0 || !isSymbol(';')) {
                if (kind == EOF) {
                    throw error(depth > 0 ? "')'" : "';'");
                }
                if (isSymbol('(')) {
                    depth++;
                } else if (isSymbol(')') && --depth < 0) {
                    throw error("';'");
                }
                next();
            }
            if (posList != null) {
                posList.add(new PosBean(start, tokEnd));
            }
            next();
        }
        next();
        if (kind == WORD || kind == QUOTED) {
            next();
        }
        if (!isSymbol(';')) {
            throw error("';'");
        }
        next();
        // a closing SQL*Plus '/' may follow
        if (isSymbol('/')) {
            next();
        }
        if (kind != EOF) {
            throw error("the end of the text");
        }
    }

    private boolean isWord(String keyword) {
        return kind == WORD && sql.substring(tokStart, tokEnd).equalsIgnoreCase(keyword);
    }

    private boolean isSymbol(char c) {
        return kind == SYMBOL && sql.charAt(tokStart) == c;
    }

    private boolean accept(String keyword) throws ParseException {
        if (isWord(keyword)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(String keyword) throws ParseException {
        if (!accept(keyword)) {
            throw error(keyword);
        }
    }

    private String identifier() throws ParseException {
        if (kind == QUOTED || kind == WORD && Character.isLetter(sql.charAt(tokStart))) {
            String text = sql.substring(tokStart, tokEnd);
            next();
            return text;
        }
        throw error("a name");
    }

    private ParseException error(String expected) {
        String found = kind == EOF ? "the end of the text" : "\"" + sql.substring(tokStart, tokEnd) + "\"";
        return new ParseException("Expected " + expected + " at " + lineColumn(tokStart) + ", found " + found);
    }

    private String lineColumn(int offset) {
        int line = 1;
        int lineStart = 0;
        for (int i = 0; i < offset; i++) {
            if (sql.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        return "line " + line + ", column " + (offset - lineStart + 1);
    }

    /**
     * Moves to the next token, passing over white space and comments.
     */
    private void next() throws ParseException {
        int len = sql.length();
        while (pos < len) {
            if (Character.isWhitespace(sql.charAt(pos))) {
                pos++;
            } else if (sql.startsWith("--", pos)) {
                int eol = sql.indexOf('\n', pos);
                pos = eol < 0 ? len : eol + 1;
            } else if (sql.startsWith("/*", pos)) {
                pos = closeAt("*/", pos + 2, pos, "comment");
            } else {
                break;
            }
        }
        tokStart = pos;
        if (pos >= len) {
            kind = EOF;
        } else {
            char c = sql.charAt(pos);
            if (c == '"') {
                kind = QUOTED;
                pos = closeAt("\"", pos + 1, pos, "quoted name");
            } else if (c == '\'') {
                kind = STRING;
                pos = closeString(pos + 1);
            } else if (isNameChar(c)) {
                // n'...', q'[...]' and nq'[...]' literals begin like words
                int p = (c == 'n' || c == 'N') ? pos + 1 : pos;
                boolean q = p + 2 < len && (sql.charAt(p) == 'q' || sql.charAt(p) == 'Q') && sql.charAt(p + 1) == '\'';
                if (q) {
                    kind = STRING;
                    char open = sql.charAt(p + 2);
                    int i = "[{<(".indexOf(open);
                    char close = i < 0 ? open : "]}>)".charAt(i);
                    pos = closeAt(close + "'", p + 3, pos, "string");
                } else if (p > pos && p < len && sql.charAt(p) == '\'') {
                    kind = STRING;
                    pos = closeString(p + 1);
                } else {
                    kind = WORD;
                    while (pos < len && isNameChar(sql.charAt(pos))) {
                        pos++;
                    }
                }
            } else {
                kind = SYMBOL;
                pos++;
            }
        }
        tokEnd = pos;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * Offset just after the first end mark at or after from; start is where the comment, name or
     * string that the mark closes begins.
     */
    private int closeAt(String endMark, int from, int start, String what) throws ParseException {
        int i = sql.indexOf(endMark, from);
        if (i < 0) {
            throw new ParseException("Unclosed " + what + " at " + lineColumn(start));
        }
        return i + endMark.length();
    }

    /**
     * Offset just after the quote that closes a '...' literal whose text begins at from; '' is a
     * quote inside it.
     */
    private int closeString(int from) throws ParseException {
        int i = from;
        while (true) {
            i = closeAt("'", i, from - 1, "string");
            if (i < sql.length() && sql.charAt(i) == '\'') {
                i++;
            } else {
                return i;
            }
        }
    }
}
