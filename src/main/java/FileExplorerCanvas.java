/*
 * Implements a full-screen file manager on a MIDP canvas, using the JSR-75 FileConnection API for
 * files and a record store for an optional start-up password. One integer, screenState, drives the
 * whole UI. keyReleased moves it between the browser (0), the main menu (1–8), the submenus
 * (11–12, 21–22, 31–32, 41–42), the info screen (60), the about and key-help screens (500, 501)
 * and the modal states 700, 800, 1100 and 1200, and paint picks its drawing routines from the same
 * value. runPendingAction reads screenState to choose between listing, renaming, deleting,
 * creating, reading properties and writing attributes, and apart from the info read it returns the
 * UI to the browser. Text entry, confirmations, progress and errors appear on separate TextBox,
 * Alert and Form screens, whose commands come back through commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * UI state and file state share these fields with the threads started for PasteTask,
 * PendingActionTask and EntryOpenTask. The static helpers at the end take the canvas as a
 * parameter and reach its private fields, so code outside the class can use the clipboard and the
 * copy routine.
 */
final class FileExplorerCanvas extends Canvas implements CommandListener {
	private RoyalFileExplorer app;
	private Font font;
	/**
	 * The header, row and button images are gradients drawn by loadImages at the canvas width.
	 * goNextImg and driveImg are loaded from resources there; the four list icons are loaded again
	 * on every browser paint.
	 */
	private Image headerImg, goNextImg, selectedRowImg, selectedBtnImg,
			normalBtnImg, rowImg, folderImg, fileImg, driveImg, rootImg, musicImg;
	/**
	 * cursor indexes entries. screenState holds the screen codes listed at the top; the same code
	 * tells runPendingAction which operation to run.
	 */
	private int cursor, screenState;
	private TextBox inputBox;
	private Alert alert;
	private Command rightCommand, leftCommand;
	private String newName;
	/**
	 * Filled by runPendingAction in state 60: [0] is the modification time text, [1] the entry
	 * size, [2] the free space on its volume.
	 */
	private String[] infoValues;
	/**
	 * Indexes 0–2 are the readable, writable and hidden checkboxes of the info screen. Index 3
	 * records that drawInfo has already requested the property load for the current visit.
	 */
	private boolean[] flags;
	/**
	 * 1-based checkbox selector in the range 1..3, so flagCursor 1 addresses flags[0].
	 */
	private int flagCursor;

	/**
	 * Starts at the list of roots ("/"). The root list is read at once only when the platform
	 * reports a FileConnection version. screenState is 0 here, so runPendingAction takes its
	 * listing branch. loadImages runs before full-screen mode is set, so the gradient images get
	 * the width reported at that moment. runPendingAction shows its own alerts for IO and security
	 * failures; anything else that escapes is ignored and leaves entries empty.
	 */
	public FileExplorerCanvas(RoyalFileExplorer owner, RoyalFileExplorer app) {
		this.owner = owner;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		headerImg = null;
		goNextImg = null;
		selectedRowImg = null;
		selectedBtnImg = null;
		normalBtnImg = null;
		rowImg = null;
		folderImg = null;
		fileImg = null;
		driveImg = null;
		rootImg = null;
		musicImg = null;
		cursor = 0;
		screenState = 0;
		newName = "";
		infoValues = new String[3];
		flags = new boolean[4];
		flagCursor = 1;
		entryCount = 0;
		entries = new Vector();
		state = -1;
		form = null;
		passwordField = null;
		busy = false;
		clipPath = null;
		clipName = null;
		progressGauge = null;
		infoScroll = 0;
		this.app = app;
		loadImages();
		setFullScreenMode(true);
		currentPath = "/";
		if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
			try {
				runPendingAction();
			} catch (SecurityException e) {
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The first paint (state -1) performs the start-up checks. A screen narrower than the
	 * menu-back label, or shorter than the 190 pixels the menu needs, gets an error alert in state
	 * 1200, whose command exits. Otherwise the settings store is created if it is missing. An
	 * empty stored password opens access at once (state 1). A non-empty one shows a password
	 * TextBox and sets state -2, so the check does not repeat on later paints.
	 */
	protected final void paint(Graphics g) {
		if(state == -1) {
			if(getWidth() < font.stringWidth("Назад в меню") || getHeight() < 190) {
				screenState = 1200;
				alert = new Alert("Error", "Разрешение экрана не поддерживается.", null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				rightCommand = new Command("Выбрать", Command.BACK, 1);
				alert.addCommand(rightCommand);
				alert.setCommandListener(this);
				RoyalFileExplorer.getDisplay(owner).setCurrent(alert);
			} else {
				ensureSettingsStore();
				if(loadPassword().compareTo("") == 0)
					state = 1;
				else
				{
					inputBox = new TextBox("Пароль", "", 10, TextField.PASSWORD);
					rightCommand = new Command("Ok.", Command.OK, 1);
					leftCommand = new Command("Выход", Command.BACK, 1);
					inputBox.addCommand(rightCommand);
					inputBox.addCommand(leftCommand);
					inputBox.setCommandListener(this);
					RoyalFileExplorer.getDisplay(owner).setCurrent(inputBox);
					busy = true;
					state = -2;
				}
			}
		}
		// The browser is drawn for every screenState below 300, so the menu and submenu are
		// painted over the list. The info screen (60) covers the whole canvas itself. The about
		// and help screens (500, 501) skip the list. A NullPointerException from a missing image
		// or an unloaded list ends the frame silently.
		try {
			g.setFont(font);
			if (screenState == 500)
				drawSplash(g);
			if (screenState == 501)
				drawKeyHelp(g);
			if(screenState < 300)
				drawBrowser(g);
			if (screenState == 60)
				drawInfo(g);
			else
				if (screenState > 0 && screenState < 100) {
					drawMenu(g);
					drawSubMenu(g);
				}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * While busy is set, the first key release only clears it (state 400 keeps it set) and does
	 * nothing else, so the release that follows a return from a modal screen is consumed. After
	 * that the key goes through two switches in turn, one on the game action and one on the raw
	 * key code, and a repaint follows.
	 */
	public final void keyReleased(int keyCode) {
		if (busy) {
			if(screenState != 400)
			{
				busy = false;
			}
			return;
		}
		switch (getGameAction(keyCode)) {
		// In the browser the cursor wraps from the first entry to the last. In the main menu item
		// 1 wraps to 8; each submenu clamps at its first item (11, 21, 31, 41). On the info screen
		// flagCursor wraps from 1 to 3.
		case Canvas.UP:
			if (screenState == 0)
				if (cursor > 0)
					cursor--;
				else
					cursor = entries.size() - 1;
			else if (screenState == 1)
				screenState = 8;
			else if (screenState > 0 && screenState <= 8)
				screenState = Math.max(screenState - 1, 1);
			else if (screenState > 10 && screenState <= 20)
				screenState = Math.max(screenState - 1, 11);
			else if (screenState > 20 && screenState <= 30)
				screenState = Math.max(screenState - 1, 21);
			else if (screenState > 30 && screenState <= 40)
				screenState = Math.max(screenState - 1, 31);
			else if (screenState > 40 && screenState <= 50)
				screenState = Math.max(screenState - 1, 41);
			else if (screenState == 60)
				if (flagCursor > 1)
					flagCursor--;
				else
					flagCursor = 3;
			break;
		// Pages down by the rows that fit between header and footer, (height - 40) / 20, clamped
		// to the last entry; on a 320-pixel screen that is 14 rows. Menu items that have a submenu
		// (2, 3, 4, 7) open their first sub-item. On the info screen it sets infoScroll so
		// drawInfo shifts its layout up.
		case Canvas.RIGHT:
			if (screenState == 0)
				cursor = Math.min(entries.size() - 1, cursor
						+ ((getHeight() - 40) / 20));
			else if (screenState == 2)
				screenState = 11;
			else if (screenState == 3)
				screenState = 21;
			else if (screenState == 4)
				screenState = 31;
			else if (screenState == 7)
				screenState = 41;
			else if (screenState == 60)
				infoScroll = 1;
			break;
		// Pages up by the same row count, clamped at 0. In a submenu it returns to the parent menu
		// item. On the info screen it clears infoScroll.
		case Canvas.LEFT:
			if (screenState == 0)
				cursor = Math.max(0, cursor - ((getHeight() - 40) / 20));
			else if (screenState > 10 && screenState < 20)
				screenState = 2;
			else if (screenState > 20 && screenState < 30)
				screenState = 3;
			else if (screenState > 30 && screenState < 40)
				screenState = 4;
			else if (screenState > 40 && screenState < 50)
				screenState = 7;
			else if (screenState == 60)
				infoScroll = 0;
			break;
		// In the browser the cursor wraps from the last entry to 0. The main menu wraps from 8 to
		// 1. Each submenu clamps at its second item (12, 22, 32, 42). On the info screen
		// flagCursor wraps from 3 to 1.
		case Canvas.DOWN:
			if (screenState == 0)
				if (cursor == entries.size() - 1)
					cursor = 0;
				else
					cursor = Math.min(cursor + 1, entries.size() - 1);
			else if (screenState == 8)
				screenState = 1;
			else if (screenState > 0 && screenState <= 8)
				screenState = Math.min(screenState + 1, 8);
			else if (screenState > 10 && screenState <= 20)
				screenState = Math.min(screenState + 1, 12);
			else if (screenState > 20 && screenState <= 30)
				screenState = Math.min(screenState + 1, 22);
			else if (screenState > 30 && screenState <= 40)
				screenState = Math.min(screenState + 1, 32);
			else if (screenState > 40 && screenState <= 50)
				screenState = Math.min(screenState + 1, 42);
			else if (screenState == 60)
				if (flagCursor < 3)
					flagCursor++;
				else
					flagCursor = 1;
			break;
		case Canvas.FIRE:
			// Menu item 1 returns to the browser and passes null to setCurrent, which under MIDP
			// asks for the application to be moved to the background.
			if (screenState == 1) {
				screenState = 0;
				RoyalFileExplorer.getDisplay(owner).setCurrent(null);
			} else if (screenState == 21 && currentPath.compareTo("/") != 0
					&& !((String) entries.elementAt(cursor)).equals("..")) {
				clipPath = currentPath;
				clipName = entries.elementAt(cursor).toString();
				screenState = 0;
			} 
			else if(screenState == 22 && clipPath != null && currentPath.compareTo("/") != 0)
			{
				screenState = 0;
				new Thread(new PasteTask(this)).start();
			} 
			else if (screenState == 6) {
				busy = true;
				screenState = 700;
				form = new Form("Настройки");
				passwordField = new TextField("Пароль", loadPassword(), 10,
						TextField.PASSWORD);
				form.append(passwordField);
				leftCommand = new Command("Назад", Command.BACK, 1);
				rightCommand = new Command("Сохранить", Command.SCREEN, 1);
				form.addCommand(rightCommand);
				form.addCommand(leftCommand);
				form.setCommandListener(this);
				RoyalFileExplorer.getDisplay(owner).setCurrent(form);
			} else if (screenState == 8)
				app.exit();
			else if (screenState == 42)
				screenState = 500;
			else if (screenState == 41)
				screenState = 501;
			else if (screenState == 500 || screenState == 501)
				screenState = 0;
			else if (screenState < 100) {
				// A folder (name ending in "/") or row 0 is opened through startOpenTask; row 0 is
				// ".." inside a directory and the first root at "/". Any other entry opens the
				// info screen with its checkboxes cleared. flags[3] is not touched here; leaving
				// the info screen clears it, which makes drawInfo request a new load.
				if (screenState == 0 || screenState == 400)
					if (((String) entries.elementAt(cursor)).endsWith("/")
							|| cursor == 0)
						startOpenTask(0);
					else {
						// info
						for (int i = 0; i < 3; i++)
							flags[i] = false;
						screenState = 60;
					}
				else if (screenState == 5) {
					if (!((String) entries.elementAt(cursor)).equals("..")) {
						for (int i = 0; i < 3; i++)
							flags[i] = false;
						screenState = 60;
					}
				} else if (screenState == 12 && currentPath.compareTo("/") != 0
						&& !((String) entries.elementAt(cursor)).equals("..")) {
					busy = true;
					showPrompt();
				} else if (screenState == 11 && currentPath.compareTo("/") != 0
						&& !((String) entries.elementAt(cursor)).equals("..")) {
					busy = true;
					showPrompt();
				} else if ((screenState == 31 || screenState == 32)
						&& currentPath.compareTo("/") != 0) {
					busy = true;
					showPrompt();
				} else if (screenState == 2)
					screenState = 11;
				else if (screenState == 3)
					screenState = 21;
				else if (screenState == 4)
					screenState = 31;
				else if (screenState == 7)
					screenState = 41;
				// flagCursor is 1-based, so checkboxes 1..3 map to flags[0..2]; flags[3] is never
				// toggled by a key.
				if (screenState == 60)
					flags[flagCursor - 1] = !flags[flagCursor - 1];
			}
			break;
		}
		// Number-key shortcuts that mirror the menu. Each acts only from the browser state and
		// applies the same path and ".." guards as the matching menu item.
		switch (keyCode) {
		// Key 1 asks to delete the entry: state 12 becomes 13 inside showPrompt, and the
		// confirmation's command then runs the delete.
		case Canvas.KEY_NUM1:
			if (screenState == 0 && currentPath.compareTo("/") != 0
					&& !((String) entries.elementAt(cursor)).equals("..")) {
				screenState = 12;
				busy = true;
				showPrompt();
			}
			break;
		// Key 3 opens the rename box, prefilled with the entry name without its trailing "/".
		case Canvas.KEY_NUM3:
			if (screenState == 0 && currentPath.compareTo("/") != 0
					&& !((String) entries.elementAt(cursor)).equals("..")) {
				screenState = 11;
				busy = true;
				showPrompt();
			}
			break;
		// Key 7 prompts for a new file name; the file is created in currentPath once the box is
		// confirmed.
		case Canvas.KEY_NUM7:
			if (screenState == 0 && currentPath.compareTo("/") != 0) {
				screenState = 31;
				busy = true;
				showPrompt();
			}
			break;
		// Key 9 prompts for a new folder name. runPendingAction adds the trailing "/" that a
		// directory URL needs.
		case Canvas.KEY_NUM9:
			if (screenState == 0 && currentPath.compareTo("/") != 0) {
				screenState = 32;
				busy = true;
				showPrompt();
			}
			break;
		// "#" pastes the stored clip into the current directory, under the same conditions as the
		// menu paste.
		case Canvas.KEY_POUND:
			if (screenState == 0 && clipPath != null && currentPath.compareTo("/") != 0) {
				screenState = 0;
				new Thread(new PasteTask(this)).start();
			}
			break;
		// "*" stores the current directory and the selected name as the clip, under the same
		// guards as the menu copy.
		case Canvas.KEY_STAR:
			if (screenState == 0 && currentPath.compareTo("/") != 0
					&& !((String) entries.elementAt(cursor)).equals("..")) {
				clipPath = currentPath;
				clipName = entries.elementAt(cursor).toString();
				screenState = 0;
			}
			break;
		// Key 0 opens the info screen for any entry except "..", whether it is a file, a folder or
		// a root.
		case Canvas.KEY_NUM0:
			if (screenState == 0 && !((String) entries.elementAt(cursor)).equals("..")) {
				for (int i = 0; i < 3; i++)
					flags[i] = false;
				screenState = 60;
			}
			break;
		// -6 and -7 are soft-key codes used by many handsets; other devices may report different
		// values. On the info screen inside a directory this key writes the checkbox values
		// through state 61. At the roots list it only leaves, clearing flags[3].
		case -6: // левая софт-клавиша
			if (screenState == 0)
				screenState = 1;
			else if (screenState == 60 && currentPath.compareTo("/") != 0) {
				screenState = 61;
				startPendingAction();
			} else if (screenState == 60) {
				screenState = 0;
				flags[3] = false;
			} else if (screenState < 100)
				screenState = 0;
			break;
		// From the browser this goes up one level only when row 0 is "..", which is never the case
		// at the roots list. In a submenu it returns to the parent item.
		case -7: // правая софт-клавиша
			if (screenState == 0) {
				if (((String) entries.elementAt(0)).equals(".."))
					startOpenTask(1);
			} else if (screenState > 10 && screenState < 20)
				screenState = 2;
			else if (screenState > 20 && screenState < 30)
				screenState = 3;
			else if (screenState > 30 && screenState < 40)
				screenState = 4;
			else if (screenState > 40 && screenState < 50)
				screenState = 7;
			else if (screenState == 60) {
				screenState = 0;
				flags[3] = false;
			} else if (screenState < 100)
				screenState = 0;
			break;
		}
		repaint();
	}

	/**
	 * Draws the header and footer labels, the visible window of entries with icons, and a
	 * scrollbar. Index and substring errors from an empty or very short list are caught at the end
	 * and leave the frame partly drawn.
	 */
	private void drawBrowser(Graphics g) {
		String upperCurrentPath;
		int i, tempY, j, k, entriesPerPage;
		tempY = 30;
		try
		{
			folderImg = Image.createImage("/Folder.png");
			fileImg = Image.createImage("/File.png");
			rootImg = Image.createImage("/Root.png");
			musicImg = Image.createImage("/MusicImg.png");
		}
		catch(Exception e1){}
		try {
			g.setColor(200, 200, 200);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(255, 0, 0);
			g.drawImage(headerImg, getWidth() / 2, 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawImage(headerImg, getWidth() / 2, getHeight() - 10,
					Graphics.HCENTER | Graphics.VCENTER);
			g.drawString("Файловый менеджер", 5, 0, 0); // заголовок
			// The counter shows the 1-based position at the roots list, where no ".." row exists.
			// Inside a directory it shows the raw cursor, since ".." takes index 0. The first real
			// entry is therefore numbered 1 in both cases.
			if (currentPath.compareTo("/") == 0)
				j = cursor + 1;
			else
				j = cursor;
			if (!((String) entries.elementAt(cursor)).equals(".."))
				g.drawString(Integer.toString(j), getWidth() - 5 - font.stringWidth(Integer.toString(j)), 1, 0);
				
			g.drawString("Меню", 5, getHeight() - 20, 0);
			if (((String) entries.elementAt(cursor)).endsWith("/")
					|| cursor == 0)
				g.drawString("Открыть", getWidth() / 2
						- font.stringWidth("Открыть") / 2, getHeight() - 20,
						0); // средний
			else
				g.drawString("Инфо", getWidth() / 2
						- font.stringWidth("Инфо") / 2, getHeight() - 20,
						0);
			if (currentPath.compareTo("/") != 0)
				g.drawString("Назад", getWidth() - 5 - font.stringWidth("Назад"), getHeight() - 20, 0);
			g.setColor(0, 0, 0);
			upperCurrentPath = currentPath;
			 // Reduces the path to its last segment for the ".." row label. At each "/" before the
			 // final character the string is cut after it and the scan restarts; for example
			 // "E:/Music/Rock/" becomes "Music/Rock/" and then "Rock/".
			 for(i = 0; i < upperCurrentPath.length() - 1; i++) {
				 if(upperCurrentPath.charAt(i) == '/') { // обрезка пути форматирование
					 
					 upperCurrentPath = upperCurrentPath.substring(i + 1);
					 i = 0;
				 }
			 }
			// Once the cursor moves past the last row of the first page, the window is placed so
			// the cursor sits on its bottom row. With 14 rows and cursor 20, rows 7 to 20 are
			// drawn. Otherwise the first min(size, 14) rows are shown.
			entriesPerPage = (getHeight() - 40) / 20;
			if (entries.size() > entriesPerPage - 1
					&& cursor > entriesPerPage - 1) {
				i = cursor - (entriesPerPage - 1);
				j = i + entriesPerPage;
			} else {
				i = 0;
				j = entries.size();
				if (j > entriesPerPage)
					j = entriesPerPage;
			}
			for (k = i; k < j; k++) {
				if (k == cursor)
					g.drawImage(selectedRowImg, getWidth() / 2, tempY,
							Graphics.HCENTER | Graphics.VCENTER);
				else
					g.drawImage(rowImg, getWidth() / 2, tempY, Graphics.HCENTER
							| Graphics.VCENTER);
				// At the roots list every entry is a root name, so each gets the drive icon and is
				// drawn without its trailing "/".
				if (currentPath.compareTo("/") == 0)
				{
					g.drawImage(driveImg, 10, tempY, Graphics.HCENTER
							| Graphics.VCENTER);
					g.drawString(((String) entries.elementAt(k)).substring(0,
						((String) entries.elementAt(k)).length() - 1), 20,
						tempY - 10, 0);
				}
				else if (((String) entries.elementAt(k))
						.charAt(((String) entries.elementAt(k)).length() - 1) == '/') {
					g.drawImage(folderImg, 10, tempY, Graphics.HCENTER
							| Graphics.VCENTER);
					g.drawString(((String) entries.elementAt(k)).substring(0,
							((String) entries.elementAt(k)).length() - 1), 20,
							tempY - 10, 0);
				}
				else if (((String) entries.elementAt(k)).length() > 3)
				{
					upperCurrentPath = entries.elementAt(k).toString().toUpperCase();
					if (upperCurrentPath.endsWith(".MP3") || upperCurrentPath.endsWith(".WMA"))
					{
						g.drawImage(musicImg, 10, tempY, Graphics.HCENTER | Graphics.VCENTER);
						g.drawString((String) entries.elementAt(k), 20, tempY - 10, 0);
					}
					else
					{
						g.drawImage(fileImg, 10, tempY, Graphics.HCENTER | Graphics.VCENTER);
						g.drawString((String) entries.elementAt(k), 20, tempY - 10, 0);
					}
				}
				else if (((String) entries.elementAt(k)).equals(".."))
				{
					g.drawImage(rootImg, 10, tempY, Graphics.HCENTER | Graphics.VCENTER);
					g.drawString(upperCurrentPath, 20, tempY - 10, 0);
				}
				else {
					g.drawImage(fileImg, 10, tempY, Graphics.HCENTER
							| Graphics.VCENTER);
					g.drawString((String) entries.elementAt(k), 20, tempY - 10,
							0);
				}
				tempY += 20;
			}
			// Shown only when the entries overflow one page. The track runs from y 19 over height
			// minus 40 pixels. The 50-pixel thumb's top moves from 21 to 21 + (height - 93) as the
			// cursor goes from 0 to the last entry; on a 320-pixel screen with 30 entries, cursor
			// 29 puts it at 248.
			if (entries.size() > ((getHeight() - 40) / 20)) {
				g.setColor(0, 180, 0);
				g.fillRect(getWidth() - 11, 19, 10, getHeight() - 20 * 2);
				g.setColor(0, 0, 0);
				g.drawRect(getWidth() - 11, 19, 10, getHeight() - 20 * 2);
				g.fillRect(getWidth() - 9, 21 + (cursor
						* (getHeight() - 93)) / (entries.size() - 1), 7, 50);
			}
		} catch (ArrayIndexOutOfBoundsException e1) {
		} catch (StringIndexOutOfBoundsException e2) {
		}
	}

	/**
	 * Stacks eight 20-pixel buttons whose top edges run from height - 190 down to height - 50,
	 * matching the label rows below. The selected item is highlighted, and items with a submenu
	 * (2, 3, 4, 7) also get an arrow. paint's 190-pixel minimum height keeps the top row on
	 * screen.
	 */
	private void drawMenu(Graphics g) {
		int tempY;
		tempY = getHeight() - 170;
		for (int i = 1; i <= 8; i++) {
			if (screenState == i) {
				g.drawImage(selectedBtnImg, 80 - 20, tempY - 10,
						Graphics.HCENTER | Graphics.VCENTER);
				if (i == 1 || i == 5 || i == 6 || i == 8)
				{
				}
				else
					g.drawImage(goNextImg, 80 + 20, tempY - 10,
							Graphics.HCENTER | Graphics.VCENTER);
			} else
				g.drawImage(normalBtnImg, 80 - 20, tempY - 10,
						Graphics.HCENTER | Graphics.VCENTER);
			tempY += 20;
		}
		g.drawString("Свернуть", 5 + 10, getHeight() - 190, 0);// 5 отступ
		g.drawString("Операция", 5 + 10, getHeight() - 170, 0);
		g.drawString("Правка", 5 + 10, getHeight() - 150, 0);
		g.drawString("Новый", 5 + 10, getHeight() - 130, 0);
		g.drawString("Инфо", 5 + 10, getHeight() - 110, 0);
		g.drawString("Настройки", 5 + 10, getHeight() - 90, 0);
		g.drawString("Справка", 5 + 10, getHeight() - 70, 0);
		g.drawString("Выход", 5 + 10, getHeight() - 50, 0);
		g.drawRect(10, getHeight() - 190, 99, 159);

		g.drawImage(headerImg, getWidth() / 2, getHeight() - 10,
				Graphics.HCENTER | Graphics.VCENTER); // нижняя рамка
		g.setColor(255, 0, 0);
		g.drawString("Отмена", 5, getHeight() - 20, 0);
		g.drawString("Выбрать", getWidth() / 2 - font.stringWidth("Выбрать") / 2,
				getHeight() - 20, 0);
		g.drawString("Назад", getWidth() - 5 - font.stringWidth("Назад"),
				getHeight() - 20, 0);
	}

	/**
	 * Highlights the parent item and draws a two-item box beside it, aligned with the parent's
	 * row. The box is centred at x 159, or at width - 53 on screens narrower than 240 so the
	 * 100-pixel buttons still fit; a 176-pixel screen centres it at 123, spanning 73 to 173.
	 */
	private void drawSubMenu(Graphics g) {
		int tempY, i, j;
		g.setColor(0, 0, 0);
		j = 80 + 79;
		if(getWidth() < 240)
			j = getWidth() - 50 - 3;
		if (screenState > 10 && screenState <= 20) {
			tempY = getHeight() - 150;
			g.drawImage(selectedBtnImg, 80 - 20 + 1, tempY - 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawImage(goNextImg, 80 + 20, tempY - 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawString("Операция", 5 + 10, getHeight() - 170, 0);// 5 отступ
			for (i = 11; i <= 12; i++) {
				if (screenState == i)
					g.drawImage(selectedBtnImg, j, tempY - 10, Graphics.HCENTER
							| Graphics.VCENTER);
				else
					g.drawImage(normalBtnImg, j, tempY - 10, Graphics.HCENTER
							| Graphics.VCENTER);
				tempY += 20;
			}
			g.drawString("Переимен", j - 50 + 5, getHeight() - 170, 0);
			g.drawString("Удалить", j - 50 + 5, getHeight() - 150, 0);
			g.drawRect(j - 50, getHeight() - 171, 99, 40);
		} else if (screenState > 20 && screenState <= 30) {
			tempY = getHeight() - 130;
			g.drawImage(selectedBtnImg, 80 - 20 + 1, tempY - 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawImage(goNextImg, 80 + 20, tempY - 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawString("Правка", 5 + 10, getHeight() - 150, 0);// 5 отступ
			for (i = 21; i <= 22; i++) {
				if (screenState == i)
					g.drawImage(selectedBtnImg, j, tempY - 10, Graphics.HCENTER
							| Graphics.VCENTER);
				else
					g.drawImage(normalBtnImg, j, tempY - 10, Graphics.HCENTER
							| Graphics.VCENTER);
				tempY += 20;
			}
			g.drawString("Копия", j - 50 + 5, getHeight() - 150, 0);
			g.drawString("Вставить", j - 50 + 5, getHeight() - 130, 0);
			g.drawRect(j - 50, getHeight() - 151, 99, 40);
		} else if (screenState > 30 && screenState <= 40) {
			tempY = getHeight() - 110;
			g.drawImage(selectedBtnImg, 80 - 20 + 1, tempY - 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawImage(goNextImg, 80 + 20, tempY - 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawString("Новый", 5 + 10, getHeight() - 130, 0);// 5 отступ
			for (i = 31; i <= 32; i++) {
				if (screenState == i)
					g.drawImage(selectedBtnImg, j, tempY - 10, Graphics.HCENTER
							| Graphics.VCENTER);
				else
					g.drawImage(normalBtnImg, j, tempY - 10, Graphics.HCENTER
							| Graphics.VCENTER);
				tempY += 20;
			}
			g.drawString("Файл", j - 50 + 5, getHeight() - 130, 0);
			g.drawString("Папка", j - 50 + 5, getHeight() - 110, 0);
			g.drawRect(j - 50, getHeight() - 131, 99, 40);
		} else if (screenState > 40 && screenState <= 50) {
			tempY = getHeight() - 50;
			g.drawImage(selectedBtnImg, 80 - 20 + 1, tempY - 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawImage(goNextImg, 80 + 20, tempY - 10, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawString("Справка", 5 + 10, getHeight() - 70, 0);// 5 отступ
			for (i = 41; i <= 42; i++) {
				if (screenState == i)
					g.drawImage(selectedBtnImg, j, tempY - 10, Graphics.HCENTER
							| Graphics.VCENTER);
				else
					g.drawImage(normalBtnImg, j, tempY - 10, Graphics.HCENTER
							| Graphics.VCENTER);
				tempY += 20;
			}
			g.drawString("Клавиши", j - 50 + 5, getHeight() - 70, 0);
			g.drawString("О прог..", j - 50 + 5, getHeight() - 50, 0);
			g.drawRect(j - 50, getHeight() - 71, 99, 40);
		}
	}

	/**
	 * Names as returned by listRoots or FileConnection.list. Directory names end with "/", and
	 * other code relies on that to tell folders from files. Inside a directory index 0 is always
	 * "..".
	 */
	private Vector entries;

	private int entryCount;

	private int state; // -1 до первой отрисовки, -2 ввод пароля, 1 доступ открыт

	private Form form; // окно Настройки для ввода пароля

	private TextField passwordField;

	/**
	 * Set while a modal screen or a copy is showing. keyReleased discards the next key release and
	 * clears the flag.
	 */
	private boolean busy;

	/**
	 * Directory of the copied entry, or null until the first copy; a paste is allowed only when it
	 * is non-null.
	 */
	private String clipPath;

	private String clipName;

	/**
	 * Created anew for each copy. Its maximum is the source size in KiB, at least 1, and it
	 * advances by one per chunk read.
	 */
	private Gauge progressGauge;

	private String currentPath;

	/**
	 * 0 or 1. When it is 1, drawInfo shifts its fixed 320-pixel layout up so the footer at its
	 * bottom becomes visible on shorter screens.
	 */
	private int infoScroll; // информация прокрутки

	/**
	 * Passed to RoyalFileExplorer's static getDisplay and getMainScreen, which give access to the
	 * display.
	 */
	private final RoyalFileExplorer owner;

	/**
	 * Creates the settings store only when no store of that name exists, and writes an empty UTF
	 * string as its first record. That guarantees record 1 for loadPassword and for the
	 * setRecord(1, ...) call in commandAction. listRecordStores returns null when the MIDlet has
	 * no stores, and the loop's NullPointerException handler covers that case.
	 */
	private static void ensureSettingsStore() {
		String[] list;
		int i;
		boolean isCreated = false;
		RecordStore settings = null;

		try {
			list = RecordStore.listRecordStores();
			for (i = 0; i < list.length; ++i)
				if (list[i].compareTo("Настройки") == 0) {
					isCreated = true;
					break;
				}
		} catch (NullPointerException e) {
		}
		if (!isCreated) {
			try {
				settings = RecordStore.openRecordStore("Настройки", true);
			} catch (Exception e) {
			}

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF("");
				byte[] b = baos.toByteArray();
				// The first record added to a new store receives ID 1, which is the ID every other
				// password access uses.
				settings.addRecord(b, 0, b.length);
				baos.reset();
				baos.close();
				dos.close();
			} catch (Exception e1) {
			}
			try {
				settings.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Paints 140 nested rectangles, each starting one pixel lower and two pixels shorter, with
	 * green rising from 116 to 255, which gives a gradient that brightens towards the middle. Text
	 * positions are fractions of a 320-pixel design height, so y = height * 120 / 320 keeps the
	 * layout proportional.
	 */
	private void drawSplash(Graphics g) {
		Image img;
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		for (int i = 0; i < 140; i++) {
			g.setColor(0, i + 116, 0);
			g.fillRect(0, i + 20, getWidth(), getHeight() - 20 * 2 - i * 2);
		}
		g.drawImage(headerImg, getWidth() / 2, 10, Graphics.HCENTER
				| Graphics.VCENTER);
		g.drawImage(headerImg, getWidth() / 2, getHeight() - 10,
				Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0, 0, 0);
		img = null;
		try {
			img = Image.createImage("/RoyalFileExplorer.png");
		} catch (IOException e) {
		}
		g.drawImage(img, getWidth() / 2, getHeight() * 80 / 320,
				Graphics.HCENTER | Graphics.VCENTER);
		g.drawString("Файловый менеджер", getWidth() / 2
				- Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(
						"Файловый менеджер") / 2, getHeight() * 120 / 320, 0);
		g.drawString("Версия 2.0", getWidth() / 2
				- Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(
						"Версия 1.0") / 2, getHeight() * 140 / 320, 0);

		g.drawString("ПЕРЕВОД:", getWidth() / 2 - Font.getFont(
				Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth("ПЕРЕВОД:")
				/ 2, getHeight() * 180 / 320, 0);
		g.drawString("Translator Name", getWidth() / 2
				- Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(
						"Translator Name") / 2, getHeight() * 200 / 320, 0);
		g.drawString("for translators.example", getWidth() / 2
				- Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(
						"for translators.example") / 2, getHeight() * 220 / 320, 0);
		g.setColor(255, 0, 0);
		g.setFont(font);
		g.drawString("О прог..", getWidth() / 2 - font.stringWidth("О прог..")
				/ 2, 1, 0);
		g.drawString("Выбрать", getWidth() / 2 - font.stringWidth("Выбрать")/ 2,
				getHeight() - 20, 0);
	}

	/**
	 * Same gradient background as the about screen, listing the number-key shortcuts that the
	 * second switch in keyReleased handles.
	 */
	private void drawKeyHelp(Graphics g) {
		for (int i = 0; i < 140; i++) {
			g.setColor(0, i + 116, 0);
			g.fillRect(0, i + 20, getWidth(), getHeight() - 20 * 2 - i * 2);
		}
		g.drawImage(headerImg, getWidth() / 2, 10, Graphics.HCENTER
				| Graphics.VCENTER);
		g.drawImage(headerImg, getWidth() / 2, getHeight() - 10,
				Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0, 0, 0);
		g.drawString("1 Удалить", 10, getHeight() * 90 / 320, 0);
		g.drawString("3 Переименовать", 10, getHeight() * 110 / 320, 0);
		g.drawString("7 Создать файл", 10, getHeight() * 130 / 320, 0);
		g.drawString("9 Создать папку", 10, getHeight() * 150 / 320, 0);
		g.drawString("* Копировать", 10, getHeight() * 170 / 320, 0);
		g.drawString("# Вставить", 10, getHeight() * 190 / 320, 0);
		g.drawString("0 Свойства", 10, getHeight() * 210 / 320, 0);
		g.setFont(font);
		g.setColor(255, 0, 0);
		g.drawString("Выбрать", getWidth() / 2 - font.stringWidth("Выбрать")/ 2,
				getHeight() - 20, 0);
		g.drawString("Клавиши", getWidth() / 2 - font.stringWidth("Клавиши")/ 2,
				0, 0);
	}
	/**
	 * Runs the file operation chosen by screenState: 0 lists, 11 renames, 13 deletes, 31 and 32
	 * create a file or folder, 60 reads properties, and 61 writes the attribute checkboxes. Every
	 * state except 60 ends back in the browser with the cursor at 0. IO and security failures each
	 * show their own modal alert.
	 */
	final void runPendingAction() {
		FileConnection c = null;
		StringBuffer buffer;
		Calendar currentDate;
		String[] months = new String[] { "Январь", "Февраль", "Март",
				"Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь",
				"Октябрь", "Ноябрь", "Декабрь" };
		try {
			if (screenState == 0) {
				entries.removeAllElements();
				Enumeration list;

				// Populate the listbox with the list of entires
				if ("/".equals(currentPath))
					list = FileSystemRegistry.listRoots();
				else {
					// list("*", true) includes hidden entries. ".." is added before the listed
					// names so it always sits at index 0 inside a directory.
					c = (FileConnection)Connector.open("file://localhost/" + currentPath, Connector.READ);
					list = c.list("*", true);
					entries.addElement("..");
					entryCount++;
				}
				// Both branches add the name unchanged; folder names keep the trailing "/" that
				// the rest of the class uses to recognise them.
				while (list.hasMoreElements()) {
					String url;
					if ((url = (String) (list.nextElement()))
							.charAt(url.length() - 1) == '/') {
						entries.addElement(url);
					} else {
						entries.addElement(url);
					}
					entryCount++;
				}
				cursor = 0;
			} else if (screenState == 11) {
				c = (FileConnection) Connector.open("file://localhost/"
						+ currentPath + entries.elementAt(cursor),Connector.READ_WRITE);
				// rename takes a bare name, not a path. The list entry is replaced in place, and
				// the "/" is added back when the renamed entry is a directory, so no relisting is
				// needed.
				c.rename(newName);
				entries.removeElementAt(cursor);
				if (c.isDirectory())
					entries.insertElementAt(newName + "/", cursor);
				else
					entries.insertElementAt(newName, cursor);
				c.close();
				screenState = 0;
			} else if (screenState == 13) {
				c = (FileConnection) Connector.open("file://localhost/"+ currentPath + entries.elementAt(cursor),Connector.READ_WRITE);
				c.delete();
				// The row is dropped only if the entry is reported gone after delete, so the list
				// keeps matching the file system.
				if (!c.exists())
					entries.removeElementAt(cursor);
				c.close();
				screenState = 0;
			} else if (screenState == 31 || screenState == 32) {
				// The folder URL ends in "/" because JSR-75 requires directory URLs to end that
				// way before mkdir. The new name is appended to the end of entries rather than
				// sorted.
				if (screenState == 31)
					c = (FileConnection) Connector.open("file://localhost/"
							+ currentPath + newName,Connector.READ_WRITE);
				else
					c = (FileConnection) Connector.open("file://localhost/"
							+ currentPath + newName + "/", Connector.READ_WRITE);
				if (screenState == 31) {
					c.create();
					entries.addElement(newName);
				} else {
					c.mkdir();
					entries.addElement(newName + "/");
				}
				screenState = 0;
			} else if (screenState == 60) {// Получить FileConnection
				// для выделенного файла в списке
				c = (FileConnection) Connector.open("file://localhost/"
						+ ("/".equals(currentPath) ? "" : currentPath) + entries.elementAt(cursor), Connector.READ);

				// Позаботиться о дате
				Date date = new Date(c.lastModified());
				// Builds hour:minute:second, day, month name and year without zero padding, so
				// 9:05:07 prints as 9:5:7. Calendar.MONTH is 0-based, which matches the order of
				// the months array.
				currentDate = Calendar.getInstance();

				currentDate.setTime(date);
				buffer = new StringBuffer();
				buffer.append(currentDate.get(Calendar.HOUR_OF_DAY));
				buffer.append(':');
				buffer.append(currentDate.get(Calendar.MINUTE));
				buffer.append(':');
				buffer.append(currentDate.get(Calendar.SECOND));
				buffer.append(',');
				buffer.append(' ');
				buffer.append(currentDate.get(Calendar.DAY_OF_MONTH));
				buffer.append(' ');
				buffer.append(months[currentDate.get(Calendar.MONTH)]);
				buffer.append(' ');
				buffer.append(currentDate.get(Calendar.YEAR));
				infoValues[0] = buffer.toString();

				// Позаботиться о размере
				long size;
				// directorySize(true) includes subdirectories. Sizes below 1024 bytes print as
				// bytes, below 1048576 in Kb, and above that in Mb; 1536 bytes becomes "1.5 Kb".
				if (c.isDirectory())
					size = c.directorySize(true);
				else
					size = c.fileSize();
				if(size < 1024)
					infoValues[1] = Long.toString(size).concat(" Bytes");
				else if (size < 1048576)
					infoValues[1] = formatSize(size,1024) + " Kb";
				else
					infoValues[1] = formatSize(size,1048576) + " Mb";
				
				// Позаботтись о наличии места (доступного места) на диске
				size = c.availableSize();
				if(size < 1024)
					infoValues[2] = Long.toString(size).concat(" Bytes");
				else if (size < 1048576)
					infoValues[2] = formatSize(size,1024) + " Kb";
				else
					infoValues[2] = formatSize(size,1048576) + " Mb";
				
				// Attributes are read only inside a directory; the roots list shows no attribute
				// panel and leaves the cleared flags as they are.
				if(currentPath.compareTo("/") != 0)
				{
					flags[0] = c.canRead();
					flags[1] = c.canWrite();
					flags[2] = c.isHidden();
				}
			} 
			else if(screenState == 61) {
				c = (FileConnection)Connector.open("file://localhost/" + currentPath + entries.elementAt(cursor), Connector.READ_WRITE);
				c.setReadable(flags[0]);
				c.setWritable(flags[1]);
				c.setHidden(flags[2]);
				screenState = 0;
				flags[3] = false;
			}

			if (c != null) {
				c.close();
			}
			// State 60 is left as it is so the info screen keeps showing the values just loaded.
			// Every other operation returns to the browser with the cursor reset.
			if(screenState != 60) {
				cursor = 0;
				screenState = 0;
				flags[3] = false;
			}
			// Requests a repaint because this can finish after the screen was last drawn, for
			// example once drawInfo's load has completed.
			repaint();
		} catch (IOException ioe) { // загрузка записи или перечисление
			// содержимое каталога
			cursor = 0;
			screenState = 800;
			alert = new Alert("Error", ioe.getMessage(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			rightCommand = new Command("Выбрать", Command.BACK, 1);
			alert.addCommand(rightCommand);
			alert.setCommandListener(this);
			RoyalFileExplorer.getDisplay(owner).setCurrent(alert);
			busy = true;
		} catch (SecurityException e) {
			cursor = 0;
			screenState = 1100;
			alert = new Alert("Ошибка", "Ошибка при выборе!", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			rightCommand = new Command("Выбрать", Command.BACK, 1);
			alert.addCommand(rightCommand);
			alert.setCommandListener(this);
			RoyalFileExplorer.getDisplay(owner).setCurrent(alert);
			busy = true;
		} finally {
			// Closes the connection again whatever happened; a null or already-closed connection
			// lands in the catch-all.
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * At the roots list the chosen root, such as "E:/", becomes the path, and ".." is ignored.
	 * Elsewhere ".." drops the last segment: searching for "/" from length - 2 skips the trailing
	 * slash, so "E:/Music/" becomes "E:/" and "E:/" becomes "/". A folder name already ends in
	 * "/", so it is appended directly. The listing that follows needs screenState 0.
	 */
	final void enterDirectory(String filename) {
		int reverseIndex;
		if(currentPath.equals("/"))
		{
			if(filename.equals(".."))
				return;
			else
				currentPath = filename;
		}
		else if (filename.equals("..")) {
			reverseIndex = currentPath.lastIndexOf('/', currentPath.length() - 2);
			if (reverseIndex != -1)
				currentPath = currentPath.substring(0, reverseIndex + 1);
			else
				currentPath = "/";
		} else
			currentPath += filename;
		runPendingAction();
	}
	/**
	 * Mode 0 opens the selected row. Any other mode opens row 0, which the right soft key uses
	 * only after checking that it is "..".
	 */
	private void startOpenTask(int mode) {
		String openName;
		if (mode == 0)
			openName = (String) entries.elementAt(cursor);
		else
			openName = (String) entries.elementAt(0);
		new Thread(new EntryOpenTask(this, openName)).start();
	}
	/**
	 * Branches are tested in order, and leftCommand and rightCommand are whatever showPrompt,
	 * paint or the settings screen created last. A left command during the password prompt (state
	 * below 0) exits. Any other left command except in state 900 cancels back to the browser.
	 */
	public final void commandAction(Command c, Displayable d) {
		try
		{
		if (c == leftCommand && state < 0) {
			// Закрыть приложение.
			app.exit();
		} else if (c == leftCommand && screenState == 700) {
			screenState = 0;
			RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
		} else if (c == leftCommand && screenState != 900) {
			screenState = 0;
			RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
		} else if (c == leftCommand && screenState == 900) {
			screenState = 100;
			RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
		} else if (screenState == 700 && c == rightCommand) {
			String password = passwordField.getString();
			RecordStore store = null;

			// Открыть хранилище настроек
			try {
				store = RecordStore.openRecordStore("Настройки", true);
			} catch (Exception e) {
			}

			// Записать пароль
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(password);
				byte[] b = baos.toByteArray();
				store.setRecord(1, b, 0, b.length);
				baos.reset();
				baos.close();
				dos.close();
			} catch (Exception e1) {
			}
			try {
				store.closeRecordStore();
			} catch(Exception e)
			{}
			// Вернуться к списку
			screenState = 0;
			RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
		} else if(screenState == 800 && c == rightCommand) {
			// Закрытие сообщения.
			screenState = 0;
			RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
		} else if(screenState == 1100 && c == rightCommand) {
			// Закрытие сообщения.
			screenState = 0;
			cursor = 0;
			loadImages();
			currentPath = "/";
			startPendingAction();
			RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
		} else if(screenState == 1200 && c == rightCommand) {
			app.exit();
		} else if (c == rightCommand && screenState != 13 && state >= 0) {
			// Сохранить введенного пользователем имени для чуть позже ,
			// когда файл / каталог наконец будет создан
			newName = inputBox.getString();
			RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
			startPendingAction();
		} else if (c == rightCommand && screenState == 13) {
			RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
			startPendingAction();
		} else if(c == rightCommand) {
			//Пароль
			if(loadPassword().compareTo(inputBox.getString()) == 0) {
				state = 1;
				RoyalFileExplorer.getDisplay(owner).setCurrent(RoyalFileExplorer.getMainScreen(owner));
			} else {
				alert = new Alert("Неправильный пароль", 
						"Введите правильный пароль", null, AlertType.INFO);
				alert.setTimeout(alert.getDefaultTimeout());
				RoyalFileExplorer.getDisplay(owner).setCurrent(alert);
			}
		}
		}
		catch(NullPointerException e){}
	}
	/**
	 * Callers set screenState first, since the background action is chosen from that value.
	 */
	private void startPendingAction() {
		new Thread(new PendingActionTask(this)).start();
	}
	private void showPrompt() {
		// The text limit of 260 minus the path length keeps the full path within 260 characters; a
		// 20-character path allows 240. The rename box is prefilled with the current name, without
		// the trailing "/" of a folder.
		if (screenState == 11) {
			if (((String) entries.elementAt(cursor)).endsWith("/"))
				inputBox = new TextBox("Переименовать:",
						((String) entries.elementAt(cursor)).substring(0,
								((String) entries.elementAt(cursor)).length() - 1),
								260 - currentPath.length(), TextField.ANY);
			else
				inputBox = new TextBox("Переименовать:", (String) entries.elementAt(cursor),
						260 - currentPath.length(), TextField.ANY);
			leftCommand = new Command("Назад", Command.BACK, 1);
			rightCommand = new Command("Выбрать", Command.SCREEN, 1);
			inputBox.addCommand(leftCommand);
			inputBox.addCommand(rightCommand);
			inputBox.setCommandListener(this);
			RoyalFileExplorer.getDisplay(owner).setCurrent(inputBox);
		}
		else if (screenState == 12)
		{
			// Moving from 12 to 13 here is what lets commandAction recognise the confirmation and
			// lets runPendingAction's delete branch run.
			screenState = 13;// для удаления;
			if (((String) entries.elementAt(cursor)).endsWith("/"))
				alert = new Alert("Удалить", "Удалить?"
						+ ((String) entries.elementAt(cursor)).substring(0,
								((String) entries.elementAt(cursor)).length() - 1)
								+ "' ?", null, AlertType.CONFIRMATION);
			else
				alert = new Alert("Удалить", "Удалить?"
						+ ((String) entries.elementAt(cursor)) + "' ?", null,
						AlertType.CONFIRMATION);
			alert.setTimeout(Alert.FOREVER);
			leftCommand = new Command("Отмена", Command.BACK, 1);
			rightCommand = new Command("Выбрать", Command.SCREEN, 1);
			alert.addCommand(leftCommand);
			alert.addCommand(rightCommand);
			alert.setCommandListener(this);
			RoyalFileExplorer.getDisplay(owner).setCurrent(alert);
		} else if (screenState == 31 || screenState == 32) {
			if(screenState == 31)
				inputBox = new TextBox("Новый файл:", "", 260 - currentPath.length(),TextField.ANY);
			else
				inputBox = new TextBox("Новая папка:", "", 260 - currentPath.length(),TextField.ANY);
			leftCommand = new Command("Назад", Command.BACK, 1);
			rightCommand = new Command("Выбрать", Command.SCREEN, 1);
			inputBox.addCommand(leftCommand);
			inputBox.addCommand(rightCommand);
			inputBox.setCommandListener(this);
			RoyalFileExplorer.getDisplay(owner).setCurrent(inputBox);
		}
	}
	/**
	 * Uses fixed positions for a 320-pixel-high screen. When infoScroll is set, translate moves
	 * everything up by 320 minus the height; at 240 pixels that is 80, so the footer drawn at 300
	 * appears at 220.
	 */
	private void drawInfo(Graphics g) {
		g.setFont(font);
		g.setColor(0, 0, 0);
		g.fillRect(0,0, getWidth(), getHeight());
		g.setColor(255, 0, 0);
		if(infoScroll > 0)
			g.translate(0, getHeight() - 320);
		g.drawImage(headerImg, getWidth() / 2, 10, Graphics.HCENTER| Graphics.VCENTER);
		g.drawString("Инфо", 5, 0, 0);
		g.drawImage(headerImg, getWidth() / 2, 310, Graphics.HCENTER | Graphics.VCENTER);
		g.drawString("Выбрать", 5, 300, 0);
		if(flags[flagCursor - 1] && currentPath.compareTo("/") != 0)
			g.drawString("Снять", getWidth() / 2 - font.stringWidth("Снять") / 2, 300, 0);
		else if(currentPath.compareTo("/") != 0)
			g.drawString("Отметить", getWidth() / 2 - font.stringWidth("Отметить") / 2, 300, 0);
		g.drawString("Назад", getWidth() - 5 - font.stringWidth("Назад"), 300, 0);

		g.drawImage(headerImg, getWidth() / 2, 38, Graphics.HCENTER
				| Graphics.VCENTER);
		g.drawString("Подробности", getWidth() / 2
				- font.stringWidth("Подробности") / 2, 28, 0);
		g.drawImage(headerImg, getWidth() / 2, 148, Graphics.HCENTER
				| Graphics.VCENTER);
		g.drawString("Размер", getWidth() / 2
				- font.stringWidth("Размер") / 2, 138, 0);

		if(currentPath.compareTo("/") != 0)
		{
			g.drawImage(headerImg, getWidth() / 2, 218, Graphics.HCENTER
					| Graphics.VCENTER);
			g.drawString("Атрибуты", getWidth() / 2
					- font.stringWidth("Атрибуты") / 2, 208, 0);
		}
		// Each panel is a stack of nested rectangles with the green shade falling step by step,
		// framed in black afterwards. The attribute panel is drawn only inside a directory.
		for (int i = 0, j = 200; i <= 40; i++) {
			g.setColor(0, j, 0);
			j--;
			g.drawRect(1, i + (40 + 9), getWidth() - 3, (80 - i * 2));
		}
		for (int i = 0, j = 200; i <= 20; i++) {
			g.setColor(0, j, 0);
			j -= 3;
			g.drawRect(1, i + (40 + (80 + 39)), getWidth() - 3, (40 - i * 2));
		}
		if (currentPath.compareTo("/") != 0) {
			for (int i = 0, j = 200; i <= 30; i++) {
				g.setColor(0, j, 0);
				j -= 2;
				g.drawRect(1, i + 229, getWidth() - 3,
						(60 - i * 2));
			}
		}
		g.setColor(0, 0, 0);
		g.drawRect(1, 40 + 9, getWidth() - 3, (80));
		g.drawRect(1, 40 + (80 + 39), getWidth() - 3, (40));
		if (currentPath.compareTo("/") != 0)
			g.drawRect(1, 229, getWidth() - 3, 60);
		String tempStr = "";
		if (((String) entries.elementAt(cursor)).endsWith("/")) {
			String temp = ((String) entries.elementAt(cursor)).substring(0,
					((String) entries.elementAt(cursor)).length() - 1);
			temp = "Имя:" + temp;
			g.drawString(("Тип: Папка"), 5, 89, 0);
			// перенос имени на вторую строку
			for (; font.stringWidth(temp) > getWidth() - 6; ) {
				tempStr = temp.substring(temp.length() - 1) + tempStr;
				temp = temp.substring(0, temp.length() - 1);
			}
			g.drawString(temp, 5, 49, 0);
			g.drawString(tempStr, 5, 69, 0);
		} else {
			String temp = entries.elementAt(cursor).toString();
			temp = "Имя:" + temp;
			g.drawString(("Тип: Файл"), 5, 89, 0);
			for (; font.stringWidth(temp) > getWidth() - 6; ) {
				tempStr = temp.substring(temp.length() - 1) + tempStr;
				temp = temp.substring(0, temp.length() - 1);
			}
			g.drawString(temp, 5, 49, 0);
			g.drawString(tempStr, 5, 69, 0);
		}
		// The first frame of a visit requests the property load, and flags[3] stops later repaints
		// from requesting it again. The date and size lines show the previous values until the
		// load repaints.
		if (flags[3] == false) {
			startPendingAction();
			flags[3] = true;
		}
		g.drawString(("Дата:" + infoValues[0]), 5, 109, 0);
		g.drawString(("Размер:" + infoValues[1]), 5, 159, 0);
		g.drawString(("Диск:" + infoValues[2]), 5, 179, 0);
		if(currentPath.compareTo("/") != 0)
		{
			g.drawString(("Для чтения"), 25, 229, 0);
			g.drawString(("Для записи"), 25, 249, 0);
			g.drawString(("Скрыть"), 25, 269, 0);
			g.setColor(255, 255, 255);
			// Each checkbox is 15 pixels square, one per attribute row at y 231, 251 and 271. It
			// is filled when its flag is set, and the one under flagCursor gets an inner red
			// outline.
			for(int j = 1; j < 4; j++)
				g.fillRect(5, 211 + (j)*20, 15, 15);
			g.setColor(0, 0, 0);
			for(int j = 1; j < 4; j++)
				g.drawRect(5, 211 + (j)*20, 15, 15);
			for(int j = 1; j < 4; j++)
				if(flags[j - 1])
				g.fillRect(5 + 2, 211 + (j)*20 + 2, 15 - 3, 15 - 3);
			g.setColor(255, 0, 0);
			for(int j = 1; j < 4; j++)
				if(flagCursor == j)
				g.drawRect(5 + 1, 211 + (j)*20 + 1, 15 - 2, 15 - 2);
		}
		g.translate(0, 0);
	}
	/**
	 * Builds 20-pixel gradient images: a dark grey header (shade 50 falling to 5, then rising back
	 * to 45), a green selected row, a light grey row, and two 100-pixel-wide buttons. The row
	 * images span the current width, which is why the 1100 recovery rebuilds them.
	 */
	private void loadImages() {
		int i, j;
		try
		{
			goNextImg = Image.createImage("/GoNext.png");
			driveImg = Image.createImage("/Drive.png");
		}
		catch(IOException e){}
		Graphics g;
		headerImg = Image.createImage(getWidth(), 20);
		g = headerImg.getGraphics();
		for (i = 0, j = 50; i < 10; i++) {
			g.setColor(j, j, j);
			j -= 5;
			g.drawLine(0, i, getWidth(), i);
		}
		for (i = 10; i < 20; i++) {
			g.setColor(j, j, j);
			j += 5;
			g.drawLine(0, i, getWidth(), i);
		}
		g.drawLine(0, i, getWidth(), i);
		g.drawLine(getWidth() - 1, 0, getWidth() - 1, 19);
		selectedRowImg = Image.createImage(getWidth(), 20);
		g = selectedRowImg.getGraphics();
		for (i = 0, j = 200; i < 10; i++) {
			g.setColor(0, j, 0);
			j -= 5;
			g.drawLine(0, i, getWidth(), i);
		}
		for (i = 10; i < 19; i++) {
			g.setColor(0, j, 0);
			j += 5;
			g.drawLine(0, i, getWidth(), i);
		}
		g.setColor(0, 0, 0);
		g.drawLine(0, i, getWidth(), i);
		g.drawLine(getWidth() - 1, 0, getWidth() - 1, 19);
		rowImg = Image.createImage(getWidth(), 20);
		g = rowImg.getGraphics();
		for (i = 0, j = 245; i < 10; i++) {
			g.setColor(j, j, j);
			j -= 5;
			g.drawLine(0, i, getWidth(), i);
		}
		for (i = 10; i < 19; i++) {
			g.setColor(j, j, j);
			j += 5;
			g.drawLine(0, i, getWidth(), i);
		}
		g.setColor(0, 0, 0);
		g.drawLine(0, i, getWidth(), i);
		g.drawLine(getWidth() - 1, 0, getWidth() - 1, 19);
		
		normalBtnImg = Image.createImage(100, 20);
		g = normalBtnImg.getGraphics();
		for (i = 0, j = 245; i < 10; i++) {
			g.setColor(j, j, j);
			j -= 5;
			g.drawLine(0, i, 100, i);
		}
		for (i = 10; i < 19; i++) {
			g.setColor(j, j, j);
			j += 5;
			g.drawLine(0, i, 100, i);
		}
		g.setColor(0, 0, 0);
		g.drawLine(0, i, 100, i);
		selectedBtnImg = Image.createImage(100, 20);
		g = selectedBtnImg.getGraphics();
		for (i = 0, j = 200; i < 10; i++) {
			g.setColor(0, j, 0);
			j -= 5;
			g.drawLine(0, i, 100, i);
		}
		for (i = 10; i < 19; i++) {
			g.setColor(0, j, 0);
			j += 5;
			g.drawLine(0, i, 100, i);
		}
		g.setColor(0, 0, 0);
		g.drawLine(0, i, 100, i);
	}
	/**
	 * Reads record 1 into a 400-byte buffer. The stream can be built before the read because
	 * ByteArrayInputStream reads the array itself as it is filled. A missing store, a missing
	 * record or a record too large for the buffer all end with an empty string, which callers
	 * treat as "no password".
	 */
	private static String loadPassword() {
		
		RecordStore store = null;
		String str = "";

		try {
			store = RecordStore.openRecordStore("Настройки", false);
		} catch (Exception e) {
		}
		try {
			byte[] b = new byte[400];
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			store.getRecord(1, b, 0);
			str = dis.readUTF();
			bais.reset();
		} catch (Exception e) {
		}
		
		try {
			store.closeRecordStore();
		}
		catch(Exception e){}
		
		return str;		
	}
	/**
	 * Prints the quotient, then up to two fractional digits, truncated, with no trailing zero.
	 * For example, 1536 / 1024 leaves 512, which is 50 hundredths of 1024, so the result is
	 * "1.5"; 1100 leaves 76, which is 7 hundredths, giving "1.07".
	 */
	private static String formatSize(long size, int power)
	{
		String retStr = Long.toString(size / power);
		// Multiplies the remainder before dividing so the fraction survives integer division. A
		// remainder of 5 hundredths yields "1.05", since the tenths digit 0 is still written.
		long hundredths = size % power * 100 / power;
		if(hundredths > 0)
		{
			retStr += ("." + Long.toString(hundredths / 10));
			if(hundredths % 10 > 0)
				retStr += Long.toString(hundredths % 10);
		}

		return retStr;
	}
	//------------------for pasting---------------
	static String getClipPath(FileExplorerCanvas canvas)
	{
		return canvas.clipPath;
	}
	static String getClipName(FileExplorerCanvas canvas)
	{
		return canvas.clipName;
	}
	/**
	 * Copies path + name into currentPath under the same name. create throws IOException if the
	 * target already exists, which shows the state 800 alert. The gauge advances by one for each
	 * read of up to 1024 bytes. On success the name is appended to the list and the canvas is
	 * shown again. A SecurityException is ignored and leaves the progress form on screen.
	 */
	static void copyFile(FileExplorerCanvas canvas, String path, String name)
	{
		try
		{
			FileConnection cIn = (FileConnection)Connector.open("file://localhost/"
					+ path + name, Connector.READ);
			FileConnection cOut = (FileConnection)Connector.open("file://localhost/"
					+ canvas.currentPath + name, Connector.READ_WRITE);
			cOut.create();
			InputStream is = cIn.openInputStream();
			OutputStream os = cOut.openOutputStream();
			byte chunk[] = new byte[1024];
			int byteCount;
			int k = 0;
			canvas.progressGauge = new Gauge("Копирование Подождите, пожалуйста .. ", false,
					Math.max(1, (int) (cIn.fileSize() / 1024)), 0);
			canvas.form = new Form("");
			canvas.form.append(canvas.progressGauge);
			RoyalFileExplorer.getDisplay(canvas.owner).setCurrent(canvas.form);
			canvas.busy = true;
			// read returns -1 at the end of the stream, so the loop stops at the first read that
			// returns no bytes.
			while((byteCount = is.read(chunk)) > 0)
			{
				os.write(chunk, 0, byteCount);
				k++;
				canvas.progressGauge.setValue(k);
			}
			
			is.close();
			os.close();
			cIn.close();
			cOut.close();
			canvas.entries.addElement(name);
			canvas.busy = false;
			RoyalFileExplorer.getDisplay(canvas.owner).setCurrent(RoyalFileExplorer.getMainScreen(canvas.owner));
		}
		catch (IOException ioe)
		{
			canvas.screenState = 800;
			canvas.alert = new Alert("Error", ioe.getMessage(), null, AlertType.ERROR);
			canvas.alert.setTimeout(Alert.FOREVER);
			canvas.rightCommand = new Command("Выбрать", Command.BACK, 1);
			canvas.alert.addCommand(canvas.rightCommand);
			canvas.alert.setCommandListener(canvas);
			RoyalFileExplorer.getDisplay(canvas.owner).setCurrent(canvas.alert);
			canvas.busy = true;
		}
		catch (SecurityException se)
		{
		}
	}
}
