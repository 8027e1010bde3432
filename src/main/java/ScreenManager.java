import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as the one canvas that is really shown and forwards painting, key presses, show and hide
 * notices and commands to whichever GameScreen is current. setScreen switches the target, copying
 * its two commands onto this canvas. It tells the old screen it is hidden before telling the new
 * one it is shown, and repaints if visible.
 */
final class ScreenManager extends GameScreen implements CommandListener {
	GameScreen current;

	ScreenManager() {
		super.setCommandListener(this);
	}

	final void setScreen(GameScreen screen) {
		// A null screen or the manager itself is ignored; forwarding to itself would recurse
		// endlessly.
		if (screen != null && screen != this) {
			if (screen.commandsHidden) {
				super.removeCommands();
				super.leftCommand = screen.leftCommand;
				super.rightCommand = screen.rightCommand;
			} else {
				super.restoreCommands();
				super.setCommands(screen.leftCommand, screen.rightCommand);
			}

			if (current != null) {
				current.forwardHidden();
			}

			current = screen;
			current.forwardShown();
			if (super.isShown()) {
				((Canvas) this).repaint();
			}
		}
	}

	protected final void paint(Graphics graphics) {
		if (current != null) {
			current.paint(graphics);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (current != null) {
			current.forwardKeyPressed(keyCode);
		}
	}

	protected final void showNotify() {
		if (current != null) {
			current.forwardShown();
		}
	}

	protected final void keyReleased(int keyCode) {
		if (current != null) {
			current.forwardKeyReleased(keyCode);
		}
	}

	protected final void hideNotify() {
		if (current != null) {
			current.forwardHidden();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (current != null && current.commandListener != null) {
			// Passes the current screen as the source so its listener sees its own screen rather
			// than the manager.
			current.commandListener.commandAction(command, current);
		}
	}
}
