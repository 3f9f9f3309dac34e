package org.welrano.common.gui.aa;

import javax.swing.JButton;

/**
 * A button built from its label.
 */
public class JAButton extends JButton {
	public JAButton(final String text) {
		super(text);
	}
}
