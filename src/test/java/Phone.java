import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator without a window, as org.microemu.app.Headless does, with file
 * record stores and the memory card under a temporary user.home, and acts on it only through the
 * emulator's display, as the device does.
 */
final class Phone {
	static final File HOME;
	static final File CARD;
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static {
		try {
			// user.home is set before any emulator class runs, so record stores and the card both
			// land in this directory.
			HOME = Files.createTempDirectory("phone").toFile();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("user.home", HOME.getPath());
		System.setProperty("java.awt.headless", "true");
		CARD = new File(HOME, ".microemulator/filesystem");
	}

	private static Displayable canvas;

	private Phone() {
	}

	/** A new phone: no record stores, and empty roots c/ and e/ on the card. */
	static void wipe() {
		delete(new File(HOME, ".microemulator"));
		new File(CARD, "c").mkdirs();
		new File(CARD, "e").mkdirs();
	}

	/** Starts the MIDlet and waits until its canvas has had its first paint, then paints it. */
	static void start(String... args) {
		List<String> params = new ArrayList<String>(Arrays.asList("--quiet", "--rms", "file", "--impl",
				"org.microemu.cldc.file.FileSystem"));
		params.addAll(Arrays.asList(args));
		params.add("RoyalFileExplorer");
		Headless.main(params.toArray(new String[0]));
		waitFor("the MIDlet", () -> running() && current() != null);
		// Every later key code and field read goes through this canvas.
		canvas = (Displayable) read(MIDletBridge.getCurrentMIDlet(), "mainScreen");
		settle();
		screen();
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static boolean running() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet != null && midlet.getClass().getName().equals("RoyalFileExplorer");
	}

	/** Releases each key in turn and lets the display handle them and what they show. */
	static void key(int... codes) {
		for (int code : codes)
			display().keyReleased(code);
		settle();
	}

	/** Waits until what is queued on the display's event thread, and what that queues, has run. */
	private static void settle() {
		for (int i = 0; i < 3; i++)
			onEventThread(() -> {
			});
	}

	private static void onEventThread(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		DisplayAccess access = display();
		if (access == null)
			return; // between two MIDlets: there is no event thread to wait on
		Display display = access.getDisplay();
		display.callSerially(() -> {
			r.run();
			done.countDown();
		});
		// A MIDlet that ends takes its display's event thread with it.
		waitFor("display events handled", () -> done.getCount() == 0 || display() == null
				|| display().getDisplay() != display);
	}

	/**
	 * The code comes from the canvas, so start must have run first.
	 */
	static int game(int action) {
		return ((Canvas) canvas).getKeyCode(action);
	}

	/** Fires the current screen's command with this label. */
	static void command(String label) {
		// The screen is taken before the command fires, so the command goes to the screen that
		// showed it.
		Displayable d = current();
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) {
				// The device fires a command on the soft key's press; its release reaches the next screen.
				display().commandAction(c, d);
				key(LEFT_SOFT);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	/** Paints the canvas, when it is showing, into an image and returns the text it drew. */
	static String screen() {
		// Text comes back in drawing order; a canvas that is not showing gives an empty string.
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		TextRecorder g = new TextRecorder(image.getGraphics());
		onEventThread(() -> {
			if (current() == canvas)
				display().paint(g);
		});
		return String.join("\n", g.text);
	}

	/**
	 * Reads a declared field of the canvas class by name, so renaming entries, cursor, busy,
	 * flags, screenState or currentPath breaks the tests.
	 */
	static Object field(String name) {
		return read(canvas, name);
	}

	private static Object read(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The list's rows as the canvas holds them. */
	static List<?> rows() {
		// A copy, so later changes made by the canvas's threads do not reach the caller.
		return new ArrayList<Object>((Vector<?>) field("entries"));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the list shows this folder of the card as it is on disk, ".." first. */
	static void waitListed(String path) {
		waitFor(path + " listed", () -> {
			List<?> rows = rows();
			// At "/" the rows are the card's top folders, with no "..".
			if (!path.equals(field("currentPath")))
				return false;
			List<String> names = new ArrayList<String>();
			if (!path.equals("/")) {
				if (rows.isEmpty() || !rows.get(0).equals(".."))
					return false;
				names.add("..");
			}
			for (File f : new File(CARD, path).listFiles())
				names.add(f.getName() + (f.isDirectory() ? "/" : ""));
			// The size check together with containsAll makes the rows the same set as the disk.
			return rows.size() == names.size() && rows.containsAll(names);
		});
	}

	/** Moves the cursor down to this row. */
	static void select(String row) {
		int i = rows().indexOf(row);
		assertTrue(row + " listed", i >= 0);
		// Only DOWN is pressed, so a row above the cursor is reached only by wrapping, and the
		// loop has no time limit.
		while (((Integer) field("cursor")).intValue() != i)
			key(game(Canvas.DOWN));
	}

	/** FIRE on this row, then waits until the folder it opens is listed. */
	static void open(String row, String path) {
		select(row);
		key(game(Canvas.FIRE));
		waitListed(path);
	}

	private static void delete(File f) {
		// listFiles gives null for a file or a missing path, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		f.delete();
	}

	/** Draws into the image it wraps and keeps each string that is drawn. */
	private static final class TextRecorder extends Graphics {
		private final Graphics g;
		final List<String> text = new ArrayList<String>();

		TextRecorder(Graphics g) {
			this.g = g;
		}

		public void drawString(String str, int x, int y, int anchor) {
			text.add(str);
			g.drawString(str, x, y, anchor);
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			g.drawImage(img, x, y, anchor);
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
			g.drawLine(x1, y1, x2, y2);
		}

		public void drawRect(int x, int y, int width, int height) {
			g.drawRect(x, y, width, height);
		}

		public void fillRect(int x, int y, int width, int height) {
			g.fillRect(x, y, width, height);
		}

		public void setColor(int rgb) {
			g.setColor(rgb);
		}

		public void setFont(Font font) {
			g.setFont(font);
		}

		public void translate(int x, int y) {
			// super keeps this object's own translation in step with the wrapped one.
			super.translate(x, y);
			g.translate(x, y);
		}
	}
}
