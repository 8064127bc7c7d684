/*
 * Drives the RoyalFileExplorer MIDlet end to end through Phone. Each test starts from a wiped card
 * and record stores, starts the MIDlet, and presses keys or fires commands on the emulated
 * display. It then checks the canvas's rows, its private fields read by reflection, the painted
 * text, and the files under Phone.CARD. The MIDlet finishes some work off the paint and key
 * thread, so results are polled with Phone.waitFor or Phone.waitListed rather than asserted right
 * after a key. Phone.start must come before any key, since game key codes are read from the
 * started canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** One test for each job of the MIDlet, driven through MicroEmulator's display as a user does. */
public class JobsTest {
	/**
	 * These are game actions, not key codes; keys() maps each through Phone.game, which asks the
	 * started canvas.
	 */
	private static final int UP = Canvas.UP, DOWN = Canvas.DOWN, RIGHT = Canvas.RIGHT,
			FIRE = Canvas.FIRE;

	@Before
	public void newPhone() {
		// Deletes all record stores and card contents and recreates empty c and e, so a password
		// or file from one test never reaches the next.
		Phone.wipe();
	}

	private static File card(String path) {
		// Paths are relative to the card, so "c/a.txt" is the file the MIDlet lists as a.txt under
		// root c/.
		return new File(Phone.CARD, path);
	}

	private static File write(String path, byte[] bytes) throws IOException {
		File f = card(path);
		// Makes missing parent folders, so "c/docs/inner.txt" also creates docs.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		// Returned so a caller can set its last-modified time.
		return f;
	}

	private static void keys(int... gameActions) {
		for (int action : gameActions)
			Phone.key(Phone.game(action));
	}

	private static <T> T shown(Class<T> type, String title) {
		// Both the type and the title must match; the message names what was showing instead.
		assertTrue("showing " + Phone.current(), type.isInstance(Phone.current()));
		assertEquals(title, Phone.current().getTitle());
		return type.cast(Phone.current());
	}

	/** Types into the TextBox that is showing, picks "Выбрать" and waits for the row it makes. */
	private static void enter(String title, String text, String row) {
		shown(TextBox.class, title).setString(text);
		Phone.command("Выбрать");
		// The row appears only after the MIDlet has done its work, and folders are listed with a
		// trailing "/", so "dir" waits for "dir/".
		Phone.waitFor(row, () -> Phone.rows().contains(row));
	}

	private static void menu(int... moves) {
		// The left soft key opens the menu; the moves pick an item by position, so reordering the
		// menu changes these tests.
		Phone.key(Phone.LEFT_SOFT);
		keys(moves);
	}

	@Test
	public void startListsRootsAndMakesSettingsStore() throws Exception {
		Phone.start();
		assertEquals(Arrays.asList("c/", "e/"), Phone.rows());
		assertTrue(Phone.current() instanceof Canvas);
		assertTrue(Phone.screen().contains("Меню"));
		// The first start leaves exactly one record store.
		assertArrayEquals(new String[] { "Настройки" }, RecordStore.listRecordStores());
	}

	@Test
	public void startRefusesLowScreen() {
		// A 176 by 180 screen is refused, and dismissing the alert ends the MIDlet.
		Phone.start("--resizableDevice", "176", "180");
		Alert alert = shown(Alert.class, "Error");
		assertEquals("Разрешение экрана не поддерживается.", alert.getString());
		Phone.command("Выбрать");
		assertFalse(Phone.running());
	}

	@Test
	public void browseOpensFoldersGoesUpAndWraps() throws Exception {
		write("c/docs/inner.txt", new byte[1]);
		write("c/a.txt", new byte[1]);
		Phone.start();
		Phone.open("c/", "c/");
		// Inside a folder ".." is always the first row.
		assertEquals("..", Phone.rows().get(0));
		Phone.open("docs/", "c/docs/");
		assertEquals(Arrays.asList("..", "inner.txt"), Phone.rows());
		// The right soft key goes up one level, from c/docs/ to c/.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitListed("c/");
		keys(UP);
		// Expects UP to wrap the cursor to the last row.
		assertEquals(Phone.rows().size() - 1, Phone.field("cursor"));
		// ".." in a root leads back to the root list "/".
		Phone.open("..", "/");
	}

	@Test
	public void newFileAndFolder() {
		Phone.start();
		// At the root list these keys open no text box.
		Phone.key(Canvas.KEY_NUM7, Canvas.KEY_NUM9);
		assertTrue(Phone.current() instanceof Canvas);
		Phone.open("c/", "c/");

		Phone.key(Canvas.KEY_NUM7);
		enter("Новый файл:", "new.txt", "new.txt");
		assertTrue(card("c/new.txt").isFile());

		Phone.key(Canvas.KEY_NUM9);
		shown(TextBox.class, "Новая папка:").setString("kept");
		// Going back from the box creates nothing.
		Phone.command("Назад");
		assertTrue(Phone.current() instanceof Canvas);
		assertFalse(card("c/kept").exists());

		Phone.key(Canvas.KEY_NUM9);
		enter("Новая папка:", "dir", "dir/");
		assertTrue(card("c/dir").isDirectory());
	}

	@Test
	public void renameFileAndFolder() throws Exception {
		write("c/old.txt", new byte[1]);
		card("c/olddir").mkdir();
		Phone.start();
		Phone.open("c/", "c/");

		Phone.select("old.txt");
		Phone.key(Canvas.KEY_NUM3);
		// The rename box starts with the current name; for a folder it has no trailing "/".
		assertEquals("old.txt", shown(TextBox.class, "Переименовать:").getString());
		enter("Переименовать:", "new.txt", "new.txt");
		assertTrue(card("c/new.txt").isFile());
		assertFalse(card("c/old.txt").exists());

		Phone.select("olddir/");
		Phone.key(Canvas.KEY_NUM3);
		assertEquals("olddir", shown(TextBox.class, "Переименовать:").getString());
		enter("Переименовать:", "newdir", "newdir/");
		assertTrue(card("c/newdir").isDirectory());
	}

	@Test
	public void deleteConfirmsAndRefusesFullFolder() throws Exception {
		write("c/gone.txt", new byte[1]);
		write("c/keep.txt", new byte[1]);
		write("c/full/inner.txt", new byte[1]);
		Phone.start();
		Phone.open("c/", "c/");

		Phone.select("gone.txt");
		// Deleting asks first with an alert.
		Phone.key(Canvas.KEY_NUM1);
		shown(Alert.class, "Удалить");
		Phone.command("Выбрать");
		Phone.waitFor("gone.txt removed", () -> !Phone.rows().contains("gone.txt"));
		assertFalse(card("c/gone.txt").exists());

		Phone.select("keep.txt");
		Phone.key(Canvas.KEY_NUM1);
		Phone.command("Отмена");
		assertTrue(Phone.rows().contains("keep.txt"));
		assertTrue(card("c/keep.txt").exists());

		Phone.select("full/");
		Phone.key(Canvas.KEY_NUM1);
		// A folder that still holds a file cannot be deleted, so an error alert shows and the
		// folder stays.
		Phone.command("Выбрать");
		Phone.waitFor("the error", () -> Phone.current() instanceof Alert);
		shown(Alert.class, "Error");
		Phone.command("Выбрать");
		assertTrue(Phone.current() instanceof Canvas);
		assertTrue(Phone.rows().contains("full/"));
		assertTrue(card("c/full/inner.txt").exists());
	}

	@Test
	public void copyAndPasteRefusesExistingName() throws Exception {
		byte[] bytes = new byte[3000];
		// The fixed seed makes the 3000 bytes the same on every run.
		new Random(1).nextBytes(bytes);
		write("c/src.bin", bytes);
		card("c/dst").mkdir();
		Phone.start();
		Phone.open("c/", "c/");
		Phone.select("src.bin");
		// The star key marks the file; the pound key pastes it into the current folder.
		Phone.key(Canvas.KEY_STAR);
		Phone.open("dst/", "c/dst/");

		Phone.key(Canvas.KEY_POUND);
		Phone.waitFor("the copy", () -> Phone.rows().contains("src.bin") && !(Boolean) Phone.field("busy"));
		// With no codes this only settles the display, so the queued return to the list can run.
		Phone.key(); // lets the copy's return to the list show
		assertTrue(Phone.current() instanceof Canvas);
		assertArrayEquals(bytes, Files.readAllBytes(card("c/dst/src.bin").toPath()));

		byte[] other = { 7 };
		// A file of that name now exists, so the second paste must fail and leave its one byte
		// unchanged.
		write("c/dst/src.bin", other);
		Phone.key(Canvas.KEY_POUND);
		Phone.waitFor("the error", () -> Phone.current() instanceof Alert);
		shown(Alert.class, "Error");
		Phone.command("Выбрать");
		assertTrue(Phone.current() instanceof Canvas);
		assertArrayEquals(other, Files.readAllBytes(card("c/dst/src.bin").toPath()));

		// The roots are no folder to paste into.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitListed("c/");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitListed("/");
		Phone.key(Canvas.KEY_POUND);
		// Nothing appears when the paste is ignored, so a fixed wait stands in for a condition.
		Thread.sleep(500);
		assertFalse(card("src.bin").exists());
	}

	@Test
	public void infoShowsDetailsAndWritesAttributes() throws Exception {
		Calendar date = Calendar.getInstance();
		// Clearing first zeroes the milliseconds, so only the fields that are set matter.
		date.clear();
		date.set(2020, Calendar.MARCH, 5, 9, 7, 3);
		// 1100 bytes show as "1.07 Kb", since 1100 / 1024 = 1.074.
		write("c/doc.txt", new byte[1100]).setLastModified(date.getTime().getTime());
		write("c/other.txt", new byte[1]);
		Phone.start();
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("the root's details", () -> Phone.screen().contains("Диск:"));
		assertTrue(Phone.screen().contains("Тип: Папка"));
		// The root's details show no attributes.
		assertFalse(Phone.screen().contains("Атрибуты"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.open("c/", "c/");

		Phone.select("doc.txt");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("the details", () -> Phone.screen().contains("Размер:1.07 Kb")
				&& ((boolean[]) Phone.field("flags"))[1]);
		String screen = Phone.screen();
		assertTrue(screen, screen.contains("Тип: Файл"));
		assertTrue(screen, screen.contains("Дата:9:7:3, 5 Март 2020"));
		assertTrue(screen, screen.matches("(?s).*Диск:[0-9.]+ (Bytes|Kb|Mb).*"));
		// DOWN then FIRE clears flags[1]; the left soft key then writes it, so the owner write bit
		// drops.
		keys(DOWN, FIRE);
		assertFalse(((boolean[]) Phone.field("flags"))[1]);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("write bit cleared", () -> !ownerMayWrite("c/doc.txt"));

		// screenState 0 is the list.
		Phone.waitFor("the list", () -> Phone.field("screenState").equals(0));
		Phone.select("other.txt");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("the details", () -> Phone.screen().contains("Размер:1 Bytes"));
		keys(FIRE);
		// Leaving with the right soft key writes nothing, so the write bit stays.
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.field("screenState"));
		assertTrue(ownerMayWrite("c/other.txt"));
	}

	private static boolean ownerMayWrite(String path) {
		try {
			// Needs a file system with POSIX permissions.
			return Files.getPosixFilePermissions(card(path).toPath())
					.contains(PosixFilePermission.OWNER_WRITE);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void passwordLocksTheNextStart() {
		Phone.start();
		// Five moves down reach the settings item.
		menu(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		((TextField) shown(Form.class, "Настройки").get(0)).setString("1234");
		Phone.command("Сохранить");
		assertTrue(Phone.current() instanceof Canvas);

		// The saved password makes the next start ask for it.
		Phone.start();
		TextBox prompt = shown(TextBox.class, "Пароль");
		prompt.setString("0000");
		Phone.command("Ok.");
		shown(Alert.class, "Неправильный пароль");
		Phone.command("OK");
		// After a wrong password the same prompt is shown again.
		assertTrue(Phone.current() == prompt);
		prompt.setString("1234");
		Phone.command("Ok.");
		assertTrue(Phone.current() instanceof Canvas);
		assertEquals(Arrays.asList("c/", "e/"), Phone.rows());

		menu(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		((TextField) shown(Form.class, "Настройки").get(0)).setString("");
		Phone.command("Сохранить");
		Phone.start();
		assertTrue(Phone.current() instanceof Canvas);
	}

	@Test
	public void helpShowsKeysAndAbout() {
		Phone.start();
		// Opens the help submenu; FIRE closes each page back to the list.
		menu(UP, UP, RIGHT, FIRE);
		assertTrue(Phone.screen().contains("1 Удалить"));
		keys(FIRE);
		assertTrue(Phone.screen().contains("Меню"));

		menu(UP, UP, RIGHT, DOWN, FIRE);
		assertTrue(Phone.screen().contains("Версия 2.0"));
		keys(FIRE);
		assertTrue(Phone.screen().contains("Меню"));
	}

	@Test
	public void minimizeAndExit() {
		Phone.start();
		// The first item minimizes but leaves the canvas on the list.
		menu(FIRE);
		assertEquals(0, Phone.field("screenState"));
		assertTrue(Phone.current() instanceof Canvas);
		// UP from the first item wraps to the last item, which ends the MIDlet.
		menu(UP, FIRE);
		assertFalse(Phone.running());
	}
}
