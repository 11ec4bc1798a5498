/*
 * Extends the sketch so its World and Unit classes can be built directly without opening a window.
 * setFieldsAsSetupDoes() fills in the fields those classes read, and world() and linked() lay out
 * resting units. Two-dimensional line() calls are collected into drawn, while 3D lines and stroke
 * are ignored. The tests then check link forming, link drawing, copied motion, the pull and turn
 * between units, and the edge bounce.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import processing.core.PVector;

/** The sketch's World and Unit, with the fields that setup() sets. */
public class WorldTest extends MIT4_112F12_Code_Ex1_PH {

	/** The links that display() draws, as x1, y1, x2, y2; arms and strokes go nowhere. */
	final List<float[]> drawn = new ArrayList<float[]>();

	@Override
	public void line(float x1, float y1, float x2, float y2) {
		drawn.add(new float[] { x1, y1, x2, y2 });
	}

	@Override
	public void line(float x1, float y1, float z1, float x2, float y2, float z2) {
	}

	@Override
	public void stroke(float r, float g, float b, float alpha) {
	}

	@Before
	public void setFieldsAsSetupDoes() {
		// The same size and tables that SketchTest finds after a real setup.
		width = 1000;
		height = 750;
		minDistDir = new float[] { 70, 50, 30 };
		pairings = new int[] { 0, 0, 1, 1, 2, 2 };
	}

	/** A world of resting units, each given as x, y and angle. */
	World world(float... xyAng) {
		// Integer division ignores any leftover values; for example, 7 values give 2 units.
		num = xyAng.length / 3;
		w = new World(num, minDistDir);
		for (int i = 0; i < num; i++) {
			// Each unit starts with zero velocity, and its index is passed as the last argument.
			w.addUnits(i, new Unit(new PVector(xyAng[3 * i], xyAng[3 * i + 1], 0), new PVector(0, 0), xyAng[3 * i + 2], i));
		}
		return w;
	}

	/** Unit 0 at (100, 100) with arm 0 pointing right, its tip at (125, 100); unit 1 as given. */
	World linked(float x, float y, float ang) {
		// connections() is called on unit 0 only.
		world(100, 100, 0, x, y, ang).units[0].connections(w);
		return w;
	}

	@Test
	public void armTipsLinkOnlyWhenCloseMatchingAndLinedUp() {
		// Turned by PI, unit 1's arm 0 points back toward unit 0, and its tip lands about 10
		// pixels from (125, 100).
		World facing = linked(160, 102, PI);
		assertEquals(2, facing.conn.size());
		assertSame(facing.units[0], facing.conn.get(0));
		assertSame(facing.units[1], facing.conn.get(1));
		assertArrayEquals(new int[] { 0, 0 }, facing.units[0].posit.get(0));

		// The three failing cases are: the arm turned by a quarter turn, the arm at PI/3, and the
		// arm 70 pixels further along x.
		assertTrue(linked(135, 75, HALF_PI).conn.isEmpty());
		assertTrue(linked(160, 102, PI / 3).conn.isEmpty());
		assertTrue(linked(230, 102, PI).conn.isEmpty());
	}

	@Test
	public void eachLinkIsDrawnToItsOwnPartner() {
		World three = world(100, 100, 0, 160, 102, PI, 70, 151.96f, PI);
		three.units[0].connections(three);
		three.display();
		assertEquals(2, drawn.size());
		// The first link joins unit 0's tip (125, 100) to unit 1's tip (135, 102).
		assertArrayEquals(new float[] { 125, 100, 135, 102 }, drawn.get(0), 1e-3f);
		PVector armOneTip = three.units[2].ends[1];
		// The second link must end at unit 2's own arm tip and not at the first partner.
		assertArrayEquals(new float[] { 87.5f, 121.65f, armOneTip.x, armOneTip.y }, drawn.get(1), 1e-2f);
	}

	@Test
	public void linkedUnitsTakeACopyOfTheirPartnersMotion() {
		World facing = linked(160, 102, PI);
		Unit first = facing.units[0];
		Unit partner = facing.units[1];
		// The partner's motion is set after linking, so only sticky_pairs() can pass it on.
		partner.vel = new PVector(1, 2);
		partner.angvel = 0.3f;
		facing.sticky_pairs();
		assertEquals(new PVector(1, 2), first.vel);
		assertEquals(0.3f, first.angvel, 0);
		// Changing the partner afterwards leaves first unchanged, which shows first holds a copy
		// and not the same PVector.
		partner.vel.x = 5;
		assertEquals(1, first.vel.x, 0);
	}

	@Test
	public void everyOtherUnitPullsAndTurns() {
		World two = world(100, 100, 0.5f, 160, 100, 0);
		// With these arguments, an offset of 10 gives a magnitude of about 0.159, and an offset of
		// 1 gives 1.
		assertEquals(0.159f, two.compute_attraction(null, new PVector(), new PVector(10, 0), 5, 1, 0, 0).mag(), 0.001f);
		assertEquals(1, two.compute_attraction(null, new PVector(), new PVector(1, 0), 5, 1, 0, 0).mag(), 1e-6f);

		Unit first = two.units[0];
		// With a second unit present, a single call changes both the velocity and the angular
		// velocity.
		first.compute_acceleration();
		assertNotEquals(0, first.vel.mag(), 0);
		assertNotEquals(0, first.angvel, 0);

		float turn = two.compute_torque(new PVector(), new PVector(40, 10), new PVector(25, 0), 5, 1, 0, 0);
		assertNotEquals(0, turn, 0);
		// Mirroring the second point across the x axis, with the other arguments shown, gives a
		// torque of the same size and the opposite sign.
		assertEquals(-turn, two.compute_torque(new PVector(), new PVector(40, -10), new PVector(25, 0), 5, 1, 2, 0), 1e-9f);
	}

	@Test
	public void unitsTurnBackOnlyMoreThan20PixelsOutside() {
		// At exactly 20 pixels past the right and top edges, the velocity stays as it is; at 21
		// pixels, both components reverse.
		Unit unit = world(width + 20, -20, 0).units[0];
		unit.vel = new PVector(1, -1);
		unit.boundary();
		assertEquals(new PVector(1, -1), unit.vel);
		unit.loc = new PVector(width + 21, -21);
		unit.boundary();
		assertEquals(new PVector(-1, 1), unit.vel);
	}
}
