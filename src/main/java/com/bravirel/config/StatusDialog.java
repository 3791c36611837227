/*
 * A modal Swing dialog that stacks, from top to bottom: free text lines, a registered-name label,
 * messages, an expiry label and a three-column item table, with OK and Cancel below. Callers fill
 * it through the add and set methods before show, which blocks until a button or closing the
 * window hides it; isConfirmed then tells whether OK was pressed. addLine and addMessage only
 * append, so their content grows if one dialog is filled and shown twice. setItems, by contrast,
 * replaces the table.
 */
package com.bravirel.config;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog showing the licence status and the state of each item.
 * OK confirms it; Cancel or closing it does not.
 */
public class StatusDialog
{
  private final JDialog dialog = new JDialog((Frame) null, true);
  private final JPanel lines = new JPanel(new GridLayout(0, 1));
  private final JLabel nameLabel = new JLabel();
  private final JPanel messages = new JPanel(new GridLayout(0, 1));
  private final JLabel expiryLabel = new JLabel();
  /**
   * Three columns 12 pixels apart, so each setItems row puts name, mode and expiry on one line.
   */
  private final JPanel items = new JPanel(new GridLayout(0, 3, 12, 0));
  /**
   * False until OK is pressed; closing the window leaves it false.
   */
  private boolean confirmed = false;

  public StatusDialog()
  {
    Box content = Box.createVerticalBox();
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(lines);
    content.add(nameLabel);
    content.add(messages);
    content.add(expiryLabel);
    content.add(Box.createVerticalStrut(10));
    content.add(items);
    // Left-aligns every child: a vertical Box lines its children up by alignmentX, and panels and
    // labels default to different values, which would stagger them.
    for (int i = 0; i < content.getComponentCount(); i++)
    {
      ((javax.swing.JComponent) content.getComponent(i)).setAlignmentX(0f);
    }
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> close(true));
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> close(false));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    dialog.getContentPane().add(content, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    // Pressing Enter confirms.
    dialog.getRootPane().setDefaultButton(ok);
  }

  private void close(boolean ok)
  {
    confirmed = ok;
    dialog.setVisible(false);
  }

  public void setTitle(String title)
  {
    dialog.setTitle(title);
  }

  public void addLine(String text)
  {
    lines.add(new JLabel(text));
  }

  public void setRegisteredName(String name)
  {
    nameLabel.setText(name);
  }

  public void addMessage(String text)
  {
    messages.add(new JLabel(text));
  }

  public void setExpiry(String expiry)
  {
    expiryLabel.setText(expiry);
  }

  /**
   * Sets the rows of the item table: name, mode label and expiry date.
   */
  public void setItems(String[] names, String[] modes, String[] presets)
  {
    // Cleared first, so calling setItems again replaces the rows instead of adding to them.
    items.removeAll();
    // names decides how many rows there are, so modes and presets must be at least as long, or the
    // loop throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < names.length; i++)
    {
      items.add(new JLabel(names[i]));
      items.add(new JLabel(modes[i]));
      items.add(new JLabel(presets[i]));
    }
  }

  /**
   * Shows the dialog and waits until it is closed.
   */
  public void show()
  {
    // Reset each time, so an earlier OK is not reported after the user closes the window.
    confirmed = false;
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  public boolean isConfirmed()
  {
    return confirmed;
  }

  public void dispose()
  {
    dialog.dispose();
  }
}
