/*
 * Tracks one player's stroke-by-stroke state and draws that player's sprite and HUD pieces. Each
 * stroke starts with startRound, which counts the stroke and picks a level from powerValue, the
 * ball's distance to the mini-map camera position. tryLaunch then starts a charge that
 * advanceFlight grows each frame, prepareShot turns the charge into a velocity through placeBall
 * and the follow camera's inverse matrix, and advanceAnimation steps the phase machine until
 * launch hands that velocity to the ShotController. Scores, stroke counts and per-hole results
 * live in the inherited values and counters arrays, and the paint methods read the same tick,
 * level and bounce fields the update methods change.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * values, counters, labels and nameText are inherited, as they are not declared here.
 */
final class Round extends PlayerData
{

	/**
	 * stats[0] is the sum of all 18 entries of counters, each holding one hole's strokes
	 * (sumTallies reads counters, not tallies); stats[1] is GameCanvas.sumScore over tallies,
	 * stats[2] the bonus total and stats[3] the best distance.
	 */
	final void fillScoreEntry()
	{
		scoreEntry.name = new String(nameText);
		scoreEntry.stats[0] = sumTallies(18);
		scoreEntry.stats[1] = GameCanvas.sumScore(tallies);
		scoreEntry.stats[3] = values[bestDistance];
		scoreEntry.stats[2] = values[bonusSum];
	}

	/**
	 * Keeps the best score in values[bestDistance], and reaching 290 whole units ends the round.
	 */
	final boolean checkScoreGain()
	{
		// Counts only while values[strokes] is 1, the first stroke after startHole, and only when
		// the shot stopped on sand or hole terrain.
		if (values[strokes] == 1 && (shot.terrain == CourseView.typeSand || shot.terrain == CourseView.typeHole))
		{
            // values[0] is this stroke's distance: powerValue when shot.state is 0, otherwise how
            // far the ball got from targetPoint, the launch position saved in launch().
            values[0] = shot.state == 0 ? powerValue : GameCanvas.distance(this.targetPoint, shot.pos);
			if (values[bestDistance] < values[0]) 
			{
				values[bestDistance] = values[0];
				scoreChanged = GameCanvas.accumulateStats(scoreBuckets, this, false);
				// The 290 threshold is in whole units, after fromFixed.
				if (MathUtil.fromFixed(values[bestDistance]) >= 290)
				{
					roundOver = true;
					ensureBounce();
				}
			}

		}

		// Also true for a stroke that merely scored, since startRound clears values[0] to 0.
		return roundOver || values[0] > 0;
	}

	/**
	 * On level 13 on the hole, keeps the best power in values[bestPower]. Reaching 10 whole units awards
	 * the bonus.
	 */
	final boolean checkBonus() {
		if (level == 13 && shot.terrain == CourseView.typeHole) {
			this.values[2] = powerValue;
			if (this.values[bestPower] < this.values[2]) {
				this.values[bestPower] = this.values[2];
				this.scoreChanged = GameCanvas.accumulateStats(scoreBuckets, this, false);
				if (MathUtil.fromFixed(this.values[bestPower]) >= 10) {
					this.bonusAwarded = true;
					this.ensureBounce();
				}
			}
		}
		return this.bonusAwarded;
	}

	/**
	 * Starts a celebration only when none is running, so a second trigger in the same stroke keeps
	 * the first choice. Level 13 picks mode 1 or 2 at random, other levels always 1.
	 */
	final void ensureBounce() {
		if (this.bounceMode == 0) {
			if (level == 13) {
				this.bounceMode = MathUtil.abs(random.nextInt()) % 2 + 1;
			}
			else {
				this.bounceMode = 1;
			}
			this.bounceFrame = 0;
		}
	}

	/**
	 * Turns the charge (distance - stopDistance) into a launch velocity in ball from the level's
	 * (speed, angle) pair in launchTable, scales it by terrain friction and rotates it by
	 * transform. The ball image, used on level 13, takes 3/5 of the speed over 36; the player
	 * images take 80/100 over 66.
	 */
	final void placeBall() {
		int speed;
		if (this.currentImage == ballImage) {
			speed = launchTable[level * 2] * 3 / 5;
			int angle = launchTable[level * 2 + 1];
			// Example: a table speed of 100 and a charge of 30 give speed 60 and a factor 60 * 30
			// / 36 = 50 on the cosine and sine terms.
			int offsetX = MathUtil.cos(MathUtil.toAngle(angle)) * speed * (distance - stopDistance) / 36;
			int offsetY = MathUtil.sin(MathUtil.toAngle(angle)) * speed * (distance - stopDistance) / 36;
			ball.set(0, offsetX, offsetY);
			int friction = CourseView.typeFriction(shot.terrain);
			ball.multiplyFixed(friction);
		}
		else {
			// Kicks up trail particles once the swing is past tick 4, but not from edge terrain.
			if (tick > 4 && shot.terrain != CourseView.typeEdge) {
				spawnTrail();
			}

			speed = launchTable[level * 2] * 80 / 100;
			int angle = launchTable[level * 2 + 1];
			int offsetX = MathUtil.cos(MathUtil.toAngle(angle)) * speed * (distance - stopDistance) / 66;
			int offsetY = MathUtil.sin(MathUtil.toAngle(angle)) * speed * (distance - stopDistance) / 66;
			ball.set(0, offsetX, offsetY);
			
			int excess;
			// excess > 0 means the charge is past stepCount * 6; advanceFlight keeps distance
			// below (stepCount + 1) * 6, so gap ends up between 1 and 5.
			if ((excess = distance - stopDistance - stepCount * 6) > 0) {
				int gap;
				// Gaps of 1, 2 and 3 become 10, 7 and 5, so the 10% boost below applies for gaps
				// 1, 2, 3 and 5 but not 4. With stepCount 11, a charge of 71 (gap 1) is boosted
				// and 68 (gap 4) is not.
				if ((gap = (stepCount + 1) * 6 - (distance - stopDistance)) == 1) {
					gap = 10;
				}
				else if (gap == 2) {
					gap = 7;
				}
				else if (gap == 3) {
					gap = 5;
				}

				if (gap >= 5) {
					// Integer division: a component smaller than 10 in size gains nothing.
					ball.x += ball.x / 10;
					ball.y += ball.y / 10;
					ball.z += ball.z / 10;
				}
			}
			int friction = CourseView.typeFriction(shot.terrain);
			ball.multiplyFixed(friction);
		}

		// transform is the follow camera's inverse matrix copied in prepareShot, so the velocity
		// follows the camera's orientation.
		ball.transform(transform);
		// With spin (stateCodes 3 and 4) the shot gets a spin vector built from the ball's z and x
		// components, whose sign and size follow direction; with no spin it is zeroed.
		if (this.stateCode == 3 || this.stateCode == 4) {
			shot.spin.set(ball.z * direction / 2, 0, -ball.x * direction / 2);
		} else {
			shot.spin.set(0, 0, 0);
		}

	}

	/**
	 * Returns a bonus in whole units for shots on hole terrain or with shot.state 0, else 0. The
	 * stroke must reach at least 80 units (powerValue when state is 0, else the distance from
	 * targetPoint), and the ball must end within 2 units of the mini-map camera position.
	 */
	final int computePower() {
		if (shot.terrain != CourseView.typeHole && shot.state != 0)
		{
			return 0;
		}
		else
		{
			int dist;
			if (MathUtil.fromFixed(dist = shot.state == 0 ? powerValue : GameCanvas.distance(targetPoint, shot.pos)) < 80)
			{
				return 0;
			}
			else if ((dist = GameCanvas.distance(CourseView.miniMapCamera.cameraPos, shot.pos)) >= MathUtil.toFixed(2))
			{
				return 0;
			}
			else
			{
				// Closer balls keep more: falloff grows by 36 per unit of distance, so percent
				// stays above 28 units; with shot.state 0 the full 100 applies.
				int falloff = dist * 36;
				if (shot.state == 0) 
				{
					falloff = 0;
				}
				int percent = MathUtil.toFixed(100) - falloff;
				// Scales powerValue by percent in fixed point and converts back to whole units.
				return MathUtil.fromFixed(MathUtil.multiply(powerValue, percent));
			}
		}
	}

	/**
	 * Computed once per round while pendingBonus is still 0. A zero result adds nothing to
	 * values[bonusSum] and is retried on the next call.
	 */
	final int rollBonus() {
		if (pendingBonus == 0) {
			pendingBonus = computePower();

			// Added even when zero, which leaves the sum unchanged.
			values[bonusSum] += pendingBonus;
			if (pendingBonus != 0)
            {
                ensureBounce();

            }
		}
		return pendingBonus;
	}

	/**
	 * Snapshot of the inherited player data, refreshed by startHole before it clears the per-hole
	 * fields.
	 */
	PlayerData savedData;
	int rank = 0;

	/**
	 * Bonus from rollBonus for the current stroke; 0 means none yet and lets rollBonus try again.
	 */
	int pendingBonus = 0;
	boolean roundOver = false;
	boolean bonusAwarded = false;
	/**
	 * Result of GameCanvas.accumulateStats after the last new best.
	 */
	boolean scoreChanged;

	//index
	static final int bestDistance = 1;
	/**
	 * Slots in the inherited values array. Slots 0, 2 and 9 are used by number: 0 holds the
	 * current stroke's distance, 2 its power reading, and 9 is 1 once recordResult has stored this
	 * hole.
	 */
	static final int bestPower = 3;
	/**
	 * Starts at 10910; paintBall draws shadows only for other values.
	 */
	static final int color = 4;
	static final int bonusSum = 5;
	static final int lastHoleStrokes = 6;
	static final int overPar = 7;
	static final int strokes = 8;

	/**
	 * Passed to GameCanvas.sumScore for stats[1].
	 */
	int tallies[] = new int[11];

	/**
	 * Cleared at every startHole.
	 */
	int tallyFlags[] = new int[11];

	/**
	 * 1 with no spin, 3 for positive direction, 4 for negative; set only by updateState.
	 */
	int stateCode;
	/**
	 * Ranges 0 to 13; 13 is the ball-image level, forced on hole terrain and never kept by
	 * chooseLevel elsewhere.
	 */
	int level;

	ScoreEntry scoreEntry;
	int scoreBuckets[];

	/**
	 * Shot start position copied in launch; distances for scoring are measured from it.
	 */
	Vec3 targetPoint;
	Vec3 tempPoint;
	/**
	 * Shared by all instances and reseeded from the clock at every startHole.
	 */
	static Random random = new Random();
	static String names[] = new String[4];
	boolean finished;
	boolean resultLogged;

	/**
	 * Spin steps; adjustSpin keeps it off 1 and -1.
	 */
	int direction;
	/**
	 * Compared against the follow camera's pitch by drawSlotBar.
	 */
	int angle;
	/**
	 * 0 none, 1 jump frames, 2 flip frames for five updates.
	 */
	int bounceMode;
	int bounceFrame;

	/**
	 * Frame tables hold three ints per frame: x of the frame in the image strip, its width, and
	 * the offset of its left edge from originX.
	 */
	static int[] idleFrames;
	static int[] hitFrames;
	static int[] flipFrames;
	static int[] jumpFrames;

	int[] frameSizes;
	/**
	 * Indexed by level; feeds the meter, powerFor and chooseLevel.
	 */
	static int[] speedTable;
	/**
	 * Two ints per level: speed, then angle.
	 */
	static int[] launchTable;
	static int[] widthTable;

	static Image ballImage;
	static Image ballMarker;
	static Image digitImage;
	static Image slotImage;
	static Image markerImage;
	static Image ballShadow;

	static Image idleImage;
	static Image hitImage;
	static Image flipImage;
	static Image bounceImage;
	static Image idleShadow;
	static Image hitShadow;
	static Image flipShadow;
	static Image bounceShadow;

	static Image slotCursorImage;

	Image currentImage;

	/**
	 * Animation frame; while charging it is distance / 6, held at stepCount at most.
	 */
	int tick;
	/**
	 * Charge counter, grown by moving each frame in advanceFlight.
	 */
	int distance;
	/**
	 * 0 while the charge grows; from 1 it counts frames after the charge topped out, and the
	 * usable charge is distance - stopDistance.
	 */
	int stopDistance;
	/**
	 * The tick at which the swing animation stops.
	 */
	int maxTick;
	/**
	 * -1 charging or idle, 1 and 0 launch pending, 2 swing playing, 4 waiting for the shot to
	 * stop, 3 return to -1.
	 */
	int phase;

	/**
	 * Charge added per frame: 1 after tryLaunch, 0 when stopped or landed.
	 */
	int moving;

	/**
	 * Fixed-point distance from the ball to the mini-map camera position, taken at startRound.
	 */
	int powerValue;
	int originX; // image draw X
	int originY; // image draw Y
	int imageHeight;

	ShotController shot;

	Vec3 ball;
	/**
	 * 3x3 copy of the follow camera's inverse matrix.
	 */
	int transform[][];

	/**
	 * Ten screen-space particle positions; only x and y are used.
	 */
	Vec3 trailParticles[];
	/**
	 * RGB colour for the particles, derived from the terrain in spawnTrail.
	 */
	int trailColor;
	/**
	 * Frames of trail left, counted down by advanceAnimation.
	 */
	int trailTicks;

	/**
	 * 6 on level 13 and 11 otherwise; the charge tops out at (stepCount + 1) * 6 - 1.
	 */
	int stepCount;
	/**
	 * Backspin toggle passed to shot.hasBackspin in prepareShot.
	 */
	boolean reversed;

	/**
	 * The arrays and savedData must exist before reset runs, since reset clears counters and
	 * startHole copies into savedData.
	 */
	Round()
	{
		rank = 0;
		values[bonusSum] = 0;
		pendingBonus = 0;
		values[bestDistance] = 0;
		values[bestPower] = 0;
		roundOver = false;
		bonusAwarded = false;
		values[color] = 10910;
		ball = new Vec3();
		// 18 entries, one per hole, each holding that hole's strokes.
		counters = new int[18];
		scoreBuckets = new int[11];
		trailParticles = new Vec3[10];
		for (int i = 0; i < trailParticles.length; i++)
		{
			trailParticles[i] = new Vec3();
		}

		tempPoint = new Vec3();
		transform = new int[3][3];

		targetPoint = new Vec3();
		savedData = new PlayerData();
		scoreEntry = new ScoreEntry();
		reset();
	}

	/**
	 * Clears all 18 hole results, then starts the first hole.
	 */
	final void reset()
	{
		for (int i = 0; i < counters.length; i++)
		{
			counters[i] = 0;
		}
		startHole();
	}

	final void startHole()
	{
		// Taken before the per-hole fields are cleared, so savedData still holds the prior hole's
		// state.
		savedData.copyFrom(this);
		labels = null;

		random.setSeed(System.currentTimeMillis());
		// Lets recordResult store this hole once.
		values[9] = 0;

		values[strokes] = 0;
		finished = false;
		for (int i = 0; i < tallyFlags.length; i++)
		{
			tallyFlags[i] = 0;
		}

		// With slot 9 at 0, only holes before the current one count.
		updateScoreDelta();

	}

	/**
	 * Prepares one stroke. Per-stroke flags and readings are cleared first, so checkScoreGain and
	 * rollBonus start fresh.
	 */
	final void startRound()
	{
		scoreChanged =false;
		roundOver = false;
		bonusAwarded = false;
		resultLogged = false;
		values[0] = 0;
		values[2] = 0;
		stopDistance = 0;
		moving = 0;
		pendingBonus = 0;
		bounceMode = 0;

		powerValue = GameCanvas.distance(shot.pos, CourseView.miniMapCamera.cameraPos);
		// At 10 strokes the player is finished and nothing else is set up, so the count never
		// passes 10.
		if (10 == values[strokes]) {
			finished = true;
			return;
		}
		resetSpin();
		reversed = false;
		phase = -1;
		trailTicks = 0;
		++values[strokes];
		// Picks the level whose speed best fits powerValue in whole units.
		chooseLevel(MathUtil.fromFixed(powerValue));


	}

	/**
	 * Records only once per hole. hole is 1-based, so hole 1 writes counters[0].
	 */
	final void recordResult(int hole)
	{
		if (values[9] == 0)
		{
			values[9] = 1;
			counters[hole - 1] = values[strokes];
			values[lastHoleStrokes] = values[strokes];
			// Slot 9 is now 1, so the current hole is included in values[overPar].
			updateScoreDelta();
		}
	}

	/**
	 * Flips backspin except on level 13, and returns whether it flipped.
	 */
	final boolean toggleReversed()
	{
		if (level != 13) 
		{
			reversed =  ! reversed;
		}
		
		if (level != 13)
		{
			return true;
		}
		return false;
	}

	/**
	 * Adds a stroke up to the cap of 10 and reports whether the cap is reached.
	 */
	final boolean advanceCount()
	{
		if (values[strokes] < 10)
		{
			++values[strokes];
		}
		
		if (values[strokes] >= 10)
		{
			finished = true;
		}
		return finished;
	}

	/**
	 * Power from speedTable[level] and the charge, divided by stepCount and then by 33, with
	 * truncation at each step. With flag the charge is taken as (stepCount + 1) * 6 - 1, the top
	 * charge; for stepCount 11 that is 71, giving speedTable[level] * 71 / 11 / 33.
	 */
	final int powerFor(boolean flag)
	{
		int power = 0;
	
		if (flag)
		{
			power = speedTable[level] * ((stepCount + 1) * 6 - 1) / stepCount / 33;
			return power;
		}
		else
		{
			power = speedTable[level] * (distance - stopDistance) / stepCount / 33;
		}
		return power;
	}

	/**
	 * Sums the first holes entries of counters; holes must not exceed 18.
	 */
	final int sumTallies(int holes)
	{
		int total = 0;
		for (int i = 0; i < holes; ++i)
		{
			total += counters[i];
		}
		return total;
	}

	/**
	 * values[overPar] is the sum over holes of strokes minus par. Example: currentHole 3 with this
	 * hole not yet recorded sums holes 0 and 1 only; once recorded it sums 0 to 2.
	 */
	final void updateScoreDelta()
	{
		values[overPar] = 0;
		int currentHole = (GameCanvas.currentHole);
		if (values[9] == 0)
		{
			currentHole--;
		}

		for (int i = 0; i < currentHole; ++i)
		{
			values[overPar] += counters[i] - CourseView.parTable[i];
		}
	}

	/**
	 * Steps through the cycle 0-7, 10, 11, 12, 13, 9, 8, back to 0; previousLevel walks the same
	 * cycle backwards. Refused on hole terrain or once tick is nonzero.
	 */
	final boolean nextLevel()
	{
		if (shot.terrain != CourseView.typeHole && tick == 0)
		{
			if (level == 7) 
			{
				level = 10;
			}
			else if (level == 13) 
			{
				level = 9;
			}
			else if (level == 9) 
			{
				level = 8;
			}
			else if (level == 8) 
			{
				level = 0;
			}
			else
			{
				++level;
			}
			// Wraps anything past 13 back to 0.
			if (level >= 14){
				level = 0;
			}
			
			

			enterLevel();
			return true;
		}
		return false;
	}

	final boolean previousLevel()
	{
		if (shot.terrain != CourseView.typeHole && tick == 0)
		{
			if (level == 10)
			{
				level = 7;
			}
			else if (level == 9) 
			{
				level = 13;
			}
			else if (level == 8) 
			{
				level = 9;
			}
			else if (level == 0)
			{
				level = 8;
			} 
			else
			{
				--level;
			}
			if (level < 0)
			{
				level = 13;
			}
			
			enterLevel();
			return true;
		}
		return false;
	}

	/**
	 * Sets the image, frame table, swing length and step count for the level, clears the charge
	 * and re-places the sprite. Level 13 also clears backspin and spin.
	 */
	final void enterLevel()
	{
		if (level == 13)
		{
			currentImage = ballImage;
			frameSizes = widthTable;
			maxTick = 15;
			stepCount = 6;
			reversed = false;
			resetSpin();
		}
		else
		{
			currentImage = Round.idleImage;

			frameSizes = idleFrames;

			maxTick = 20;
			stepCount = 11;
		}
		tick = 0;
		distance = 0;
		imageHeight = currentImage.getHeight();
		// Places frame 0 near the screen centre, shifted left by its width frameSizes[1]; the
		// sprite sits 4 pixels above the bottom.
		originX = GameScreen.screenWidth / 2 - frameSizes[1] + 2;
		originY = GameScreen.screenHeight - 4 - imageHeight;

		// Redraws the level cell into the back buffer so the new level shows at once.
		drawSlot(CourseView.backBuffer.getGraphics());
	}

	/**
	 * Club id 5 for the ball image, else 4. targetPoint keeps the start position for later
	 * distance checks, and the velocity in ball goes to the shot with the level.
	 */
	final void launch()
	{

		shot.clubId = currentImage == ballImage ? 5 : 4;
		targetPoint.copyFrom(shot.pos);
		shot.startShot(ball, level);
		moving = 0;
	}

	/**
	 * Acts only while idle, with the shot stopped and a nonzero charge.
	 */
	final boolean prepareShot()
	{
		boolean result = false;
		if (phase == -1 && !shot.launched && distance != 0)
		{
			CourseView.repaintBuffers();
			shot.hasBackspin = this.reversed;

			// With spin, the camera is pitched by -direction * 6 only long enough to copy its
			// inverse matrix, then pitched back, so the copied matrix carries the offset while the
			// camera ends unchanged.
			boolean pitched = false;
			if (stateCode == 4 || stateCode == 3) {
				pitched = true;
			}
			if (pitched) {
				CourseView.followCamera.rotatePitch(-direction * 6);
			}
			for (int row = 0; row < 3; ++row) {
				for (int col = 0; col < 3; ++col) {
					transform[row][col] = CourseView.followCamera.invMatrix[row][col];
				}
			}
			if (pitched) {
				CourseView.followCamera.rotatePitch(direction * 6);
			}

			placeBall();
			// Player images wait in phase 1 for the swing; other images go straight to phase 0.
			if (currentImage != Round.idleImage && currentImage != Round.hitImage) {
				phase = 0;
			}
			else
			{
				phase = 1;
			}
			result = true;
		}
		return result;
	}

	/**
	 * Draws a small fixed-position pointer panel. offset is angle minus camera pitch folded into
	 * -180..180 and moves the pointer by that many pixels; angle 10 and pitch 350 give -340,
	 * folded to 20.
	 */
	final void drawSlotBar(Graphics g)
	{
		int offset = 0;

		g.setClip(5, 10, 9, 13);
		g.drawImage(CourseView.spareImage, 5, 10, 20);
		g.setClip(44, 10, 9, 13);
		g.drawImage(CourseView.spareImage, 35, 10, 20);

		int clipW = 28;
		g.setClip(15, 7, clipW, 19);
		g.setColor(0);
		g.fillRect(15, 7, clipW, 19);
		// CourseView.typeHole is used as a colour here; spawnTrail likewise reads terrain values
		// as RGB.
		g.setColor(CourseView.typeHole);
		g.fillRect(16, 8, clipW - 2, 19 - 2);

		g.setColor(0);
		g.fillRect(27, 14, 3, 3);

		g.setColor(0xffffff);
		g.fillRect(16, 23, clipW - 2, 1);

		offset = this.angle - CourseView.followCamera.pitch;
		if (offset > 180) 
		{
			offset -= 360;
		}
		else if (offset < -180)
		{
			offset += 360;
		}
		g.setColor(0xfffc00);
		g.fillRect(26 + offset, 22, 5, 3);
		g.fillRect(27 + offset, 21, 3, 1);

		g.fillRect(28 + offset, 8, 1, 13);
		g.setColor(0xee0000);
		g.fillRect(28 + offset, 21, 1, 1);
		g.fillRect(27 + offset, 22, 3, 1);
		g.fillRect(26 + offset, 23, 5, 1);

		g.setClip(17, 26, 18, 10);
		g.drawImage(digitImage, -89, 26, 20);
	}

	/**
	 * digitOffsets holds pairs (x in digitImage, width); each label is drawn by clipping to its
	 * width and shifting the image left by its x. Spin state 3 uses pair 4 (x 80, width 27) and
	 * state 4 pair 5 (x 106, width 27); backspin uses pair 2 and stacks above the spin label when
	 * both show.
	 */
	final void drawDigits(Graphics g)
	{
		int height = 0;
		if (this.stateCode != 1)
		{
			int digitLen = digitOffsets[(this.stateCode + 1) * 2 + 1];

			height = GameScreen.screenHeight - 20 - digitImage.getHeight() - 2;

			g.setClip(GameScreen.screenWidth - digitLen - 1, height, digitLen, 10);
			g.drawImage(digitImage, GameScreen.screenWidth - digitLen - digitOffsets[(this.stateCode + 1) * 2] - 1, height, 20);
		}
		if (reversed)
		{
			int digitLen = digitOffsets[5];
			int y;
			if (height != 0)
			{
				y = height - digitImage.getHeight();
			}
			else
			{
				y = GameScreen.screenHeight - 20 - digitImage.getHeight() - 2;
			}

			g.setClip(GameScreen.screenWidth - digitLen - 1, y, digitLen, 10);
			g.drawImage(digitImage, GameScreen.screenWidth - digitLen - digitOffsets[4] - 1, y, 20);
		}

	}

	/**
	 * The marker sits 40 - speedTable[level] * charge / 21 pixels from the cell's left, as a black
	 * line with a white line beside it; pair 1 of digitOffsets labels it from above.
	 */
	final void drawMeter(Graphics g)
	{
		int x = GameScreen.screenWidth - 43 - 1;
		int y = GameScreen.screenHeight - 20 - 1;
		int digitLen = 0;
		int mark = 40 - speedTable[level] * (distance - stopDistance) / 21;
		g.setColor(0);
		g.drawLine(x + mark - 1, y + 1, x + mark - 1, GameScreen.screenHeight - 2);
		g.setColor(0xffffff);
		g.drawLine(x + mark, y + 1, x + mark, GameScreen.screenHeight - 2);

		digitLen = digitOffsets[3];
		y = y - 1 - 10;
		g.setClip(GameScreen.screenWidth - digitLen - 1, y, digitLen, 10);
		g.drawImage(digitImage, GameScreen.screenWidth - digitLen - digitOffsets[2] - 1, y, 20);
	}

	final void drawSlot(Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int x = GameScreen.screenWidth - 43 - 1;
		int y = GameScreen.screenHeight - 20 - 1;
		// Each level has a 43-pixel cell in slotImage; level 2 shifts the strip 86 pixels left.
		// The caller's clip is restored at the end.
		int stripOffset = level * 43;
		g.setColor(0);
		g.drawRect(GameScreen.screenWidth - 1 - 43 - 1, y - 1, 44, 21);
		g.setClip(x, y, 43, 20);
		// On hole terrain at level 13 a separate image replaces the cell.
		if (level == 13 && shot.terrain == CourseView.typeHole)
		{
			g.drawImage(slotCursorImage, x - 1, y - 1, 20);
		}
		else
		{
			g.drawImage(slotImage, x - stripOffset, y, 20);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * With spin, draws a red line from a point 7 units above the saved position, shifted sideways
	 * by direction * 818, to the ball's screen position, then a short hooked tip with a yellow
	 * head that mirrors with the sign of direction.
	 */
	final void drawTrail(Graphics g)
	{
		if (stateCode == 3 || stateCode == 4)
		{
			tempPoint.copyFrom(shot.savedPos);
			tempPoint.z += MathUtil.toFixed(7);
			tempPoint.x += direction * 409 * 2;
			CourseView.followCamera.project(tempPoint);
			g.setColor(0xff0000);
			g.drawLine(tempPoint.x, tempPoint.y, shot.screenPos.x, shot.screenPos.y);

			int x = tempPoint.x;
			int y = tempPoint.y;
			g.drawLine(x, y, x, y - 2);

			y -= 2;

			if (direction > 0)
			{
				g.drawLine(x, y, x - 1, y - 2);

				x = x - 1;
				y -= 2;

				g.drawLine(x, y, x - 1, y - 2);

				x = x - 1;
				y -= 2;

				g.setColor(0xffff00);

				g.drawLine(x, y, x - 2, y - 2);

				g.drawLine(x - 1, y + 1, x - 2, y - 2);
				g.drawLine(x + 1, y - 1, x - 2, y - 2);
			}
			else
			{
				g.drawLine(x, y, x + 1, y - 2);

				x = x + 1;
				y -= 2;
				g.drawLine(x, y, x + 1, y - 2);

				x = x + 1;
				y -= 2;
				g.setColor(0xffff00);
				g.drawLine(x, y, x + 2, y - 2);

				g.drawLine(x + 1, y + 1, x + 2, y - 2);
				g.drawLine(x - 1, y - 1, x + 2, y - 2);
			}

			shot.drawAimMarker(g, false, false);			

		}
	}

	/**
	 * Draws the player or ball sprite with its trail, shadow and marker, restoring the caller's
	 * clip at the end.
	 */
	final void paintBall(Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Cleared every paint, so a true value set by advanceFlight lasts only until the next
		// paint.
		resultLogged = false;
		if (GameCanvas.state == 2)
		{
			drawTrail(g);
		}
		int frame = tick;
		int imageX = 0;

		// A bounce overrides the normal frame: mode 1 uses bounceFrame, mode 2 alternates two flip
		// frames.
		if (bounceMode != 0)
		{
			if (bounceMode == 1)
			{
				currentImage = bounceImage;
				frameSizes = jumpFrames;
				frame = bounceFrame;
			}

			if (bounceMode == 2)
			{
				currentImage = flipImage;
				frameSizes = flipFrames;
				frame = bounceFrame % 2;
			}
			originY = GameScreen.screenHeight - 4 - currentImage.getHeight();
		}
		else if (currentImage != ballImage)
		{
			// Ticks 0 to 7 come from the idle frames, later ticks from the hit frames counted from
			// 8; tick 10 shows hit frame 2.
			if (frame < 8)
			{
				currentImage = idleImage;
				frameSizes = idleFrames;
				originY = GameScreen.screenHeight - 4 - currentImage.getHeight();
			}
			else
			{
				frame -= 8;
				currentImage = hitImage;
				frameSizes = hitFrames;
				originY = GameScreen.screenHeight - 4 - currentImage.getHeight();
			}
		}
		// imageX shifts the strip so the frame's x lands at the clip's left edge.
		int entry = frame * 3;
		imageX = originX - frameSizes[entry + 2] - frameSizes[entry];
		if (trailTicks > 0 && shot.launched)
		{
			g.setColor(trailColor);

			for (int i = 0; i < trailParticles.length; ++i)
			{
				Vec3 particle;
				// Particles at or below the sprite's bottom edge are skipped.
				if ((particle = trailParticles[i]).y < originY + currentImage.getHeight())
				{
					g.fillRect(particle.x, particle.y, 2, 4);
				}
			}
		}

		// x,y,w,h
		g.setClip(originX - frameSizes[entry + 2], originY, frameSizes[entry + 1], currentImage.getHeight());
		g.drawImage(currentImage, imageX, originY, 20);//draw player image
		// Shadows are drawn only once values[color] differs from the 10910 set in the
		// constructor.
		if (values[color] != 10910)
		{
			Image shadow = null;
			int shadowY = 0;
			if (currentImage == Round.idleImage)
			{
				shadow = idleShadow;
				shadowY = 3;
			}
			else if (currentImage == Round.hitImage)
			{
				shadow = hitShadow;
				shadowY = 17;
			}
			else if (currentImage == ballImage)
			{
				shadow = ballShadow;
				shadowY = 4;
			}
			else if (bounceMode == 1)
			{
				shadow = bounceShadow;
				shadowY = 21;
			}
			else if (bounceMode == 2)
			{
				shadow = flipShadow;
				shadowY = 1;
			}

			if (shadow != null)
			{
				g.drawImage(shadow, imageX, originY + shadowY, 20);
			}
		}
		// The marker shows while tick equals stepCount and fewer than six frames have passed since
		// the charge topped out.
		if (tick == stepCount && stopDistance < 6)
		{
			if (currentImage != ballImage)
			{
				g.drawImage(markerImage, originX + 4, originY + 11, 20);
			}
			else
			{
				g.drawImage(ballMarker, originX + 9, originY + 24, 20);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Runs once per update; phase -1 grows the charge via advanceFlight. Phase 1 launches at once
	 * unless tick is past stepCount - 2, in which case it sets phase 0 and launches on the next
	 * call.
	 */
	final void advanceAnimation()
	{
		switch (phase)
		{
			case -1:
				if (moving != 0)
				{
					advanceFlight();
				}
				break;
			case 1:
				if (tick > stepCount - 2)
				{
					tick = stepCount + 1;
					phase = 0;
					break;
				}
			// Reached by fall-through from phase 1 as well.
			case 0:
				tick = stepCount + 2;
				launch();
				phase = 2;
				break;
			case 2:
				++tick;
				if (tick >= maxTick)
				{
					tick = maxTick - 1;
					phase = 4;
					break;
				}
				break;
			case 3:
				phase = -1;
				break;
			// Waits for the shot to stop; as the last case it ends the switch either way.
			case 4:
				if (!shot.launched)
				{
					phase = 3;
					break;
				}
		}

		if (trailTicks > 0 && shot.launched)
		{
			--trailTicks;
			fadeTrail();
		}
		// Mode 1 holds bounceFrame at 0 and stays until startRound clears it; mode 2 ends after
		// five updates.
		if (bounceMode != 0)
		{
			if (bounceMode == 1)
			{
				bounceFrame = 0;
				return;
			}

			if (bounceMode == 2)
			{
				++bounceFrame;
				if (bounceFrame >= 5)
				{
					bounceMode = 0;
				}
			}
		}
	}

	final boolean canAim()
	{
		if (phase == -1 && moving == 0 && !shot.launched)
		{
			return true;
		}
		return false;
	}

	/**
	 * Scatters the ten particles near the bottom middle of the screen for seven frames, tinted
	 * from the terrain colour.
	 */
	final void spawnTrail()
	{
		int particleCount = trailParticles.length;
		trailTicks = 7;
		int red = (shot.terrain & 0xff0000) >> 16;
		int green = (shot.terrain & 0xff00) >> 8;
		int blue = shot.terrain & 0xff;
		// Each channel moves 40 toward the middle: terrain 0x30A050 gives red 48 to 8, green 160
		// to 120, blue 80 to 40.
		if (red > 40)
		{
			red -= 40;
		}
		else
		{
			red += 40;
		}
		if (green > 40)
		{
			green -= 40;
		}
		else
		{
			green += 40;
		}
		if (blue > 40)
		{
			blue -= 40;
		}
		else
		{
			blue += 40;
		}
		trailColor = (red << 16) + (green << 8) + blue;
		// Java's % keeps the sign, so nextInt() % 10 lies in -9..9: x ends between 14 left and 4
		// right of centre, y between 20 and 2 pixels above the bottom.
		for (int i = 0; i < trailParticles.length; ++i)
		{
			Vec3 particle;
			(particle = trailParticles[i]).x = GameScreen.screenWidth / 2 + (random.nextInt() % particleCount - particleCount / 2);
			particle.y = GameScreen.screenHeight - 11 - random.nextInt() % particleCount;
		}
	}

	/**
	 * Drops each particle 2 pixels per call until it is within 9 pixels of the bottom.
	 */
	final void fadeTrail()
	{
		for (int i = 0; i < trailParticles.length; ++i)
		{
			if (trailParticles[i].y < GameScreen.screenHeight - 9)
			{
				trailParticles[i].y += 2;
			}
		}
	}

	final void resetSpin()
	{
		direction = 0;
		updateState();
	}

	/**
	 * Steps spin by step unless on level 13 or step * direction has reached 4. Values 1 and -1 are
	 * skipped: from 0 a step of 1 gives 2, and from 2 a step of -1 gives 0. Returns false when
	 * refused.
	 */
	final boolean adjustSpin(int step)
	{
		if (level == 13)
		{
			return false;
		}

		boolean result;
		if ((result = step * direction < 4))
		{
			direction += step;
			if (direction == 1)
			{
				direction += step;
			}
			if (direction == -1)
			{
				direction += step;
			}
			updateState();
		}
		return result;
	}

	/**
	 * Maps the sign of direction to stateCode.
	 */
	final void updateState()
	{
		if (direction > 0)
		{
			stateCode = 3;
			return;
		}
		else if (direction == 0)
		{
			stateCode = 1;
			return;
		}
		else
		{
			stateCode = 4;
		}
	}

	/**
	 * Level 13 stops on the first frame after the top-out; other levels after 11 * (2 +
	 * currentStage) frames, so 22 at stage 0.
	 */
	final boolean isLanded()
	{
		if (level == 13)
		{
			if (stopDistance == 1)
			{
				return true;
			}
			return false;
		}
		if (stopDistance >= 11 * (2 + (GameCanvas.currentStage)))
		{
			return true;
		}
		return false;
	}

	/**
	 * band is the band width used to detect progress: 4 normally, distance / stepCount + 1 on
	 * level 13.
	 */
	final void advanceFlight()
	{
		int band = 4;
		if (level == 13)
		{
			band = distance / stepCount + 1;
		}

		int bandBefore = (distance - stopDistance) / band;
		// After the top-out the charge falls by one each frame until isLanded; before it, distance
		// grows by moving, and a tick past stepCount undoes the step and starts the count.
		if (stopDistance > 0)
		{
			if (isLanded())
			{
				moving = 0;
				resultLogged = true;
			}
			else
			{
				++stopDistance;
			}
		}
		else
		{
			distance += moving;
			tick = distance / 6;
			// Example with stepCount 11: distance 72 gives tick 12, so distance returns to 71 and
			// stopDistance becomes 1.
			if (tick > stepCount)
			{
				tick = stepCount;
				distance -= moving;
				++stopDistance;

			}
		}
		if (!resultLogged)
		{
			// Raised whenever the charge crosses into a new band, or on the first stopped
			// frame.
			resultLogged = bandBefore != (distance - stopDistance) / band || stopDistance == 1;
		}

	}

	/**
	 * Clears the charge and flags; tryLaunch calls it before each new charge.
	 */
	final void stopFlight()
	{
		resultLogged = false;
		moving = 0;
		tick = 0;
		distance = 0;
		stopDistance = 0;
	}

	/**
	 * A charge can start only with the shot stopped and the swing not started.
	 */
	final boolean tryLaunch()
	{
		if (!shot.launched && tick == 0)
		{
			stopFlight();
			moving = 1;
			return true;
		}
		return false;
	}

	/**
	 * Gives "0", "+3" or "-2"; a negative value brings its own minus sign.
	 */
	final String scoreText()
	{
		String result = "";
		if (values[overPar] == 0)
		{
			result = "0";
		}
		else {
			if (values[overPar] > 0)
				result += "+";
			result = result + values[overPar];
		}
		return result;
	}

	/**
	 * Off the hole, picks the level whose speedTable entry, times terrain friction over 4096, is
	 * nearest target; ties keep the lower level. A best of 13 becomes 9 there, and hole terrain
	 * always gets 13.
	 */
	final void chooseLevel(int target)
	{
		resetSpin();
		reversed = false;
		int type = CourseView.typeFriction(shot.terrain);
		if (shot.terrain != CourseView.typeHole) 
		{
			int bestLevel = 0;
			int bestDiff = 32767;//Short.MAX_VALUE
			for (int i = 0; i < speedTable.length; i++) 
			{
				int diff = MathUtil.abs(type * speedTable[i] / 4096 - target);
				if (bestDiff > diff) 
				{
					bestDiff = diff;
					bestLevel = i;
				}
			}
			if (bestLevel == 13) 
			{
				bestLevel = 9;
			}
			this.level = bestLevel;
		}
		else
		{
			this.level = 13;
		}

		enterLevel();
	}

	/**
	 * Set to null at every startHole.
	 */
	String labels[][];

	static int digitOffsets[];

	/**
	 * Pairs (x in digitImage, width) used by the label draws.
	 */
	static
	{
		digitOffsets = new int[12];
		digitOffsets[1] = 19;
		digitOffsets[2] = 19;
		digitOffsets[3] = 18;
		digitOffsets[4] = 36;
		digitOffsets[5] = 18;
		digitOffsets[6] = 54;
		digitOffsets[7] = 19;
		digitOffsets[8] = 80;
		digitOffsets[9] = 27;
		digitOffsets[10] = 106;
		digitOffsets[11] = 27;
	}

}
