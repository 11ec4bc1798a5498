/*
 * Simulates a hundred three-armed units drifting in a 1000 by 750 window and draws links between
 * arms that come close and point at each other. Each frame the World moves every unit, adds forces
 * and torque from every arm end of every other unit, then searches for links, which fill the conn
 * and allconn lists. sticky_pairs consumes allconn in the same update, and display draws and
 * empties conn, so links last one frame. The first frame starts raw PDF recording; pressing p ends
 * it and quits.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class MIT4_112F12_Code_Ex1_PH extends PApplet {

	/**
	 * Unit count for setup and the outer loop of compute_acceleration; it must equal the length of
	 * the World's unit array.
	 */
	int num = 100;
	World w;
	float minimumDistance = 20;
	float minimumDistance1 = 10;
	/**
	 * Link distance limits, indexed by the searching unit's arm: arm 0 links within 70, arm 1
	 * within 50, arm 2 within 30.
	 */
	float[] minDistDir;
	int[] pairings;
	int number = 0;
	/**
	 * Starts true so the first draw opens the PDF; q sets it again, which opens a new recording on
	 * the next frame.
	 */
	boolean record = true;
	boolean endrecord = false;
	int counter = 0;

	public void setup() {
		size(1000, 750, "processing.opengl.PGraphics3D");
		background(255);
		smooth();

		minDistDir = new float[3];
		minDistDir[0] = 70;
		minDistDir[1] = 50;
		minDistDir[2] = 30;

		// pairings is read as three (i, k) arm pairs, (0,0), (1,1) and (2,2), each picking a
		// repulse factor in compute_acceleration.
		final int MINBOND = 0;
		final int MIDBOND = 1;
		final int MAXBOND = 2;
		pairings = new int[6];
		pairings[0] = MINBOND;
		pairings[1] = MINBOND;
		pairings[2] = MIDBOND;
		pairings[3] = MIDBOND;
		pairings[4] = MAXBOND;
		pairings[5] = MAXBOND;

		w = new World(num, minDistDir);

		for (int i = 0; i < num; i++) {
			// Start positions lie inside the window at z 0; each velocity component is drawn from
			// [-0.5, 0.5).
			PVector loc = new PVector(random(0, width), random(0, height), 0);
			PVector vel = new PVector(random(-0.5f, 0.5f), random(-0.5f, 0.5f));
			// ang is in [0, 2π) and gets a random sign, so the start angle lies in (-2π, 2π).
			float ang = random(0, TWO_PI);
			int a = 1;
			if(random(-1.f, 1.f) < 0)
				a = -1;
			// id equals the array index, which compute_acceleration relies on to skip the unit
			// itself.
			w.addUnits(i, new Unit(loc, vel, a * ang, i));
		}

	}

	public void draw() {

		counter = 0;

		// Clearing the flag right after beginRaw keeps the recording from being reopened every
		// frame.
		if (record) {
			beginRaw(PDF, "output.pdf");
			record = false;
		}

		// Update runs before display so the links found this frame are drawn before display clears
		// them.
		w.update();
		w.display();

		// Ends the recording before exit so the PDF is written out.
		if (endrecord) {
			endRaw();
			endrecord = false;
			exit();
		}
		counter++;
	}

	public void keyPressed() {

		if (key == 'q') {
			record = true;
		}
		if (key == 'p') {
			endrecord = true;
		}

	}

	class World {

		Unit[] units;
		ArrayList<Unit> conn;
		ArrayList<Unit> conn1;
		/**
		 * All three slots refer to the one conn list, not to separate lists.
		 */
		ArrayList[] master_conn;
		int leng = 15;
		/**
		 * Holds each link's pair array until sticky_pairs runs at the end of the same update.
		 */
		ArrayList<Unit[]> allconn;

		World(int n, float[] d) {

			this.units = new Unit[n];

			conn = new ArrayList<Unit>();
			master_conn = new ArrayList[3];

			allconn = new ArrayList<Unit[]>();

			for (int i = 0; i < 3; i++) {
				master_conn[i] = conn;
			}

			conn1 = new ArrayList<Unit>();
		}

		public void addUnits(int i, Unit u) {

			units[i] = u;
		}

		/**
		 * Each unit bounces, moves and accelerates in one pass, so later units read the already
		 * moved ends of earlier ones; links are searched only after every unit has moved.
		 */
		public void update() {

			for (int i = 0; i < units.length; i++) {
				units[i].boundary();
				units[i].update();
				units[i].compute_acceleration();
			}
			for (int i = 0; i < units.length; i++) {
				units[i].connections(this);
			}
			sticky_pairs();
		}

		public void display() {

			for (int i = 0; i < units.length; i++) {
				units[i].display();
			}
			// conn holds units two at a time, the first and second ends of one link; a unit's links sit
			// side by side in the order of its posit.
			for (int i = 0; i < conn.size(); i += 2) {
				for (int j = 0; j < conn.get(i).posit.size(); j++) {
					int index = conn.get(i).posit.get(j)[0];
					int index1 = conn.get(i).posit.get(j)[1];
					PVector v1 = conn.get(i).ends[index];
					// The partner is read at offset 2j+1 from i; for the first link (j = 0) this
					// is entry i+1, the partner stored right after the unit.
					PVector v2 = conn.get(i + 2 * j + 1).ends[index1];
					stroke(0, 0, 0, 20);
					if (index == 0) {
						stroke(0, 0, 0, 20);
					}
					if (index == 1) {
						stroke(0, 0, 0, 20);
					}
					line(v1.x, v1.y, v2.x, v2.y);
				}
				// posit is emptied once drawn, so the next frame's connections starts from no
				// links.
				conn.get(i).posit.clear();
			}
			conn.clear();
		}

		/**
		 * The magnitude is (-5·(repulse·dist)^-5 + 10·dist^-3) / dist_scale · 80 along
		 * center1→center2; with dist 10, repulse 0.5 and dist_scale 5 it is (-0.0016 + 0.01) / 5 ·
		 * 80 ≈ 0.134.
		 */
		public PVector compute_attraction(PVector end1, PVector center1,
	PVector center2, float dist_scale, float repulse,
	float ang1, float ang2) {

	PVector acc = new PVector(0, 0, 0);
	PVector unit_dir = PVector.sub(center2, center1);
	unit_dir.normalize();
	float dist = PVector.dist(center2, center1);
	float pwr = -5;

	acc = PVector.mult(unit_dir,
	(pwr * pow(repulse * dist, -5)
	+ 10 * pow(dist, -3))
	/ dist_scale * 80);
	// Caps the push from any one arm pair at length 1.
	acc.limit(1);
	return acc;
}

		/**
		 * As called, relpos is the vector from the unit's centre to its own arm end, so the z of
		 * its cross product with the pair force is the turning effect, scaled down by dist_scale
		 * and 1000.
		 */
		public float compute_torque(PVector end1, PVector center1,
	PVector center2, float dist_scale, float repulse,
	float ang1, float ang2) {

	PVector unit_dir = PVector.sub(center2, center1);
	unit_dir.normalize();

	PVector relpos = PVector.sub(center2, end1);
	float dist = PVector.dist(center2, center1);
	float torque = 0;
	float pwr = -5;
	torque += relpos.cross(
	PVector.mult(unit_dir,
	pwr * pow(repulse * dist, -5)
	+ 3 * pow(dist, -3))).z
	/ dist_scale / 1000;
	return torque;
}

		public void sticky_pairs() {

			//Sticky units
			for (int i = 0; i < allconn.size(); i++) {

				// This copies the partner's velocity, so each unit keeps its own vector.
				allconn.get(i)[0].vel = allconn.get(i)[1].vel.get();
				allconn.get(i)[0].angvel = allconn.get(i)[1].angvel;
			}
			// Emptied so pairs from this frame do not carry into the next.
			allconn.clear();
		}

	}

	class Unit {

		PVector loc;
		PVector vel;
		float ang;
		float lnx;
		float lny;
		float leng = 25;
		int id;
		float angvel = 0;
		Unit[] pair;
		PVector[] ends;
		int pos = -1;
		ArrayList<int[]> posit = new ArrayList<int[]>();
		boolean lock;

		Unit(PVector loc, PVector vel, float ang, int id) {

			this.loc = loc;
			this.vel = vel;
			this.ang = ang;
			this.ends = new PVector[3];
			this.id = id;

			// Arms sit at ang, ang+120° and ang+240°; with loc (100,100), ang 0 and leng 25 the
			// ends are (125,100), about (87.5,121.7) and (87.5,78.3).
			ends[0] = new PVector(loc.x + leng * cos(ang), loc.y + leng
					* sin(ang), 0);
			ends[1] = new PVector(loc.x + leng * cos(ang + 2 * PI / 3), loc.y
					+ leng * sin(ang + 2 * PI / 3), 0);
			ends[2] = new PVector(loc.x + leng * cos(ang + 4 * PI / 3), loc.y
					+ leng * sin(ang + 4 * PI / 3), 0);

			lock = false;
			pair = new Unit[2];
		}

		public void display() {

			stroke(0, 0, 0, 15);

			line(loc.x, loc.y, 0, ends[0].x, ends[0].y, 0);
			line(loc.x, loc.y, 0, ends[1].x, ends[1].y, 0);
			line(loc.x, loc.y, 0, ends[2].x, ends[2].y, 0);
		}

		public void update() {

			loc.x += vel.x;
			loc.y += vel.y;
			ang += angvel;
			// Java's % keeps the sign, so ang stays inside (-2π, 2π).
			ang = ang % TWO_PI;

			ends[0] = new PVector(loc.x + leng * cos(ang), loc.y + leng
					* sin(ang), 0);
			ends[1] = new PVector(loc.x + leng * cos(ang + 2 * PI / 3), loc.y
					+ leng * sin(ang + 2 * PI / 3), 0);
			ends[2] = new PVector(loc.x + leng * cos(ang + 4 * PI / 3), loc.y
					+ leng * sin(ang + 4 * PI / 3), 0);

		}

		public void connections(World w) {

			for (int j = 0; j < w.units.length; j++) {
				// Reset per other unit, so for one partner only ever closer matches are accepted,
				// though each accepted one still adds a link.
				float max_d = 100000;
				for (int i = 0; i < 3; i++) {
					for (int k = 0; k < 3; k++) {
						if (!((i == 0 && k == 0) || (i == 1 && k == 1) || (i == 2 && k == 2))) {
							continue;
						}
						float d = ends[i].dist(w.units[j].ends[k]);
						// The d != 0 test skips the unit itself, whose own ends match at distance
						// zero.
						if (d < max_d && d < minDistDir[i] && d !=0)
						{
							//Check if angle between attachment makes sense
							PVector u = PVector.sub(ends[i], loc);
							float ang1 = 100;
							float ang2 = 100;
							// Both vectors have length d and leng, so this is the angle between
							// this arm and the gap to the other end; a NaN from acos fails the PI
							// / 6 test and rejects the match.
							ang1 = acos(u.dot(PVector.sub(w.units[j].ends[k],
									ends[i]) ) / (d * leng));
							ang2 = acos(PVector.sub(w.units[j].ends[k],
									w.units[j].loc).dot(
									PVector.sub(ends[i], w.units[j].ends[k])) / (d * leng));
							if (ang1 < PI / 6 && ang2 < PI / 6)
							{

								max_d = d;
								pos = i;
								w.units[j].pos = k;

								int[] temp_conn = new int[2];
								temp_conn[0] = i;
								temp_conn[1] = k;
								posit.add(temp_conn);

								// Two entries per link, this unit then its partner, matching
								// display's stride of two.
								w.conn.add(this);
								w.conn.add(w.units[j]);
								pair[0] = this;
								pair[1] = w.units[j];

								// The same pair array is added every time, so each entry this unit
								// adds holds its latest pair.
								w.allconn.add(pair);

							}
						}
					}
				}
			}
		}

		public void boundary() {

			// Units flip direction only after passing 20 pixels beyond an edge.
			if (loc.x > width + 20 || loc.x < -20) {
				vel.x = -vel.x;
			}

			if (loc.y > height + 20 || loc.y < -20) {
				vel.y = -vel.y;
			}

		}

		public void compute_acceleration() {
			float r = 1;
			float torque = 0;
			PVector acc = new PVector(0, 0, 0);

			for (int j = 0; j < num; j++) {
				for (int i = 0; i < 3; i++) {
					for (int k = 0; k < 3; k++) {
						if (id == j)
						{
							continue;
						}

						// r is set only on pairs (0,0), (1,1) and (2,2); other pairs keep the last
						// value, so (0,1) uses 0.5 and (1,2) uses 0.08.
						if (i == pairings[0] && k == pairings[1]) {
							r = 0.5f;
						}
						if (i == pairings[2] && k == pairings[3]) {
							r = 8e-2f;
						}
						if (i == pairings[4] && k == pairings[5]) {
							r = 2.8e-2f;
						}

						PVector p = w.units[j].ends[k];
						float other_ang = w.units[j].ang;

						torque += w.compute_torque(loc, p, ends[i], 5, r, ang,
								other_ang);
						acc.add(w.compute_attraction(loc, p, ends[i], 5, r,
								ang, other_ang));
					}
				}
			}

			angvel += torque;
			// % 360 keeps the sign of angvel.
			angvel = angvel % 360;
			vel.add(acc);
			println(angvel);
		}

	}

public int sketchWidth() { return 1000; }
public int sketchHeight() { return 750; }
public String sketchRenderer() { return "processing.opengl.PGraphics3D"; }

public static void main(String[] args) {
// The class name must come after the options so PApplet knows which sketch to start; extra
// command-line arguments are appended after it.
String[] appletArgs = new String[] { "--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "MIT4_112F12_Code_Ex1_PH" };
if (args != null) {
  PApplet.main(concat(appletArgs, args));
} else {
  PApplet.main(appletArgs);
}
}
}
