/*
 * Shows a JOptionPane option dialog with the given buttons, or prints to stderr when the program
 * is not interactive or has no display.
 */
package com.bravirel.config;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

/**
 * Modal message box with a row of buttons.
 */
public class MessageBox
{
  /**
   * Shows the message and waits for a button.
   *
   * @param type 1 information, 2 warning (the JOptionPane message types)
   * @return the index of the button pressed, -1 when closed or when no
   *         dialog may be shown (then title and text go to stderr)
   */
  public static int show(String title, String text, int type, String[] buttons)
  {
    // In a headless environment JOptionPane would throw HeadlessException, so a headless run takes
    // the stderr path, just like a run that is not interactive.
    if (!LicenseManager.isInteractive() || GraphicsEnvironment.isHeadless())
    {
      System.err.println(title + ": " + text);
      return -1;
    }
    // The first button is the preselected one; with an empty array, no initial value is passed.
    return JOptionPane.showOptionDialog(null, text, title,
        JOptionPane.DEFAULT_OPTION, type, null, buttons,
        buttons.length > 0 ? buttons[0] : null);
  }
}
