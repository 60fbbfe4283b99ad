/*
 * Splits one line of text into string items with a character-driven state machine. parse walks the
 * input one character at a time, sorts each character as separator, double quote, space or tab,
 * backslash, or other, and hands it to the current State. That State updates a per-call Workspace
 * and returns the next State. The five State singletons hold no fields, so the growing word and
 * the finished items live only in the Workspace. After the last character, transitionEnd flushes
 * the final item or throws when a quoted item was never closed.
 */
package com.torneno.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Parses lines of comma separated values.
 * 
 * Throws an IllegalArgumentException on malformed input
 * 
 * Spaces around comma separated items are trimmed. Thus empty strings will be read as
 * empty items. Ex: "one,     ,three" has three items and the second one is empty.
 * 
 */
public class CsvParser {

    private static final char DEFAULT_SEPARATOR = ',';

    /**
     * Prints the items parsed from sample lines; the last sample never closes its quote, so that
     * call throws IllegalArgumentException and ends the run.
     */
    public static void main(final String[] args) {
        System.out.println("*************************************");
        p(CsvParser.parse("abba,bill,abhishek,derek"));
        p(CsvParser.parse(""));
        p(CsvParser.parse("pesco"));
        p(CsvParser.parse("     pesco"));
        p(CsvParser.parse("pesco"));
        p(CsvParser.parse("\"     pesco     \""));
        p(CsvParser.parse("\"abba\",\"bill\",\"abhishek,derek\""));
        p(CsvParser.parse("\"abba\",\"bill\",\"abhishek,derek"));
    }

    private static void p(final String[] items) {
        System.out.println("printing " + items.length + " items");
        for (final String item : items) {
            System.out.println("\"" + item + "\"");
        }
        System.out.println("*************************************");
    }

    public static String[] parse(final String csv) {
        return parse(csv, DEFAULT_SEPARATOR);
    }

    /**
     * Returns null for null input. The character classes are tested in a fixed order, so a
     * separator that is also a quote, space or backslash is always handled as a separator.
     */
    public static String[] parse(final String csv, final char separator) {
        if (csv == null) {
            return null;
        }

        final Workspace ws = new Workspace(separator);
        // Starting in the separator state means leading spaces are skipped and a leading separator
        // produces an empty first item.
        State state = STATE_INITIAL;
        final int n = csv.length();
        for (int i = 0; i < n; i++) {
            ws.currentChar = csv.charAt(i);
            if (ws.isSeparator()) {
                state = state.transitionSeparator(ws);
            }
            else if (ws.isDelimiter()) {
                state = state.transitionDelimiter(ws);
            }
            else if (ws.isWhitespace()) {
                state = state.transitionWhitespace(ws);
            }
            else if (ws.isEscape()) {
                state = state.transitionEscape(ws);
            }
            else {
                state = state.transitionDefault(ws);
            }
        }
        // Without this call the last item would never be added, and an open quote would not be
        // reported.
        state.transitionEnd(ws);
        return ws.items.toArray(new String[] {});
    }

    private abstract static class State {
        abstract State transitionSeparator(Workspace ws);

        abstract State transitionDelimiter(Workspace ws);

        abstract State transitionWhitespace(Workspace ws);

        abstract State transitionEscape(Workspace ws);

        abstract void transitionEnd(Workspace ws);

        abstract State transitionDefault(Workspace ws);
    }

    /**
     * Between items: the word is always empty here, because every transition into this state
     * follows a newWord or starts a fresh Workspace.
     */
    private static final State STATE_SEPARATOR = new State() {

        @Override
        State transitionSeparator(final Workspace ws) {
            // Two separators in a row add an empty item: "a,,b" gives "a", "", "b".
            ws.writeWord();
            return this;
        }

        @Override
        State transitionDelimiter(final Workspace ws) {
            // Any spaces before the opening quote were already dropped, so " \"x\"" gives "x".
            return STATE_DELIMITED_ITEM;
        }

        @Override
        State transitionWhitespace(final Workspace ws) {
            return this;
        }

        @Override
        State transitionEscape(final Workspace ws) {
            return this.transitionDefault(ws);
        }

        @Override
        State transitionDefault(final Workspace ws) {
            ws.append();
            return STATE_ITEM;
        }

        @Override
        void transitionEnd(final Workspace ws) {
            // A line ending in a separator ends with an empty item; "" and blank lines give none.
            if (!ws.items.isEmpty()) {
                ws.writeWord();
            }
        }

        @Override
        public String toString() {
            return "STATE_SEPARATOR";
        }
    };

    /**
     * Inside an unquoted item: every character except the separator is kept.
     */
    private static final State STATE_ITEM = new State() {

        @Override
        State transitionSeparator(final Workspace ws) {
            // Trailing spaces and tabs are stripped here. newWord must follow, or the next item
            // would begin with this item's text.
            ws.writeEndTrimWord();
            ws.newWord();
            return STATE_SEPARATOR;
        }

        @Override
        State transitionDelimiter(final Workspace ws) {
            // A quote in the middle of an unquoted item is kept as a literal character: a"b gives
            // a"b.
            ws.append();
            return this;
        }

        @Override
        State transitionWhitespace(final Workspace ws) {
            this.transitionDefault(ws);
            return this;
        }

        @Override
        State transitionEscape(final Workspace ws) {
            this.transitionDefault(ws);
            return this;
        }

        @Override
        State transitionDefault(final Workspace ws) {
            ws.append();
            return this;
        }

        @Override
        void transitionEnd(final Workspace ws) {
            ws.writeEndTrimWord();
        }

        @Override
        public String toString() {
            return "STATE_ITEM";
        }
    };

    /**
     * Inside quotes: separators, spaces and tabs become part of the item.
     */
    private static final State STATE_DELIMITED_ITEM = new State() {

        @Override
        State transitionSeparator(final Workspace ws) {
            ws.append();
            return this;
        }

        @Override
        State transitionDelimiter(final Workspace ws) {
            // The item is written at the closing quote without trimming, so "\"  x  \"" keeps both
            // runs of spaces.
            ws.writeWord();
            ws.newWord();
            return STATE_DELIMITER_IN_DELIMITED_ITEM;
        }

        @Override
        State transitionWhitespace(final Workspace ws) {
            this.transitionDefault(ws);
            return this;
        }

        @Override
        State transitionEscape(final Workspace ws) {
            // The backslash is not appended yet; the next character decides what is written.
            return STATE_ESCAPE_IN_DELIMITED_ITEM;
        }

        @Override
        State transitionDefault(final Workspace ws) {
            ws.append();
            return this;
        }

        @Override
        void transitionEnd(final Workspace ws) {
            throw new IllegalArgumentException("Malformed input: unterminated delimited item");
        }

        @Override
        public String toString() {
            return "STATE_DELIMITED_ITEM";
        }
    };

    /**
     * After a closing quote: the item is already written, and this state waits for the next
     * separator.
     */
    private static final State STATE_DELIMITER_IN_DELIMITED_ITEM = new State() {

        @Override
        State transitionSeparator(final Workspace ws) {
            // Nothing is written here, because the quoted item was added when its quote closed.
            return STATE_SEPARATOR;
        }

        @Override
        State transitionDelimiter(final Workspace ws) {
            this.transitionDefault(ws);
            return this;
        }

        @Override
        State transitionWhitespace(final Workspace ws) {
            this.transitionDefault(ws);
            return this;
        }

        @Override
        State transitionEscape(final Workspace ws) {
            this.transitionDefault(ws);
            return this;
        }

        @Override
        State transitionDefault(final Workspace ws) {
            // Characters between a closing quote and the next separator are discarded:
            // "\"ab\"cd,e" gives "ab" and "e".
            return this;
        }

        // The quoted item was already added, so input ending here needs no further work.
        @Override
        void transitionEnd(final Workspace ws) {
        }

        @Override
        public String toString() {
            return "STATE_DELIMITER_IN_DELIMITED_ITEM";
        }
    };

    /**
     * Only a quote is treated as escaped; any other character after the backslash is kept together
     * with the backslash.
     */
    private static final State STATE_ESCAPE_IN_DELIMITED_ITEM = new State() {

        @Override
        State transitionSeparator(final Workspace ws) {
            return this.transitionDefault(ws);
        }

        @Override
        State transitionDelimiter(final Workspace ws) {
            // A backslash followed by a quote produces a single literal quote and keeps the item
            // open.
            ws.append('"');
            return STATE_DELIMITED_ITEM;
        }

        @Override
        State transitionWhitespace(final Workspace ws) {
            return this.transitionDefault(ws);
        }

        @Override
        State transitionEscape(final Workspace ws) {
            return this.transitionDefault(ws);
        }

        @Override
        State transitionDefault(final Workspace ws) {
            // Here the backslash is written back before the current character, so \n stays two
            // characters and \\ stays two backslashes.
            ws.append('\\');
            ws.append();
            return STATE_DELIMITED_ITEM;
        }

        @Override
        void transitionEnd(final Workspace ws) {
            // Input ending right after the backslash leaves the quote open, like an open quote ending
            // elsewhere.
            throw new IllegalArgumentException("Malformed input: unterminated delimited item");
        }

        @Override
        public String toString() {
            return "STATE_ESCAPE_IN_DELIMITED_ITEM";
        }
    };

    private static final State STATE_INITIAL = STATE_SEPARATOR;

    /**
     * Holds the mutable data of one parse call. A new instance is made on every call and is shared
     * by all the State transitions of that call.
     */
    private static class Workspace {
        char separator = DEFAULT_SEPARATOR;
        /**
         * This initial value is only a placeholder; parse overwrites currentChar before each
         * transition.
         */
        char currentChar = this.separator;
        StringBuffer word = new StringBuffer();
        List<String> items = new ArrayList<String>();

        Workspace(final char separator) {
            this.separator = separator;
            this.currentChar = separator;
        }

        private void append() {
            this.append(this.currentChar);
        }

        private void append(final char ch) {
            this.word.append(ch);
        }

        private void writeWord() {
            this.items.add(this.word.toString());
        }

        private void writeEndTrimWord() {
            // Only trailing spaces and tabs are removed; leading ones never reach the word,
            // because the separator state skips them.
            this.items.add(StringUtils.stripEnd(this.word.toString(), " \t"));
        }

        private void newWord() {
            // The buffer is replaced, not cleared.
            this.word = new StringBuffer();
        }

        protected boolean isSeparator() {
            return this.currentChar == this.separator;
        }

        protected boolean isDelimiter() {
            return this.currentChar == '"';
        }

        protected boolean isWhitespace() {
            // Only space and tab count as whitespace here; characters such as a newline fall
            // through to the default transition.
            return this.currentChar == ' ' || this.currentChar == '\t';
        }

        protected boolean isEscape() {
            return this.currentChar == '\\';
        }
    }

}
