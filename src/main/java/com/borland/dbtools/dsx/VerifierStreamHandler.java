package com.borland.dbtools.dsx;

import java.awt.Component;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A print stream whose text goes to a text area (appended on the event thread), for reports of
 * the store such as a dump of its locks. After maxChars characters the rest is dropped and a line
 * "..." marks the cut. The owner is the window that shows the text area.
 */
public class VerifierStreamHandler extends PrintStream {

  public VerifierStreamHandler(JTextArea textArea, Component owner, int maxChars) {
    // Auto-flush is on, so each println reaches the text area without a flush call.
    super(new TextAreaStream(textArea, maxChars), true);
  }

  private static class TextAreaStream extends OutputStream {
    private final JTextArea textArea;
    /**
     * REPLACE turns bytes that do not decode into replacement characters instead of making write
     * throw.
     */
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
      .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    /** Bytes of a character that is not complete yet. */
    private ByteBuffer pending = ByteBuffer.allocate(0);
    /** Characters that may still be shown; -1 after the cut. */
    private int room;

    TextAreaStream(JTextArea textArea, int maxChars) {
      this.textArea = textArea;
      room = maxChars;
    }

    /**
     * A single byte takes the same path as an array, so a multibyte character written byte by byte
     * still joins up.
     */
    public void write(int b) {
      write(new byte[] {(byte) b}, 0, 1);
    }

    /**
     * Synchronized so that pending and room stay consistent when several threads print.
     */
    public synchronized void write(byte[] bytes, int offset, int length) {
      if (room < 0)
        return;
      // The leftover bytes of the last call go first, so a character split across two calls
      // decodes whole.
      ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
      in.put(pending).put(bytes, offset, length).flip();
      CharBuffer out = CharBuffer.allocate(in.remaining());
      // With endOfInput false, an incomplete trailing character stays in the input instead of
      // being replaced.
      decoder.decode(in, out, false);
      // The position of the input now lies past the decoded bytes, so only the undecoded tail
      // remains for the next call.
      pending = in;
      out.flip();
      String text = out.toString();
      // With room 3 and text "abcdef", "abc" and a line "..." are shown, and every later write is
      // dropped.
      if (text.length() > room) {
        text = text.substring(0, room) + "\n...\n";
        room = -1;
      }
      else
        room -= text.length();
      append(text);
    }

    private void append(final String text) {
      // The text area is changed only on the event thread.
      if (SwingUtilities.isEventDispatchThread())
        textArea.append(text);
      else {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            textArea.append(text);
          }
        });
      }
    }
  }
}
