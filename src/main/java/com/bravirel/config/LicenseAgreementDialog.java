/*
 * A modal Swing dialog that shows agreement text in a scrolled, read-only, word-wrapped area, with
 * Accept and Decline buttons. The caller sets the title and text, then calls isDeclined, which
 * shows the dialog, blocks until a button or closing the window hides it, and returns the answer.
 * dispose releases the dialog afterwards.
 */
package com.bravirel.config;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog showing the licence agreement with Accept and Decline buttons.
 */
public class LicenseAgreementDialog
{
  private final JDialog dialog = new JDialog((Frame) null, true);
  private final JTextArea textArea = new JTextArea(20, 60);
  /**
   * True unless the last button pressed was Accept.
   */
  private boolean declined = true;

  public LicenseAgreementDialog()
  {
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    JButton accept = new JButton("Accept");
    accept.addActionListener(e -> close(false));
    JButton decline = new JButton("Decline");
    decline.addActionListener(e -> close(true));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(accept);
    buttons.add(decline);
    dialog.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  private void close(boolean decline)
  {
    declined = decline;
    dialog.setVisible(false);
  }

  public void setTitle(String title)
  {
    dialog.setTitle(title);
  }

  public void setText(String text)
  {
    textArea.setText(text);
    // Moves the caret to the start, so the reader begins at the top of long text.
    textArea.setCaretPosition(0);
  }

  /**
   * Shows the agreement and waits for the answer.
   *
   * @return true unless the agreement was accepted
   */
  public boolean isDeclined()
  {
    // Reset before showing, so closing the window counts as declining even after an earlier
    // accept.
    declined = true;
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
    // Read after setVisible(true) returns, which for a modal dialog happens after close has run.
    return declined;
  }

  public void dispose()
  {
    dialog.dispose();
  }
}
