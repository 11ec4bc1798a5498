import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import processing.core.PVector;

/** The sketch's World and Unit, with the fields that setup() sets. */
public class WorldTest extends MIT4_112F12_Code_Ex1_PH {

	@Before
	public void setFieldsAsSetupDoes() {
		width = 1000;
		height = 750;
		minDistDir = new float[] { 70, 50, 30 };
		pairings = new int[] { 0, 0, 1, 1, 2, 2 };
	}

	/** A world of resting units, each given as x, y and angle. */
	World world(float... xyAng) {
		num = xyAng.length / 3;
		w = new World(num, minDistDir);
		for (int i = 0; i < num; i++) {
			w.addUnits(i, new Unit(new PVector(xyAng[3 * i], xyAng[3 * i + 1], 0), new PVector(0, 0), xyAng[3 * i + 2], i));
		}
		return w;
	}

	/** Unit 0 at (100, 100) with arm 0 pointing right, its tip at (125, 100); unit 1 as given. */
	World linked(float x, float y, float ang) {
		world(100, 100, 0, x, y, ang).units[0].connections(w);
		return w;
	}

	@Test
	public void armTipsLinkOnlyWhenCloseMatchingAndLinedUp() {
		World facing = linked(160, 102, PI);
		assertEquals(2, facing.conn.size());
		assertSame(facing.units[0], facing.conn.get(0));
		assertSame(facing.units[1], facing.conn.get(1));
		assertArrayEquals(new int[] { 0, 0 }, facing.units[0].posit.get(0));

		assertTrue(linked(135, 75, HALF_PI).conn.isEmpty());
		assertTrue(linked(160, 102, PI / 3).conn.isEmpty());
		assertTrue(linked(230, 102, PI).conn.isEmpty());
	}

	@Test
	public void linkedUnitsTakeACopyOfTheirPartnersMotion() {
		World facing = linked(160, 102, PI);
		Unit first = facing.units[0];
		Unit partner = facing.units[1];
		partner.vel = new PVector(1, 2);
		partner.angvel = 0.3f;
		facing.sticky_pairs();
		assertEquals(new PVector(1, 2), first.vel);
		assertEquals(0.3f, first.angvel, 0);
		partner.vel.x = 5;
		assertEquals(1, first.vel.x, 0);
	}

	@Test
	public void everyOtherUnitPullsAndTurns() {
		World two = world(100, 100, 0.5f, 160, 100, 0);
		assertEquals(0.159f, two.compute_attraction(null, new PVector(), new PVector(10, 0), 5, 1, 0, 0).mag(), 0.001f);
		assertEquals(1, two.compute_attraction(null, new PVector(), new PVector(1, 0), 5, 1, 0, 0).mag(), 1e-6f);

		Unit first = two.units[0];
		first.compute_acceleration();
		assertNotEquals(0, first.vel.mag(), 0);
		assertNotEquals(Math.rint(first.angvel), first.angvel, 1e-4);
	}

	@Test
	public void unitsTurnBackOnlyMoreThan20PixelsOutside() {
		Unit unit = world(width + 20, -20, 0).units[0];
		unit.vel = new PVector(1, -1);
		unit.boundary();
		assertEquals(new PVector(1, -1), unit.vel);
		unit.loc = new PVector(width + 21, -21);
		unit.boundary();
		assertEquals(new PVector(-1, 1), unit.vel);
	}
}
