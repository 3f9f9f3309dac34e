/*
 * Checks that the adapter's dialog runs the given action only when its action button is pressed. A
 * Swing timer finds showing windows and clicks a button by its text while the modal dialog holds
 * the call inside adapter.run.
 */
package org.welrano.common.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ShowDetailsOnClickAdapterTest {

	/**
	 * Shows the modal dialog and presses the button with the given text from a timer.
	 * 
	 * @return whether the action ran
	 */
	private static boolean press(String buttonText) throws Exception {
		AtomicBoolean ran = new AtomicBoolean();
		ShowDetailsOnClickAdapter adapter = new ShowDetailsOnClickAdapter(new JLabel(), "Open", () -> ran.set(true),
				"Details");
		// Fires every 100 ms on the event thread, which keeps dispatching events while the modal
		// dialog is open, so the timer can press the button that closes it.
		Timer timer = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) {
					click(window, buttonText);
				}
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			timer.start();
			// Returns only once the dialog closes; the timer is stopped after that.
			adapter.run();
			timer.stop();
		});
		return ran.get();
	}

	private static void click(Container container, String text) {
		for (Component child : container.getComponents()) {
			// Searches the component tree depth first and clicks every button whose text matches.
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
			} else if (child instanceof Container) {
				click((Container) child, text);
			}
		}
	}

	@Test
	@Timeout(20)
	void onlyTheActionButtonRunsTheAction() throws Exception {
		// The 20-second timeout fails the test if no button with the given text ever closes the
		// dialog; pressing Dismiss must close it without running the action.
		assertTrue(press("Open"));
		assertFalse(press("Dismiss"));
	}
}
