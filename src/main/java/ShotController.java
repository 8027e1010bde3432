/*
 * Simulates a golf ball shot in integer fixed-point and draws its marker and shadow. beginAim
 * prepares a resting ball and startShot loads a launch velocity. After that, stepPhysics is called
 * repeatedly with a substep count to apply wind, drag, gravity, rolling friction and ground
 * bounces. A step ends the shot through reset, ballLost or enterHoleState, and the last two also
 * tell the owning Round via advanceCount. The static flags are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

final class ShotController
    extends Tower
{
    /**
     * Rewritten on every physics step from the ball's height, so all instances see the value set
     * by the latest step.
     */
    static boolean windActive = true;
    /**
     * Gates the push by CourseView.teePoint on hole terrain, in both the rolling and the bounce
     * branches.
     */
    static boolean extraLift = true;
    /**
     * Without this flag the ball keeps sinking below ground level, because the bounce branch that
     * reflects it is skipped.
     */
    static boolean bounceEnabled = true;
    
    int clubId;
    boolean launched;
    boolean settled;
    /**
     * Set by beginAim and cleared on the first bounce, so the landing sound plays at most once per
     * shot.
     */
    boolean bouncePending;
    Vec3 velocity;
    Vec3 nextPos;
    /**
     * Position at the start of the current physics step; launchBall copies it back so a blocked
     * step leaves the ball where it was.
     */
    Vec3 savedPos;
    Vec3 spin;
    Vec3 windForce;
    /**
     * Scales the wind vector. beginAim zeroes it, and between heights 32768 and 57344 it can only
     * rise, never fall.
     */
    int liftForce;
    Vec3 startPos;
    int pendingStrokes;
    int airTime;
    Vec3 shadowPoint;
    boolean landed;
    boolean hasBackspin;
    /**
     * Set to 2 by the constructor and beginAim, 3 on holing, 1 when lost; stepPhysics turns 4 into
     * 0.
     */
    int state;
    int screenX;
    int screenY;
    int terrain;
    int prevTerrain;
    /**
     * Velocity length at launch or at the last rebound; the backspin sink is derived from it.
     */
    int peakSpeed;
    Tower target;
    Round owner;
    
    ShotController(final Round owner) {
        super(new Vec3(), 409, 409, 0);
        this.owner = owner;
        this.velocity = new Vec3();
        this.spin = new Vec3();
        this.shadowPoint = new Vec3();
        this.nextPos = new Vec3();
        this.startPos = new Vec3();
        this.windForce = new Vec3();
        this.savedPos = new Vec3();
        this.hasBackspin = false;
        this.state = 2;
    }
    
    /**
     * The ground point under the ball is transformed and projected. camera.fov and camera.distance
     * are then copied as screen offsets for both marker and shadow.
     */
    final void updateScreen(final Camera camera) {
        super.updateScreen(camera);
        if (this.altitude.z > 0) {
            if (this.barOffset < 1) {
                this.barOffset = 1;
            }
            this.shadowPoint.set(this.pos.x, 0, this.pos.z);
            camera.toCameraInPlace(this.shadowPoint);
            camera.project(this.shadowPoint);
            this.screenX = camera.fov;
            this.screenY = camera.distance;
        }
    }
    
    /**
     * Clamps barWidth to 2..3 whatever the arguments, so 5 becomes 3 and 1 becomes 2.
     */
    final void selectImage(final int width, final int height) {
        if (this.barWidth > 3) {
            this.barWidth = 3;
        }
        if (this.barWidth < 2) {
            this.barWidth = 2;
        }
    }
    
    final void drawAimMarker(final Graphics graphics, final boolean sideView, final boolean outlined) {
        // Drawn only while airborne and in state 2 or 4.
        if (this.altitude.z > 0 && (this.state == 2 || this.state == 4)) {
            int lift = this.barWidth;
            int grow = 0;
            // Side view halves the lift and enlarges the dot by 1 pixel when |pos.y| is over 25,
            // or by 2 when over 35.
            if (sideView) {
                lift /= 2;
                final int abs;
                if ((abs = MathUtil.abs(this.pos.y)) > 35) {
                    grow = 2;
                }
                else if (abs > 25) {
                    grow = 1;
                }
            }
            else {
                // Top view adds a one-pixel shadow line at the projected ground point.
                graphics.setColor(this.shadowColor);
                graphics.fillRect(this.shadowPoint.x + this.screenX - this.barWidth / 2, this.shadowPoint.y + this.screenY - this.barWidth, this.barWidth, 1);
            }
            // The outlined style applies only when the dot sits at least 8 pixels above the
            // horizon: a dark grey square with a white square inset by 1 pixel.
            if (outlined && this.screenPos.y + this.screenY < CourseView.horizonY - 8) {
                graphics.setColor(4210752);
                GameScreen.fillRoundedRect(graphics, this.screenPos.x + this.screenX - this.barWidth / 2, this.screenPos.y + this.screenY - lift, this.barWidth, this.barWidth);
                graphics.setColor(16777215);
                GameScreen.fillRoundedRect(graphics, this.screenPos.x + this.screenX - this.barWidth / 2 + 1, this.screenPos.y + this.screenY - lift + 1, this.barWidth - 2, this.barWidth - 2);
            }
            else {
                graphics.setColor(16777215);
                GameScreen.fillRoundedRect(graphics, this.screenPos.x + this.screenX - this.barWidth / 2 - grow, this.screenPos.y + this.screenY - lift - grow, this.barWidth + grow * 2, this.barWidth + grow * 2);
            }
        }
    }
    
    final void launchBall(final int divisor) {
        if (this.velocity.y > 0) {
            velocity.y = -velocity.y;
        }
        // This reverses and divides the horizontal speed by divisor, forces the vertical speed to zero
        // or below, and restores the position from before the step.
        velocity.x = -velocity.x / divisor;
        velocity.z = -velocity.z / divisor;
        this.spin.set(0, 0, 0);
        this.hasBackspin = false;
        // peakSpeed now reflects the weakened rebound speed, so later backspin sinking stays
        // proportional.
        this.peakSpeed = velocity.length();
        this.airTime = 0;
        this.pos.copyFrom(this.savedPos);
    }
    
    final void startShot(final Vec3 launchVelocity, final int level) {
        // Ignored while a shot is in flight, so repeated calls cannot restart it.
        if (!this.launched) {
            this.airTime = 0;
            this.velocity.copyFrom(launchVelocity);
            this.peakSpeed = this.velocity.length();
            this.startPos.copyFrom(this.pos);
            this.launched = true;
            Golf.playSound(this.clubId);
            if (this.clubId == 4) {
                Golf.vibrate(0);
            }
        }
    }
    
    final void enterHoleState() {
        // The position must be set before reset, because reset recomputes the terrain at pos.
        this.pos.copyFrom(this.owner.targetPoint);
        this.reset();
        this.state = 3;
        this.owner.advanceCount();
    }
    
    final void reset() {
        this.airTime = 0;
        this.settled = true;
        this.launched = false;
        this.hasBackspin = false;
        this.pos.y = 0;
        this.velocity.set(0, 0, 0);
        this.spin.set(0, 0, 0);
        this.terrain = CourseView.findTerrainType(this.pos);
    }
    
    final void ballLost() {
        // State is set before reset so that reset's terrain lookup does not hide the lost result
        // from the owner.
        Golf.playSound(2);
        this.state = 1;
        this.owner.advanceCount();
        this.reset();
    }
    
    final void beginAim() {
        // landed starts true only when the ball already rests on hole terrain.
        this.landed = (this.terrain == CourseView.typeHole);
        this.clubId = -1;
        this.settled = false;
        this.bouncePending = true;
        this.target = null;
        this.windForce.set(0, 0, 0);
        this.liftForce = 0;
        this.spin.set(0, 0, 0);
        // A ball resting in water is moved to CourseView.nearestHole and its lie is re-read.
        if (this.terrain == CourseView.typeWater) {
            this.pos.copyFrom(CourseView.nearestHole(this.pos));
            this.terrain = CourseView.findTerrainType(this.pos);
        }
        this.prevTerrain = this.terrain;
        this.state = 2;
        this.nextPos.copyFrom(this.pos);
        this.savedPos.copyFrom(this.pos);
    }
    
    /**
     * Water ends the shot as lost and trees stop the ball where it is; both return false so the
     * caller abandons the step.
     */
    final boolean updateLie() {
        if ((this.terrain = CourseView.findTerrainType(this.pos)) == CourseView.typeWater) {
            this.ballLost();
            return false;
        }
        if (this.terrain == CourseView.typeTrees) {
            this.reset();
            return false;
        }
        return true;
    }
    
    final boolean stepPhysics(final int substeps) {
        if (this.state == 4) {
            this.state = 0;
            this.reset();
            return false;
        }
        if (!this.launched) {
            return false;
        }
        // Saved before any change so a collision can undo this whole step.
        this.savedPos.copyFrom(this.pos);
        this.windForce.copyFrom(CourseView.aimPoint);
        // Wind only acts above a height threshold and grows with altitude
        if (pos.y > 32768) {
            if (pos.y < 57344) {
                final int max;
                if (this.liftForce < (max = MathUtil.max(pos.y - 32768, 24576))) {
                    this.liftForce = max;
                }
            }
            else {
                this.liftForce = 4096;
            }
            ShotController.windActive = true;
        }
        else {
            ShotController.windActive = false;
        }
        // The wind is two thirds of aimPoint scaled by liftForce.
        this.windForce.multiplyFixed(this.liftForce * 2 / 3);
        if (!ShotController.windActive) {
            this.windForce.set(0, 0, 0);
        }
        // A fresh shot with nonzero vertical speed counts as flight even while still at ground
        // level.
        if ((this.airTime == 0 && velocity.y != 0) || pos.y > 0 || velocity.y > 0) {
            // In flight: air drag and gravity
            this.airTime += 4096 / substeps;
            // Drag removes 19/64 of each horizontal component per unit time. The shift comes
            // before the multiply to avoid overflow; velocity.x 6400 with substeps 4 loses 19 * 100 / 4 =
            // 475.
            velocity.x -= 19 * (velocity.x >> 6) / substeps;
            velocity.z -= 19 * (velocity.z >> 6) / substeps;
            // Gravity per substep; with substeps 4, velocity.y drops by 10035.
            velocity.y -= 40141 / substeps;
            nextPos.x = pos.x + (velocity.x + windForce.x) / substeps;
            nextPos.z = pos.z + (velocity.z - windForce.z) / substeps;
            nextPos.y = pos.y + velocity.y / substeps;
            if (this.hasBackspin) {
                // Backspin sinks the ball; with peakSpeed 5000 and substeps 4, nextPos.y falls by
                // 50.
                nextPos.y += this.peakSpeed / substeps / -25;
            }
            if (this.spin.x != 0 || this.spin.z != 0) {
                // Spin drifts the ball against its sign; spin.x 900 with substeps 4 moves x by
                // -25.
                nextPos.x += this.spin.x / substeps / -9;
                nextPos.z += this.spin.z / substeps / -9;
            }
        }
        else {
            // Rolling: friction depends on the terrain under the ball
            this.landed = true;
            this.airTime += 4096 / substeps;
            if (!this.updateLie()) {
                return false;
            }
            // Rolling friction removes typeWidth/4096 of the speed per unit time; a typeWidth of
            // 2048 halves it.
            final int typeWidth = CourseView.typeWidth(this.terrain) >> 6;
            velocity.x -= typeWidth * (velocity.x >> 6) / substeps;
            velocity.z -= typeWidth * (velocity.z >> 6) / substeps;
            velocity.y = 0;
            nextPos.y = 0;
            nextPos.x = pos.x + (velocity.x + windForce.x) / substeps;
            nextPos.z = pos.z + (velocity.z - windForce.z) / substeps;
            if (this.spin.x != 0 || this.spin.z != 0) {
                nextPos.x += this.spin.x / substeps / -9;
                nextPos.z += this.spin.z / substeps / -9;
            }
            if (this.terrain == CourseView.typeHole && ShotController.extraLift) {
                nextPos.x += CourseView.teePoint.x / 5 / substeps;
                nextPos.z += CourseView.teePoint.z / 5 / substeps;
            }
        }
        // Only a status of 0 commits nextPos. Status 1 rebounds from savedPos, and other unlisted
        // values leave pos unmoved for this step.
        final int ballStatus = CourseView.ballStatus();
        // If state has become 4 by this point, the step ends without moving the ball.
        if (this.state == 4) {
            return false;
        }
        if (ballStatus == 0) {
            pos.copyFrom(nextPos);
        }
        else if (ballStatus == 1) {
            this.launchBall(20);
            Golf.playSound(2);
            Golf.vibrate(10);
        }
        else if (ballStatus == 3) {
            this.enterHoleState();
            return false;
        }
        // Near the ground with squared speed under 1365, the ball is stopped and the shot ends.
        if (pos.y <= 409 && velocity.lengthSquared() < 1365) {
            this.reset();
            return false;
        }
        // Bounce off the ground
        if (ShotController.bounceEnabled && pos.y <= 0 && velocity.y < 0) {
            // Each bounce trims spin by a twentieth.
            this.spin.x -= this.spin.x / 20;
            this.spin.z -= this.spin.z / 20;
            if (!this.updateLie()) {
                return false;
            }
            if (this.bouncePending) {
                this.bouncePending = false;
                if (this.terrain == CourseView.typeHole || this.terrain == CourseView.typeSand) {
                    Golf.playSound(1);
                }
            }
            if (this.spin.x != 0 || this.spin.z != 0) {
                velocity.x -= velocity.x / 3;
                velocity.z -= velocity.z / 3;
            }
            // The ball is mirrored above the ground and the vertical speed is flipped before the
            // terrain damping.
            pos.y = -pos.y;
            velocity.y = -velocity.y;
            // The bounce keeps typeHeight/4096 of the vertical speed, then half of that; -8192
            // with typeHeight 2048 gives 2048.
            velocity.y = (velocity.y >> 6) * (CourseView.typeHeight(this.terrain) >> 6);
            velocity.y /= 2;
            velocity.x -= velocity.x / 10;
            velocity.z -= velocity.z / 10;
            if (this.terrain == CourseView.typeHole && ShotController.extraLift) {
                pos.x += CourseView.teePoint.x / 5 / substeps;
                pos.z += CourseView.teePoint.z / 5 / substeps;
            }
            // Bounces that end at height 40 or less are flattened to stop endless small hops.
            if (pos.y <= 40) {
                pos.y = 0;
                velocity.y = 0;
            }
            // Backspin acts on the first bounce only.
            if (this.hasBackspin) {
                this.hasBackspin = false;
                final int rollBack;
                // With backspin on a hole lie, the ball runs back at rollBack/200 of its speed; a rollBack of
                // 100 reverses it at half speed.
                if (this.terrain == CourseView.typeHole && (rollBack = Round.launchTable[CourseView.powerMeter.level * 2 + 1]) > 0) {
                    velocity.x = -velocity.x * rollBack / 200;
                    velocity.z = -velocity.z * rollBack / 200;
                    velocity.y = 0;
                }
            }
        }
        // True tells the caller the shot is still running.
        return true;
    }
}
