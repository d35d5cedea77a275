/*
 * Runs the game loop on its own thread and serves as the full-screen surface linking the platform
 * to GameEngine. Each tick passes the time since the previous tick to update, then repaints
 * synchronously only when the shared needsRepaint flag is set, and paint hands drawing to render.
 * Key events reach the engine through GameConfig.mapKeyCode, and touches become key releases.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Static so any code can ask for a frame; tick clears it before repainting, so a request
	 * raised during that paint waits for the next tick.
	 */
	public static boolean needsRepaint = true;

	private GameEngine gameController;

	public GameCanvas(GameEngine gameController) {
		setFullScreenMode(true);

		this.gameController = gameController;

		new Thread(this).start();
	}

	public void run() {
		long lastTime = System.currentTimeMillis();

		long currentTime = 0L;

		long elapsedTime = 0L;

		// game loop: at most one tick every 100 ms
		while (true) {
			currentTime = System.currentTimeMillis();

			// Measured from the previous tick's start with the sleep included: a 30 ms tick sleeps
			// 70 ms, so the next update gets about 100; a 150 ms tick skips the sleep and the next
			// update gets about 150.
			elapsedTime = currentTime - lastTime;
			try {
				tick(elapsedTime);

				lastTime = currentTime;

				// The sleep fills the rest of the period after this tick's own work.
				elapsedTime = System.currentTimeMillis() - currentTime;
				if (elapsedTime < 100L)
					Thread.sleep(100L - elapsedTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showNotify() {
		synchronized (this) {
			notify();
		}
	}

	public void hideNotify() {
		try {
			synchronized (this) {
				// Holds the calling thread for up to one second while the canvas is hidden, unless
				// showNotify wakes it sooner.
				wait(1000L);
			}
		} catch (InterruptedException e) {
		}
	}

	private void tick(long elapsedTime) {
		try {
			if (this.gameController != null)
				this.gameController.update(elapsedTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (needsRepaint) {
			needsRepaint = false;

			repaint();

			serviceRepaints();
		}
	}

	public void keyPressed(int keyCode) {
		if (this.gameController != null)
			try {
				this.gameController.onKeyHeld(GameConfig.mapKeyCode(keyCode));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Actions fire on release through onKeyPressed, while keyPressed reports presses through
	 * onKeyHeld.
	 */
	public void keyReleased(int keyCode) {
		if (this.gameController != null)
			try {
				this.gameController.onKeyPressed(GameConfig.mapKeyCode(keyCode));

			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	// touch areas on the screen are mapped to number keys
	public void pointerReleased(int x, int y) {
		try {
			// Seven 60×60 zones: the four corners, the middle of each side and the centre; a touch
			// outside them is ignored.
			if (UiRenderer.isPointInRect(x, y, 0, 0, 60, 60)) {
				keyReleased(Canvas.KEY_NUM1);
			} else if (UiRenderer.isPointInRect(x, y, 180, 0, 60, 60)) {
				keyReleased(Canvas.KEY_NUM3);
			} else if (UiRenderer.isPointInRect(x, y, 0, 260, 60, 60)) {
				keyReleased(Canvas.KEY_NUM7);
			} else if (UiRenderer.isPointInRect(x, y, 180, 260, 60, 60)) {
				keyReleased(Canvas.KEY_NUM9);
			} else if (UiRenderer.isPointInRect(x, y, 0, 130, 60, 60)) {
				keyReleased(Canvas.KEY_STAR);
			} else if (UiRenderer.isPointInRect(x, y, 180, 130, 60, 60)) {
				keyReleased(Canvas.KEY_POUND);
			} else if (UiRenderer.isPointInRect(x, y, 90, 130, 60, 60)) {
				keyReleased(12);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		if (this.gameController != null)
			try {
				this.gameController.render(g);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}


}
