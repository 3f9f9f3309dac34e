package org.welrano.common.gui;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Look and feel helpers.
 */
public class AwtTools {
	/**
	 * Whether the current look and feel is the Windows one.
	 */
	public static boolean isWindowsLaf() {
		final LookAndFeel laf = UIManager.getLookAndFeel();
		return laf != null && "Windows".equals(laf.getID());
	}
}
