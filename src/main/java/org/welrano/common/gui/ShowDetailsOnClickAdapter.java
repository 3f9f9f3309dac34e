/*
 * Shows a warning dialog with a message and two buttons: one named by the caller's action label,
 * and Dismiss. The message defaults to the component's tooltip text, read once at construction. A
 * plain left click, or a direct call to run, opens the dialog. Choosing the action button runs the
 * supplied Runnable after the dialog closes; Dismiss or closing the window runs nothing.
 */
package org.welrano.common.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.welrano.common.gui.aa.JAButton;

public class ShowDetailsOnClickAdapter extends MouseAdapter implements Runnable {
	private final JComponent component;
	private final String actionLabel;
	private final Runnable actionListener;
	private final String message;

	public ShowDetailsOnClickAdapter(final JComponent component, final String actionLabel, final Runnable actionListener) {
		this(component, actionLabel, actionListener, component.getToolTipText());
	}

	public ShowDetailsOnClickAdapter(final JComponent component, final String actionLabel, final Runnable actionListener, final String message) {
		this.component = component;
		this.actionLabel = actionLabel;
		this.actionListener = actionListener;
		this.message = message;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		final boolean isLeft = e.getButton() == MouseEvent.BUTTON1;
		// getModifiersEx must be zero, so a click with Shift, Ctrl, Alt or another button held is
		// ignored.
		if (isLeft && e.getModifiersEx() == 0) {
			run();
		}
	}

	@Override
	public void run() {
		final JButton action = new JAButton(actionLabel);
		// The mnemonic is the first character of the lowercased label, so the label must not be
		// empty.
		action.setMnemonic(actionLabel.toLowerCase().charAt(0));
		final JButton dismiss = new JAButton("Dismiss");
		dismiss.setMnemonic('d');
		final Object[] options = { action, dismiss };
		final JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, dismiss);
		pane.setMessage(message);
		final JDialog dialog = pane.createDialog(component, "Warning");

		// Starts as CANCEL_OPTION, so closing the window by its frame leaves a value that is
		// neither OK nor NO, and the action is skipped.
		final AtomicInteger result = new AtomicInteger(JOptionPane.CANCEL_OPTION);
		action.addActionListener(e -> {
			result.set(JOptionPane.OK_OPTION);
			dialog.dispose();
		});
		dismiss.addActionListener(e -> {
			result.set(JOptionPane.NO_OPTION);
			dialog.dispose();
		});

		// createDialog returns a modal dialog, so this blocks until a listener disposes it or the
		// window is closed; result is read only after that.
		dialog.setVisible(true);

		final int option = result.get();
		if (option == JOptionPane.OK_OPTION) {
			actionListener.run();
		}
	}
}
