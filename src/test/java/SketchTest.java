/*
 * Starts a subclass of the sketch with PApplet.runSketch inside a temporary sketch folder, then
 * drives it from the test thread with posted key events and polled waits. The subclass keeps a
 * copy of each unit's location as it was right after setup, so later frames can be compared
 * against it. It also turns an exit request into a flag, so the tests can watch for quitting and
 * clean up afterwards. Every test must call start() first, and stop() runs after each test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.opengl.PGraphics3D;

/** Runs the sketch as main() starts it, under the display that xvfb-run gives. */
public class SketchTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class Sketch extends MIT4_112F12_Code_Ex1_PH {
		PVector[] placed;
		volatile boolean exitAsked;

		public void setup() {
			super.setup();
			// Copies are taken after super.setup() so they hold the starting positions; loc.get()
			// returns a copy, so later movement of loc does not change them.
			placed = new PVector[num];
			for (int i = 0; i < num; i++) {
				placed[i] = w.units[i].loc.get();
			}
		}

		/**
		 * Replaces the real exit step, so a request to quit only sets a flag that await() can
		 * poll.
		 */
		protected void exitActual() {
			exitAsked = true;
		}
	}

	Sketch sketch = new Sketch();

	void start() {
		// The sketch path points at the temporary folder, so output.pdf is written there.
		PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc",
				"--sketch-path=" + folder.getRoot(), "MIT4_112F12_Code_Ex1_PH" }, sketch);
		// Reaching frame 5 means setup has finished and draw has run several times.
		awaitFrame(5);
	}

	void await(BooleanSupplier condition) {
		// Polls every 20 ms and fails after 60 seconds rather than hanging the build.
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void awaitFrame(int frame) {
		await(() -> sketch.frameCount >= frame);
	}

	void press(char key) {
		// postEvent queues the key press for the sketch's own thread, which handles it on a later
		// frame; the native event and keyCode are left empty.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, 0));
	}

	/** Presses 'p' and checks that output.pdf is complete and holds lines, and that the sketch asked to exit. */
	void pSavesTheDrawing() throws Exception {
		press('p');
		await(() -> sketch.exitAsked);
		byte[] pdf = Files.readAllBytes(new File(folder.getRoot(), "output.pdf").toPath());
		// ISO-8859-1 maps each byte to exactly one char, so the PDF markers can be checked with
		// string methods.
		String file = new String(pdf, "ISO-8859-1");
		assertTrue(file.startsWith("%PDF"));
		assertTrue(file.trim().endsWith("%%EOF"));
		PdfReader reader = new PdfReader(pdf);
		String content = new String(reader.getPageContent(1), "ISO-8859-1");
		reader.close();
		// " l" followed by a newline is the PDF line-to operator, so the page holds drawn lines.
		assertTrue(content.contains(" l\n"));
	}

	@After
	public void stop() {
		// frame is null if start() never ran; after 'p' the flag is already set, so the wait
		// returns at once.
		if (sketch.frame != null) {
			sketch.exit();
			await(() -> sketch.exitAsked);
			sketch.frame.dispose();
		}
	}

	@Test
	public void startsAndAnimatesTheUnits() {
		start();
		assertTrue(sketch.g instanceof PGraphics3D);
		assertEquals(1000, sketch.width);
		assertEquals(750, sketch.height);
		assertArrayEquals(new int[] { 0, 0, 1, 1, 2, 2 }, sketch.pairings);
		for (int i = 0; i < sketch.num; i++) {
			// Each unit must have moved since setup.
			assertNotEquals(sketch.placed[i], sketch.w.units[i].loc);
		}
		// Three more frames show the animation keeps running.
		awaitFrame(sketch.frameCount + 3);
	}

	@Test
	public void pEndsTheRecordingAndQuits() throws Exception {
		start();
		pSavesTheDrawing();
	}

	@Test
	public void qRestartsTheRecordingAndOtherKeysDoNothing() throws Exception {
		start();
		// getRaw() returns the recorder attached with beginRaw; 'x' must leave that same object in
		// place, while 'q' must replace it.
		PGraphics first = sketch.g.getRaw();
		assertNotNull(first);
		press('x');
		awaitFrame(sketch.frameCount + 3);
		assertSame(first, sketch.g.getRaw());
		assertFalse(sketch.exitAsked);
		press('q');
		await(() -> sketch.g.getRaw() != first);
		assertNotNull(sketch.g.getRaw());
		pSavesTheDrawing();
	}
}
