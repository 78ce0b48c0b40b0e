/*
 * Collects everything written or appended into one in-memory StringBuilder and hands it back
 * through toString. Every write and append goes straight to that builder, and close and flush do
 * nothing, so the writer can still be used and read after it is closed. Unlike StringWriter, no
 * call takes a lock.
 */
package app.text;

import java.io.Serializable;
import java.io.Writer;

/**
 * {@link Writer} implementation that outputs to a
 * {@link StringBuilder}.
 *
 * NOTE: This implementation, as an alternative to
 * {@link java.io.StringWriter}, does not perform any synchronisation;
 * it is not thread-safe.
 */
public class StringBuilderWriter extends Writer implements Serializable {
    /**
     * The single buffer behind every write and append. toString reads it without clearing it, so
     * repeated calls return the text gathered so far.
     */
    private final StringBuilder builder;

    public StringBuilderWriter() {
        builder = new StringBuilder();
    }

    public StringBuilderWriter(final int capacity) {
        builder = new StringBuilder(capacity);
    }

    @Override
    public Writer append(final char value) {
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value) {
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        builder.append(value, start, end);
        return this;
    }

    @Override
    public void close() {}

    @Override
    public void flush() {}

    @Override
    public String toString() {
        return builder.toString();
    }

    @Override
    public void write(final String value) {
        // A null string writes nothing here, while append(CharSequence) passes null on to
        // StringBuilder, which appends the text "null".
        if (value != null) {
            builder.append(value);
        }
    }

    @Override
    public void write(final char[] value, final int offset, final int length) {
        // A null array writes nothing. StringBuilder.append checks offset and length and throws
        // IndexOutOfBoundsException when they fall outside the array.
        if (value != null) {
            builder.append(value, offset, length);
        }
    }
}
