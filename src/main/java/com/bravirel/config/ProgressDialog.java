/*
 * A dialog with a status label and an indeterminate progress bar; its OK and Cancel row stays
 * hidden until waitForAnswer. start shows it and returns at once, so work can continue while
 * setMessage updates the label. waitForAnswer hides the dialog, stops the bar, reveals the buttons
 * and shows it again as modal. It then blocks until OK sets answer to true, or until Cancel or
 * closing the window leaves it false.
 */
package com.bravirel.config;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialog shown while a key is verified. It runs without blocking from start()
 * on; waitForAnswer() turns it into a modal question with OK and Cancel.
 */
public class ProgressDialog
{
  /**
   * Created non-modal so that start does not block; waitForAnswer switches it to modal.
   */
  private final JDialog dialog = new JDialog((Frame) null, false);
  private final JProgressBar bar = new JProgressBar();
  private final JLabel message = new JLabel(" ");
  private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private boolean answer = false;

  public ProgressDialog()
  {
    bar.setIndeterminate(true);
    JPanel content = new JPanel(new BorderLayout(6, 6));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(message, BorderLayout.NORTH);
    content.add(bar, BorderLayout.CENTER);
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> close(true));
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> close(false));
    buttons.add(ok);
    buttons.add(cancel);
    // Hidden during the progress phase, so the user cannot answer before waitForAnswer.
    buttons.setVisible(false);
    dialog.getContentPane().add(content, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  private void close(boolean ok)
  {
    answer = ok;
    dialog.setVisible(false);
  }

  public void setTitle(String title)
  {
    dialog.setTitle(title);
  }

  /**
   * Shows the dialog with a running progress bar and returns at once.
   */
  public void start()
  {
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  public void setMessage(String text)
  {
    message.setText(text);
  }

  /**
   * Stops the progress bar and waits for OK (true) or Cancel/close (false).
   */
  public boolean waitForAnswer()
  {
    // Hidden first because Swing may not apply a change of modality until the dialog is hidden and
    // shown again.
    dialog.setVisible(false);
    bar.setIndeterminate(false);
    buttons.setVisible(true);
    // Reset, so closing the window after an earlier OK still reads as false.
    answer = false;
    dialog.setModal(true);
    // Packed again so that the newly shown button row fits.
    dialog.pack();
    dialog.setVisible(true);
    return answer;
  }

  public void setVisible(boolean visible)
  {
    dialog.setVisible(visible);
  }

  public void dispose()
  {
    dialog.dispose();
  }
}
