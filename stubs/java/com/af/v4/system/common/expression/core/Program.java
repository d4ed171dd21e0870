// 替身：代替Logic表达式引擎，不做完整的语法解析，只检查括号 ( ) [ ] { } 是否配对、
// 以 " 或 ' 引起的字符串是否闭合。
package com.af.v4.system.common.expression.core;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Logic程序（替身）
 */
public class Program {

    private static final String OPEN = "([{";
    private static final String CLOSE = ")]}";

    private final String source;

    public Program(String source) {
        this.source = source;
    }

    /**
     * 检查括号与字符串，不通过时抛出说明错误及其位置的异常
     */
    public void parse() {
        Deque<int[]> open = new ArrayDeque<>();
        int line = 1;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\n') {
                line++;
            } else if (c == '"' || c == '\'') {
                int start = line;
                i++;
                while (i < source.length() && source.charAt(i) != c) {
                    if (source.charAt(i) == '\\') {
                        i++;
                    } else if (source.charAt(i) == '\n') {
                        line++;
                    }
                    i++;
                }
                if (i >= source.length()) {
                    throw new RuntimeException("第" + start + "行：字符串 " + c + " 未闭合");
                }
            } else if (OPEN.indexOf(c) >= 0) {
                open.push(new int[] { c, line });
            } else if (CLOSE.indexOf(c) >= 0) {
                if (open.isEmpty() || OPEN.indexOf(open.pop()[0]) != CLOSE.indexOf(c)) {
                    throw new RuntimeException("第" + line + "行：括号 " + c + " 不配对");
                }
            }
        }
        if (!open.isEmpty()) {
            int[] last = open.peek();
            throw new RuntimeException("第" + last[1] + "行：括号 " + (char) last[0] + " 未闭合");
        }
    }
}
