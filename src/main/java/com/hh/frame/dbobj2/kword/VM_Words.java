/*
 * Lists Velocity template directives for completion, each pair giving the directive and the text
 * to insert.
 */
package com.hh.frame.dbobj2.kword;

import java.util.Arrays;
import java.util.List;

/**
 * Velocity 模板(VM)的系统关键字: [0] 是提示的指令, [1] 是插入的文本.
 */
public class VM_Words {

    /**
     * Builds new arrays on each call; Arrays.asList makes the list fixed-size, so add or remove
     * throws. Block directives insert a newline followed by #end.
     */
    static List<String[]> VM_KWORDS() {
        return Arrays.asList(new String[][] {
                { "#set", "#set($var = )" },
                { "#if", "#if()\n#end" },
                { "#elseif", "#elseif()" },
                { "#else", "#else" },
                { "#end", "#end" },
                { "#foreach", "#foreach($item in $list)\n#end" },
                { "#break", "#break" },
                { "#stop", "#stop" },
                { "#include", "#include(\"\")" },
                { "#parse", "#parse(\"\")" },
                { "#evaluate", "#evaluate(\"\")" },
                { "#define", "#define($block)\n#end" },
                { "#macro", "#macro(name)\n#end" } });
    }
}
