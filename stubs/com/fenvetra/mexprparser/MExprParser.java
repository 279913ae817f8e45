/*
 * Stand-in for the maker's expression parser, which no registry serves. Written from how the
 * paclet code calls it: it reads the text that PacletInfo.m files hold, f[...] expressions,
 * lists {...}, rules a -> b, associations <| ... |>, strings, symbols with context marks,
 * integers, reals and nested (* comments *), and hands each top-level normal expression to the
 * filter.
 */
package com.fenvetra.mexprparser;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.visitors.MExprFilter;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

public class MExprParser {

    private MExprFilter filter;
    private PushbackReader in;
    /** The current character, -1 at the end of the text. */
    private int c;
    /** Position of the current character: 1-based count, line and column. */
    private int position, line, column;
    private boolean parseError;
    private int errorPosition, errorLine, errorColumn;

    public void setMExprFilter(MExprFilter filter) {
        this.filter = filter;
    }

    /**
     * Parses every top-level expression of the text. Each normal one goes to the filter. A
     * syntax error stops the parse and is reported by isParseError() and its position.
     */
    public void generate(Reader reader) throws IOException {
        in = new PushbackReader(reader, 1);
        position = 0;
        line = 1;
        column = 0;
        c = 0;
        parseError = false;
        next();
        try {
            skipSpace();
            while (c != -1) {
                MExpr expr = parseExpr();
                if (expr instanceof MNormal && filter != null) {
                    filter.startNode(expr.head());
                    filter.endNode((MNormal) expr);
                }
                skipSpace();
                if (c == ';') {
                    next();
                    skipSpace();
                }
            }
        } catch (SyntaxError e) {
            parseError = true;
            errorPosition = (c == -1) ? position + 1 : position;
            errorLine = line;
            errorColumn = (c == -1) ? column + 1 : column;
        }
    }

    public boolean isParseError() {
        return parseError;
    }

    public int getCharPosition() {
        return errorPosition;
    }

    public int getLine() {
        return errorLine;
    }

    public int getColumn() {
        return errorColumn;
    }

    // expr := postfix [ "->" expr ]
    private MExpr parseExpr() throws IOException, SyntaxError {
        MExpr lhs = parsePostfix();
        skipSpace();
        if (c == '-') {
            next();
            expect('>');
            skipSpace();
            return new MNormal(MExpr.RULEexpr, new MExpr[]{lhs, parseExpr()});
        }
        return lhs;
    }

    // postfix := atom { "[" args "]" }
    private MExpr parsePostfix() throws IOException, SyntaxError {
        MExpr expr = parseAtom();
        skipSpace();
        while (c == '[') {
            next();
            expr = new MNormal(expr, parseArgs(']'));
            skipSpace();
        }
        return expr;
    }

    private MExpr parseAtom() throws IOException, SyntaxError {
        if (c == '"') {
            return parseString();
        } else if (c == '-' || Character.isDigit(c)) {
            return parseNumber();
        } else if (c == '$' || c == '`' || (c != -1 && Character.isLetter(c))) {
            StringBuffer name = new StringBuffer();
            while (c == '$' || c == '`' || (c != -1 && Character.isLetterOrDigit(c))) {
                name.append((char) c);
                next();
            }
            return new MSymbol(name.toString());
        } else if (c == '{') {
            next();
            return new MNormal(MExpr.LISTexpr, parseArgs('}'));
        } else if (c == '<') {
            next();
            expect('|');
            return new MNormal(MExpr.ASSOCIATIONexpr, parseArgs('|'));
        } else if (c == '(') {
            next();
            skipSpace();
            MExpr expr = parseExpr();
            skipSpace();
            expect(')');
            return expr;
        }
        throw new SyntaxError();
    }

    /**
     * Reads comma-separated expressions up to the closing character; '|' closes with "|>".
     */
    private MExpr[] parseArgs(char close) throws IOException, SyntaxError {
        ArrayList args = new ArrayList();
        skipSpace();
        if (c != close) {
            while (true) {
                args.add(parseExpr());
                skipSpace();
                if (c != ',') break;
                next();
                skipSpace();
            }
        }
        expect(close);
        if (close == '|') expect('>');
        return (MExpr[]) args.toArray(new MExpr[args.size()]);
    }

    private MExpr parseString() throws IOException, SyntaxError {
        StringBuffer value = new StringBuffer();
        next();
        while (c != '"') {
            if (c == -1) throw new SyntaxError();
            if (c == '\\') {
                next();
                if (c == -1) throw new SyntaxError();
                switch (c) {
                    case 'n': value.append('\n'); break;
                    case 't': value.append('\t'); break;
                    case 'r': value.append('\r'); break;
                    case '"': case '\\': value.append((char) c); break;
                    default: value.append('\\').append((char) c);
                }
            } else {
                value.append((char) c);
            }
            next();
        }
        next();
        return new MString(value.toString());
    }

    private MExpr parseNumber() throws IOException, SyntaxError {
        StringBuffer digits = new StringBuffer();
        if (c == '-') {
            digits.append('-');
            next();
            if (!Character.isDigit(c)) throw new SyntaxError();
        }
        boolean isReal = false;
        while (Character.isDigit(c) || (c == '.' && !isReal)) {
            isReal |= (c == '.');
            digits.append((char) c);
            next();
        }
        return isReal ? (MExpr) new MReal(digits.toString()) : new MInteger(digits.toString());
    }

    /** Skips white space and nested (* comments *). */
    private void skipSpace() throws IOException, SyntaxError {
        while (true) {
            if (c != -1 && Character.isWhitespace(c)) {
                next();
            } else if (c == '(' && peek() == '*') {
                next();
                next();
                int depth = 1;
                while (depth > 0) {
                    if (c == -1) throw new SyntaxError();
                    if (c == '(' && peek() == '*') {
                        depth++;
                        next();
                    } else if (c == '*' && peek() == ')') {
                        depth--;
                        next();
                    }
                    next();
                }
            } else {
                return;
            }
        }
    }

    private void expect(char expected) throws IOException, SyntaxError {
        if (c != expected) throw new SyntaxError();
        next();
    }

    private void next() throws IOException {
        if (c == '\n') {
            line++;
            column = 0;
        }
        c = in.read();
        if (c != -1) {
            position++;
            column++;
        }
    }

    private int peek() throws IOException {
        int p = in.read();
        if (p != -1) in.unread(p);
        return p;
    }

    /** Thrown where the text stops being a valid expression. */
    private static class SyntaxError extends Exception {
    }
}
