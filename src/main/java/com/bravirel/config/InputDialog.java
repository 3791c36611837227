/*
 * Builds a modal Swing dialog with text fields for the key and the name and OK and Cancel buttons;
 * the caller fills the fields in, shows it and reads the answer back. show blocks because the
 * dialog is modal, and OK or Cancel hide it through close, which records whether it was cancelled.
 * Callers read isCancelled, getText and getName after show returns and call dispose when done. The
 * fields keep their text, so the same dialog can be shown again.
 */
package com.bravirel.config;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog asking for a licence key and the licensee's name.
 */
public class InputDialog
{
  /**
   * No owner and modal, so setVisible(true) in show does not return until the dialog is hidden.
   */
  private final JDialog dialog = new JDialog((Frame) null, true);
  private final JTextField keyField = new JTextField(40);
  private final JTextField nameField = new JTextField(40);
  /**
   * Starts true, so closing the window without pressing a button counts as cancel.
   */
  private boolean cancelled = true;

  public InputDialog()
  {
    // Labels and fields sit in matching one-column grids, so each label lines up with its field.
    JPanel labels = new JPanel(new GridLayout(0, 1, 6, 6));
    labels.add(new JLabel("Key:"));
    labels.add(new JLabel("Name:"));
    JPanel fields = new JPanel(new GridLayout(0, 1, 6, 6));
    fields.add(keyField);
    fields.add(nameField);
    JPanel form = new JPanel(new BorderLayout(6, 0));
    form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    form.add(labels, BorderLayout.WEST);
    form.add(fields, BorderLayout.CENTER);
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> close(false));
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> close(true));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    dialog.getContentPane().add(form, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    // Pressing Enter in either field presses OK.
    dialog.getRootPane().setDefaultButton(ok);
  }

  private void close(boolean cancel)
  {
    // Recorded before hiding, because hiding is what releases the blocked show call.
    cancelled = cancel;
    dialog.setVisible(false);
  }

  public void setTitle(String title)
  {
    dialog.setTitle(title);
  }

  public void setText(String key)
  {
    keyField.setText(key);
  }

  public void setName(String name)
  {
    nameField.setText(name);
  }

  /**
   * Shows the dialog and waits until OK, Cancel or close.
   */
  public void show()
  {
    // Reset on each show, so an earlier OK does not carry over when the user closes the window
    // this time.
    cancelled = true;
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  public boolean isCancelled()
  {
    return cancelled;
  }

  public String getText()
  {
    return keyField.getText();
  }

  public String getName()
  {
    return nameField.getText();
  }

  public void dispose()
  {
    dialog.dispose();
  }
}
