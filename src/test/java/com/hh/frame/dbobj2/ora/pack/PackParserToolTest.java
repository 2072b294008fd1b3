/*
 * Tests PackParserTool on Oracle package spec text. It takes the package name and the top-level
 * function, procedure and type declarations as names and as PosBean spans. SPEC mixes the real
 * declarations with lookalikes in comments, string literals, q-quoted text, a quoted field name
 * and a cursor with CASE ... END. These check that none of them is taken as a declaration or as
 * the end of the package. Text that does not parse must print a ParseException to System.err and
 * leave every result empty and the name null.
 */
package com.hh.frame.dbobj2.ora.pack;

import com.hh.frame.parser.PosBean;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackParserToolTest {

    /**
     * Each declaration text is built into SPEC and reused as the expected substring, so the spans
     * must run from the keyword through the closing semicolon.
     */
    private static final String F1 = "FUNCTION f_total(p_id IN NUMBER) RETURN NUMBER;";
    /**
     * The default literal holds "PROCEDURE x; END;", which must neither end the declaration nor
     * start a new one.
     */
    private static final String P1 = "procedure Do_It(p_a VARCHAR2 DEFAULT 'PROCEDURE x; END;');";
    private static final String P2 = "PROCEDURE do_it(p_a NUMBER, p_b OUT emp_rec);";
    /**
     * The quoted "PROCEDURE" is a field name inside the record, not a declaration.
     */
    private static final String T1 = "TYPE emp_rec IS RECORD (id NUMBER, \"PROCEDURE\" VARCHAR2(10), nm VARCHAR2(30));";
    private static final String T2 = "TYPE \"Emp_Tab\" IS TABLE OF emp_rec INDEX BY PLS_INTEGER;";
    private static final String F2 = "FUNCTION \"Odd Name\" RETURN emp_rec;";

    /**
     * The schema prefix hr and the EDITIONABLE and AUTHID options come before the name that
     * getName must return.
     */
    private static final String SPEC = "CREATE OR REPLACE EDITIONABLE PACKAGE hr.emp_pkg AUTHID DEFINER AS\n"
            + "  -- FUNCTION in_line_comment RETURN NUMBER; END;\n"
            + "  /* PROCEDURE in_block_comment;\n     END emp_pkg; */\n"
            + "  c_text CONSTANT VARCHAR2(60) := 'FUNCTION it''s; END;';\n"
            + "  c_q CONSTANT VARCHAR2(60) := q'[TYPE t IS ; END]';\n"
            + "  " + T1 + "\n"
            + "  " + T2 + "\n"
            + "  " + F1 + "\n"
            + "  " + P1 + "\n"
            + "  " + P2 + "\n"
            + "  CURSOR c_emp RETURN emp_rec IS SELECT id, CASE WHEN id > 0 THEN 'a' END, nm FROM emp;\n"
            + "  " + F2 + "\n"
            + "END emp_pkg;\n";

    @Test
    void listsTopLevelDeclarations() {
        PackParserTool tool = new PackParserTool(SPEC);

        assertEquals("emp_pkg", tool.getName());
        // Names keep their source case and quotes and come in source order.
        assertEquals(Arrays.asList("f_total", "\"Odd Name\""), tool.getFunNames());
        // Two procedures that differ only in case are both listed, in order.
        assertEquals(Arrays.asList("Do_It", "do_it"), tool.getProcNames());
        assertEquals(Arrays.asList("emp_rec", "\"Emp_Tab\""), tool.getTypeNames());
        // Each span sliced from SPEC must equal the whole declaration text.
        assertEquals(Arrays.asList(F1, F2), texts(tool.getFunPosList()));
        assertEquals(Arrays.asList(P1, P2), texts(tool.getProcPosList()));
        assertEquals(Arrays.asList(T1, T2), texts(tool.getTypePosList()));
    }

    @Test
    void quotedSchemaAndNameWithoutOptions() {
        PackParserTool tool = new PackParserTool(
                "create package \"HR\".\"Emp Pkg\" is\nprocedure p;\nend;");

        // The schema part is dropped and the quoted name is kept with its quotes.
        assertEquals("\"Emp Pkg\"", tool.getName());
        assertEquals(Arrays.asList("p"), tool.getProcNames());
    }

    @Test
    void notAPackageSpecLeavesListsEmpty() {
        String[] texts = {
                "CREATE TABLE emp (id NUMBER)",
                "CREATE OR REPLACE PACKAGE BODY emp_pkg AS PROCEDURE p IS BEGIN NULL; END; END;",
                // declarations seen before the text breaks off are dropped too
                "CREATE PACKAGE emp_pkg AS FUNCTION f RETURN NUMBER; PROCEDURE p(a NUMBER",
                "CREATE PACKAGE emp_pkg AS /* FUNCTION f RETURN NUMBER; END;"
        };
        // System.err is saved so the finally block can put it back even if the constructor throws.
        // The output of each text is caught on its own.
        PrintStream err = System.err;
        for (String text : texts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setErr(new PrintStream(out, true));
            PackParserTool tool;
            try {
                tool = new PackParserTool(text);
            } finally {
                System.setErr(err);
            }
            // The constructor must not throw. The parse error shows up only as printed output.
            assertTrue(out.toString().contains("ParseException"), text);
            assertNull(tool.getName(), text);
            assertTrue(tool.getFunNames().isEmpty() && tool.getFunPosList().isEmpty()
                    && tool.getProcNames().isEmpty() && tool.getProcPosList().isEmpty()
                    && tool.getTypeNames().isEmpty() && tool.getTypePosList().isEmpty(), text);
        }
    }

    /**
     * Slices SPEC from start, inclusive, to end, exclusive, so it only works on PosBeans parsed
     * from SPEC.
     */
    private static List<String> texts(List<PosBean> posList) {
        List<String> list = new ArrayList<>();
        for (PosBean pos : posList) {
            list.add(SPEC.substring(pos.start, pos.end));
        }
        return list;
    }
}
