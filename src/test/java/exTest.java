/*
 * JUnit tests that start one emulator for the whole class and check the book MIDlet through what
 * its canvas draws and the state it keeps. Before each test the shared static settings and the
 * canvas are reset to the start menu. Helpers run work on the display's serial queue with on(),
 * paint frames into an off-screen image while recording each string drawn, and send keys and
 * commands the way the device would. Because the MIDlet, its canvas and the in-memory record
 * stores persist across tests, each test relies on backToStart and on starting from the menu.
 */
import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.ui.CommandUI;

/** Drives the MIDlet in MicroEmulator's headless phone: every key, command and paint on its event thread. */
public class exTest {
	/**
	 * Static because the emulator is started once in startApp; every test shares this MIDlet and
	 * its canvas.
	 */
	static ex midlet;
	static runex rn;
	/**
	 * Written only by paint on the event thread; tests read copies taken after on() has waited on
	 * its latch.
	 */
	static List<String> drawn = new ArrayList<String>();

	@BeforeClass
	public static void startApp() {
		System.setProperty("java.awt.headless", "true");
		// Record stores live in memory, so a run starts with no saved notes, and ex is loaded by
		// the system class loader, which lets the cast below and reads of ex's static fields reach
		// the same class the test sees.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ex" });
		midlet = (ex) MIDletBridge.getCurrentMIDlet();
		rn = midlet.rn;
	}

	@Before
	public void backToStart() throws Exception {
		// Restores what tests change: medium font, run_sk 30, nextf on, the picture centred at
		// monX / 2 and no menu; runex2(0, 0) then gives the start screen that startShowsTheMenu
		// checks.
		on(() -> {
			ex.font_size = Font.SIZE_MEDIUM; ex.run_sk = 30; ex.nextf = true;
			rn.aposX = 0; rn.posX = rn.monX / 2; rn.menu = null;
			rn.runex2(0, 0);
			midlet.disp.setCurrent(rn);
		});
		// Drawing until a frame has strings leaves rn.menu built before a test reads it.
		screen();
	}

	/** Runs r on the emulator's event thread, waits for it and rethrows what it threw. */
	static void on(Runnable r) throws Exception {
		// An array, so the lambda can store what was thrown; a captured local would have to be
		// effectively final.
		Throwable[] thrown = { null };
		CountDownLatch done = new CountDownLatch(1);
		midlet.disp.callSerially(() -> {
			// Catching Throwable lets a failed assertion inside r still reach countDown, so await
			// cannot block for good.
			try { r.run(); } catch (Throwable t) { thrown[0] = t; }
			done.countDown();
		});
		done.await();
		// Rethrown on the test thread, so JUnit reports a failure that happened on the event
		// thread.
		if (thrown[0] != null) throw new AssertionError(thrown[0]);
	}

	/** One frame, on the event thread; drawn then holds its strings. */
	static void paint() {
		drawn.clear();
		// A fresh monX by monY image each frame, clipped to the whole screen; only the strings are
		// kept, and the pixels are discarded.
		Graphics2D g = new BufferedImage(rn.monX, rn.monY, BufferedImage.TYPE_INT_RGB).createGraphics();
		g.setClip(0, 0, rn.monX, rn.monY);
		rn.paint(new J2SEDisplayGraphics(g, null) {
			public void drawString(String s, int x, int y, int anchor) { drawn.add(s); }
		});
	}

	/** The strings of the next frame that draws any; the menu redraws only every sixth frame after a move. */
	static List<String> screen() throws Exception {
		// Seven tries cover the six-frame redraw cycle; if no frame draws text, an empty list is
		// returned.
		for (int i = 0; i < 7; i++) {
			on(exTest::paint);
			if (!drawn.isEmpty()) break;
		}
		return new ArrayList<String>(drawn);
	}

	/** A key held for one frame, as the device sends it; the strings of that frame. */
	static List<String> key(int action) throws Exception {
		screen();
		// The code comes from the game action, so tests do not depend on the device's key map.
		int code = rn.getKeyCode(action);
		// Press, one frame and release go in one task, so nothing else runs while the key is held.
		on(() -> { rn.keyPressed(code); paint(); rn.keyReleased(code); });
		return new ArrayList<String>(drawn);
	}

	/** Moves the menu's cursor to item and presses FIRE. */
	static void pick(int item) throws Exception {
		while (rn.menu.kurs < item) key(Canvas.DOWN);
		while (rn.menu.kurs > item) key(Canvas.UP);
		// Reached once the loops have stepped kurs to item one key at a time; UP at item 0 leaves
		// kurs at 0.
		key(Canvas.FIRE);
	}

	/** Delivers the current screen's command with this label, as the device does. */
	static void command(String label) throws Exception {
		on(() -> {
			// Goes through the emulator's display access, the path a soft key takes, so the
			// screen's own listener receives the command.
			DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
			for (Object ui : da.getCurrentUI().getCommandsUI())
				if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
					da.commandAction(((CommandUI) ui).getCommand(), da.getCurrent());
					return;
				}
			fail("no command " + label);
		});
	}

	/** The screen shown once the event thread has handled what is queued. */
	static Displayable current() throws Exception {
		// The empty task flushes what is already queued, such as a setCurrent made by a command,
		// before the screen is read.
		on(() -> {});
		return midlet.disp.getCurrent();
	}

	/** Opens a book of this text on the class path, read through read2 as runex.paint reads a book. */
	static void open(String name, String text) throws Exception {
		// The directory of the compiled test classes is on the class path, so read2 can find the
		// file by its bare name.
		File dir = new File(exTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { out.write(text.getBytes("UTF-8")); }
		on(() -> { rn.runex2(0, 1); rn.reader.read2(name, rn.monX / 4); rn.theread = 1; });
	}

	static String lines(int from, int to) {
		StringBuilder b = new StringBuilder();
		// For example, lines(0, 2) gives "строка 0\nстрока 1\n".
		for (int i = from; i < to; i++) b.append("строка ").append(i).append('\n');
		return b.toString();
	}

	@Test
	public void startShowsTheMenu() throws Exception {
		List<String> items = new ArrayList<String>(Arrays.asList("Откровения и свидетельства"));
		items.addAll(Arrays.asList(ex.mygroup));
		items.addAll(Arrays.asList("Заметки", "Настройки", "Еще книги"));
		assertEquals(items, screen());
	}

	@Test
	public void menuMovesAndStopsAtTheTop() throws Exception {
		key(Canvas.UP);
		assertEquals(0, rn.menu.kurs);
		key(Canvas.DOWN);
		assertEquals(1, rn.menu.kurs);
	}

	@Test
	public void bookIsDecodedAndWrapped() throws Exception {
		pick(2);
		assertEquals(Arrays.asList(ex.mygroup[2]), screen());
		// Twelve numbered words become one long paragraph followed by a second line; joining the
		// wrapped lines with spaces must give back the same text.
		String words = lines(0, 12).trim().replace('\n', ' ') + "\nконец книги";
		open("wrap.txt", words);
		List<String> shown = screen();
		assertTrue(shown.size() > 2);
		for (String line : shown) assertTrue(line, rn.reader.ft0.stringWidth(line) < rn.monX);
		assertEquals(words.replace('\n', ' '), String.join(" ", shown));
	}

	@Test
	public void bookScrollsByLines() throws Exception {
		open("scroll.txt", lines(0, 60));
		assertEquals("строка 0", screen().get(0));
		key(Canvas.DOWN);
		assertEquals("строка 1", screen().get(0));
		key(Canvas.UP);
		assertEquals("строка 0", screen().get(0));
	}

	@Test
	public void pictureMovesTwoPixelsAFrameToTheEdge() throws Exception {
		pick(0);
		int[] x = new int[2];
		int right = rn.getKeyCode(Canvas.RIGHT);
		// The key only starts the move; posX is read before and after a single paint to show the
		// two-pixel step.
		on(() -> { rn.keyPressed(right); rn.keyReleased(right); x[0] = rn.posX; paint(); x[1] = rn.posX; });
		assertEquals(x[0] + 2, x[1]);
		// Stops early once posX reaches monX; the extra frame then shows that it stays at the edge
		// instead of passing it.
		for (int i = 0; i < 100 && rn.posX < rn.monX; i++) screen();
		screen();
		assertEquals(rn.monX, rn.posX);
	}

	@Test
	public void fireAndMenuCommandGoBack() throws Exception {
		int fire = rn.getKeyCode(Canvas.FIRE);
		// Two presses with one frame between them and no release.
		on(() -> { rn.keyPressed(fire); paint(); rn.keyPressed(fire); });
		assertEquals(1, rn.mode);
		for (int i = 0; i < 6; i++) screen();
		key(Canvas.FIRE);
		assertEquals("Откровения и свидетельства", screen().get(0));
		key(Canvas.FIRE);
		assertEquals(1, rn.mode);
		command("menu");
		assertEquals("Откровения и свидетельства", screen().get(0));
	}

	@Test
	public void autoContinueOpensTheNextBookButNotPastTheLast() throws Exception {
		pick(0);
		List<String> shown = null;
		// At most five DOWNs, stopping on the key whose frame shows the next book's title.
		for (int i = 0; i < 5 && rn.bookIndex == 0; i++) shown = key(Canvas.DOWN);
		assertEquals(Arrays.asList(ex.mygroup[1]), shown);
		on(() -> { ex.nextf = false; rn.runex2(0, 1); });
		for (int i = 0; i < 5; i++) key(Canvas.DOWN);
		assertEquals(0, rn.bookIndex);
		on(() -> { ex.nextf = true; rn.runex2(5, 1); });
		for (int i = 0; i < 5; i++) key(Canvas.DOWN);
		assertEquals(5, rn.bookIndex);
	}

	static String note() throws Exception {
		// Opened without create; exactly one record means the second save replaced the first
		// rather than adding to it.
		RecordStore rs = RecordStore.openRecordStore("1", false);
		assertEquals(1, rs.getNumRecords());
		String s = new String(rs.getRecord(1));
		rs.closeRecordStore();
		return s;
	}

	@Test
	public void notesAreSavedAndShown() throws Exception {
		pick(6);
		TextBox box = (TextBox) current();
		assertEquals("", box.getString());
		on(() -> box.setString("первая"));
		command("Сохранить");
		assertSame(rn, current());
		assertEquals("первая", note());
		key(Canvas.FIRE);
		TextBox again = (TextBox) current();
		assertEquals("первая", again.getString());
		on(() -> again.setString("вторая"));
		command("Сохранить");
		assertEquals("вторая", note());
	}

	@Test
	public void settingsApplyAndFirstChoicesKeep() throws Exception {
		pick(7);
		assertTrue(current() instanceof Form);
		// Index 2 in each group; the asserts below expect a large font, run_sk 50 and nextf off.
		on(() -> { rn.f_s.setSelectedIndex(2, true); rn.r_s.setSelectedIndex(2, true); rn.r_n.setSelectedIndex(2, true); });
		command("Сохранить");
		assertSame(rn, current());
		// Reopening the form and saving unchanged checks that the earlier choices were kept.
		key(Canvas.FIRE);
		command("Сохранить");
		assertEquals(Font.SIZE_LARGE, ex.font_size);
		assertEquals(50, ex.run_sk);
		assertFalse(ex.nextf);
		pick(0);
		assertEquals(Font.SIZE_LARGE, rn.reader.ft0.getSize());
	}

	@Test
	public void moreBooksAsksTheDeviceAndKeepsRunning() throws Exception {
		List<String> asked = new Vector<String>();
		// A Vector because the listener may be called from a thread other than the test's.
		Message.addListener((level, title, text, t) -> asked.add(title + " " + text));
		pick(8);
		// Polls for up to about two seconds.
		for (int i = 0; i < 100 && asked.isEmpty(); i++) Thread.sleep(20);
		assertTrue(asked.toString(), asked.toString().contains("http://books.example"));
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals("Откровения и свидетельства", screen().get(0));
	}

	@Test
	public void emptyBookShowsTheErrorText() throws Exception {
		open("empty.txt", "");
		assertTrue(screen().get(0).startsWith("Ошибка."));
	}

	@Test
	public void lastLineIsShownWithAndWithoutNewline() throws Exception {
		// The same book, without and then with a final newline.
		for (String end : new String[] { "", "\n" }) {
			open("end.txt", "время58\nслово59 КОНЕЦ1" + end);
			assertEquals(Arrays.asList("время58", "слово59 КОНЕЦ1"), screen());
		}
	}

	@Test
	public void longBookReadsBackAndForthToItsEnd() throws Exception {
		// 9750 bytes: the book ends in the last 1000 bytes of its first window.
		open("short.txt", lines(0, 580));
		// Keeps the top line of the last frame drawn while the first book was still open.
		String top = "";
		for (int i = 0; i < 700 && rn.bookIndex == 0; i++) {
			List<String> shown = key(Canvas.DOWN);
			if (rn.bookIndex == 0) top = shown.get(0);
		}
		assertEquals("строка 579", top);
		open("long.txt", lines(0, 1000));
		List<String> tops = new ArrayList<String>();
		for (int i = 0; i < 600; i++) tops.add(key(Canvas.DOWN).get(0));
		for (int i = 0; i < 300; i++) key(Canvas.UP);
		while (rn.bookIndex == 0 && tops.size() < 2000) {
			List<String> shown = key(Canvas.DOWN);
			if (rn.bookIndex == 0) tops.add(shown.get(0));
		}
		assertEquals((lines(0, 600) + lines(300, 1000)).trim(), String.join("\n", tops));
		// Going past the end opens book 1, because backToStart turned nextf on.
		assertEquals(1, rn.bookIndex);
	}
}
