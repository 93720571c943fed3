/*
 * Parses and evaluates formula text by recursive descent, where factor binds tighter than term and
 * term binds tighter than expr. Numbers, brackets and unary minus are evaluated directly, and
 * math(...) is evaluated inline. Every other name(...) is passed to the Function registered under
 * that name, along with the raw text between its brackets. A function may call evaluate again
 * through the manager, and the shared depth counter bounds that nesting.
 */
package site.obvoro.common.func;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;

/**
 * Evaluates report formulas: arithmetic (+ - * / and brackets) over numbers and calls of the
 * registered functions, e.g. "math(ac(1001)+ac(1002)-row(#103))". A leading "=" also marks
 * arithmetic. Each function gets the text between its brackets and the key of the evaluation.
 */
public class FunctionManage {
    private final IHandle handle;
    /**
     * Keyed by name(), so registering a second function with the same name replaces the first.
     */
    private final Map<String, Function> functions = new LinkedHashMap<>();
    /**
     * Counts the evaluate calls currently nested on this instance; more than 50 is treated as a
     * circular reference.
     */
    private int depth;

    /** A formula function, known by its name. */
    public abstract static class Function {

        public abstract String name();

        /** The value of name(args) under the key. */
        public abstract double call(FunctionManage manage, String args, String key);

        /** The formula's value as text ("" for an empty formula). */
        public String process(FunctionManage manage, String formula, String key) {
            return manage.evaluate(formula, key);
        }
    }

    public FunctionManage(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public void addFunction(Function function) {
        functions.put(function.name(), function);
    }

    /** The formula's value as plain decimal text; "" when the formula is empty. */
    public String evaluate(String formula, String key) {
        if (formula == null || formula.isBlank())
            return "";
        if (++depth > 50)
            throw new IllegalStateException("公式循环引用：" + formula);
        try {
            String text = formula.trim();
            if (text.startsWith("="))
                text = text.substring(1);
            // Only spaces are removed; this lets "1 + 2" parse.
            Parser parser = new Parser(text.replace(" ", ""), key);
            double value = parser.expr();
            // Leftover text fails here; for example, "1+2)" stops at ')'.
            if (parser.pos < parser.text.length())
                throw new IllegalArgumentException("公式格式错误：" + formula);
            // Trailing zeros are dropped and exponent form is avoided: 3.50 gives "3.5", and 100.0
            // gives "100" rather than "1E+2".
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        } finally {
            depth--;
        }
    }

    private class Parser {
        final String text;
        final String key;
        int pos;

        Parser(String text, String key) {
            this.text = text;
            this.key = key;
        }

        double expr() {
            double value = term();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                value = text.charAt(pos++) == '+' ? value + term() : value - term();
            return value;
        }

        double term() {
            double value = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                char op = text.charAt(pos++);
                double right = factor();
                // A zero divisor yields 0 instead of infinity, so "5/0" gives 0.
                value = op == '*' ? value * right : right == 0 ? 0 : value / right;
            }
            return value;
        }

        double factor() {
            if (pos >= text.length())
                throw new IllegalArgumentException("公式不完整：" + text);
            char c = text.charAt(pos);
            if (c == '-') {
                pos++;
                // Unary minus applies to one factor only, so "-2*3" is (-2)*3 = -6.
                return -factor();
            }
            if (c == '(') {
                pos++;
                double value = expr();
                pos++; // ')'
                return value;
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                // A number is any run of digits and dots; text such as "1.2.3" makes parseDouble
                // throw NumberFormatException.
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                    pos++;
                return Double.parseDouble(text.substring(start, pos));
            }
            while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos)) || pos < text.length() && text.charAt(pos) == '_')
                pos++;
            String name = text.substring(start, pos);
            if (pos >= text.length() || text.charAt(pos) != '(')
                throw new IllegalArgumentException("公式格式错误：" + text);
            // The scan counts nesting to reach the matching ')', so "ac(f(1))" gives args "f(1)".
            // The scan leaves pos just past that bracket.
            int open = ++pos, level = 1;
            while (pos < text.length() && level > 0) {
                if (text.charAt(pos) == '(')
                    level++;
                else if (text.charAt(pos) == ')')
                    level--;
                pos++;
            }
            String args = text.substring(open, pos - 1);
            // math is built in: its args are parsed as a fresh expression with the same key,
            // without going through evaluate or the depth count.
            if ("math".equals(name))
                return new Parser(args, key).expr();
            Function function = functions.get(name);
            if (function == null)
                throw new IllegalArgumentException("不支持的公式函数：" + name);
            // The function gets its args as raw text and must parse them itself.
            return function.call(FunctionManage.this, args, key);
        }
    }
}
