// Part of the platform stand-in: the small expression language of data-set select and filter
// (field names, number, 'text' and null literals, = != <> < <= > >=, and, or, "field in variable",
// case when ... then ... else ... end).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expression {

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\\d+(?:\\.\\d+)?)[lL]?|'([^']*)'|([A-Za-z_#][\\w.#]*)|(<=|>=|!=|<>|=|<|>|\\(|\\)))");

    interface Node {
        Object eval(Function<String, Object> fields, Map<String, Object> variables);
    }

    private final List<Object[]> tokens = new ArrayList<>();

    private int at;

    private Expression(String text) {
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            end = matcher.end();
            if (matcher.group(1) != null) {
                tokens.add(new Object[] {"num", matcher.group(1).contains(".") ? new BigDecimal(matcher.group(1)) : (Object) Long.valueOf(matcher.group(1))});
            } else if (matcher.group(2) != null) {
                tokens.add(new Object[] {"str", matcher.group(2)});
            } else if (matcher.group(3) != null) {
                tokens.add(new Object[] {"id", matcher.group(3)});
            } else {
                tokens.add(new Object[] {"op", matcher.group(4)});
            }
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("Unsupported expression " + text);
        }
    }

    static Node parse(String text) {
        Expression expression = new Expression(text);
        Node node = expression.or();
        if (expression.at != expression.tokens.size()) {
            throw new IllegalArgumentException("Unsupported expression " + text);
        }
        return node;
    }

    /** The field that the text names, or null when it is no plain field name. */
    static String fieldName(String text) {
        Expression expression = new Expression(text);
        return expression.tokens.size() == 1 && "id".equals(expression.tokens.get(0)[0]) && !isKeyword(expression.tokens.get(0)[1])
                ? (String) expression.tokens.get(0)[1] : null;
    }

    private static boolean isKeyword(Object word) {
        return List.of("case", "when", "then", "else", "end", "in", "and", "or", "null", "as").contains(word.toString().toLowerCase());
    }

    private boolean accept(String word) {
        if (at < tokens.size() && word.equalsIgnoreCase(tokens.get(at)[1].toString()) && !"str".equals(tokens.get(at)[0])) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected " + word + " in expression");
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left;
            Node r = and();
            left = (f, v) -> Boolean.TRUE.equals(l.eval(f, v)) || Boolean.TRUE.equals(r.eval(f, v));
        }
        return left;
    }

    private Node and() {
        Node left = compare();
        while (accept("and")) {
            Node l = left;
            Node r = compare();
            left = (f, v) -> Boolean.TRUE.equals(l.eval(f, v)) && Boolean.TRUE.equals(r.eval(f, v));
        }
        return left;
    }

    private Node compare() {
        Node left = primary();
        if (accept("in")) {
            String variable = (String) tokens.get(at++)[1];
            return (f, v) -> {
                Object value = left.eval(f, v);
                for (Object item : (Collection<?>) v.get(variable)) {
                    if (compareValues(value, item) == 0) {
                        return true;
                    }
                }
                return false;
            };
        }
        for (String op : new String[] {"<=", ">=", "!=", "<>", "=", "<", ">"}) {
            if (accept(op)) {
                Node right = primary();
                return (f, v) -> {
                    Object a = left.eval(f, v);
                    Object b = right.eval(f, v);
                    if (a == null || b == null) {
                        boolean same = a == b;
                        return op.equals("=") ? same : (op.equals("!=") || op.equals("<>")) && !same;
                    }
                    int c = compareValues(a, b);
                    switch (op) {
                        case "=": return c == 0;
                        case "<": return c < 0;
                        case "<=": return c <= 0;
                        case ">": return c > 0;
                        case ">=": return c >= 0;
                        default: return c != 0;
                    }
                };
            }
        }
        return left;
    }

    private Node primary() {
        if (accept("case")) {
            expect("when");
            Node condition = or();
            expect("then");
            Node then = or();
            expect("else");
            Node otherwise = or();
            expect("end");
            return (f, v) -> Boolean.TRUE.equals(condition.eval(f, v)) ? then.eval(f, v) : otherwise.eval(f, v);
        }
        if (accept("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (accept("null")) {
            return (f, v) -> null;
        }
        Object[] token = tokens.get(at++);
        if ("id".equals(token[0])) {
            return (f, v) -> f.apply((String) token[1]);
        }
        return (f, v) -> token[1];
    }

    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
