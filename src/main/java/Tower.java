import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Places an object on the course that the ball can hit, drawn as a pole with a flag when kind is 1
 * or as a sprite otherwise. updateScreen must run before draw or collidesWith, since it fills
 * altitude, screenPos, the bar sizes and the chosen image that they read. Kind 1 checks for the
 * ball dropping in through isHoledBy, which briefly enlarges range and reuses collidesWith; other
 * kinds call collidesWith directly. ball.target records the last object hit so the same one is not
 * hit again.
 */
public class Tower {
    int kind;
    boolean showBars;
    Vec3 pos = new Vec3();
    Vec3 altitude = new Vec3();
    Vec3 screenPos = new Vec3();
    int shadowColor = 16384;
    int markerColor;
    int range;
    int halfRange;

    int rangeSqr;
    int maxRange;

    int barWidth;
    int barOffset;
    int imgWidth;
    int imgHeight;
    int imgHalfWidth;

    Image image;
    Image[] images;

    int[][][] hitBoxes;

    int imageIndex;
    static Frames[] table;

    Tower(Vec3 start, String name) {
        pos.copyFrom(start);
        StartupCanvas.loadSprite(this, name);
    }

    Tower(Vec3 start, int range, int maxRange, int kind) {
        this.kind = kind;
        pos.copyFrom(start);
        this.range = range;
        halfRange = range / 2;
        // rangeSqr is the squared half range that the path-distance test in collidesWith compares
        // against.
        rangeSqr = MathUtil.multiply(halfRange, halfRange);
        this.maxRange = maxRange;
    }

    final void draw(Graphics graphics) {
        if (kind == 1) {
            if (altitude.z > 0) {
                int x = screenPos.x;
                int y;
                int top = (y = screenPos.y) - barOffset;

                // The pole and flag are hidden once the ball's previous terrain is the hole,
                // unless showBars forces them; the ground line is always drawn.
                if (showBars
                        || CourseView.playerBall.prevTerrain != CourseView.typeHole) {
                    GameScreen.fillBox(graphics, x, top, 1, barOffset, 16777215);
                    GameScreen.fillBox(graphics, x, top, barWidth, 1,
                            16711680);
                }
                GameScreen.fillBox(graphics, x - barWidth / 2, y, barWidth, 1,
                        8704);
                return;
            }
        } else if (altitude.z > GameCanvas.currentShot.pendingStrokes && image != null) {
            // draw shadow line and sprite
            GameScreen.fillBox(graphics, screenPos.x - imgHalfWidth,
                    screenPos.y - 1, imgWidth, 1, shadowColor);
            // Anchor 20 is Graphics.TOP|LEFT, so with these offsets the sprite stands
            // bottom-centred on screenPos.
            graphics.drawImage(image, screenPos
                    .x - imgHalfWidth, screenPos.y - imgHeight, 20);
        }

    }

    void updateScreen(Camera lh) {
        lh.toCamera(pos, altitude);
        if (altitude.z > 0) {
            lh.projectTo(altitude, screenPos);
            // Both sizes shrink as the point gets farther away; selectImage then clamps or matches
            // them.
            barWidth = lh.scaleByDepth(altitude, range) >> 12;
            barOffset = lh.scaleByDepth(altitude, maxRange) >> 12;
            selectImage(barWidth, barOffset);
        }
    }

    void selectImage(int width, int height) {
        if (kind != 1) {
            if (images == null) {
                return;
            }
            // Strict comparisons keep the earliest image on ties. Example: widths 8, 16, 32
            // against a target of 20 give differences 12, 4, 12, so index 1 wins.
            int bestWidthDiff = 2147483647, bestWidthIndex = 0;
            for (int i = 0; i < images.length; i++) {
                if (bestWidthDiff > MathUtil.abs
                (images[i].getWidth() - width)) {
                    bestWidthDiff = MathUtil.abs
                    (images[i].getWidth() - width);
                    bestWidthIndex = i;
                }
            }

            int bestHeightDiff = 2147483647, bestHeightIndex = 0;
            for (int j = 0; j < images.length; j++) {
                if (bestHeightDiff > MathUtil.abs(images[j].getHeight() - height)) {
                    bestHeightDiff = MathUtil.abs(images[j].getHeight() - height);
                    bestHeightIndex = j;
                }
            }

            // The height match replaces the width match only when it is strictly closer.
            if (bestHeightDiff < bestWidthDiff) {
                bestWidthIndex = bestHeightIndex;
            }
            imageIndex = bestWidthIndex;

            image = images[bestWidthIndex];
            imgWidth = image.getWidth();
            imgHeight = image.getHeight();
            imgHalfWidth = imgWidth / 2;
        } else {
            // For poles the parameters are ignored and the fields set by updateScreen are clamped:
            // width to 3..6, height to at most 20.
            if (barWidth > 6)
                barWidth = 6;
            if (barWidth < 3) {
                barWidth = 3;
            }
            if (barOffset > 20) {
                barOffset = 20;
                return;
            }
        }
    }

    final boolean isHitBy(ShotController ball) {
        if (kind == 1) {
            return isHoledBy(ball);
        } else {
            return collidesWith(ball);
        }
    }

    final boolean isHoledBy(ShotController ball) {
        boolean hit;

        // The ball must be at or below ground at one of its two positions; a ball passing over the
        // hole is not holed.
        if (ball.pos.y > 0 && ball.savedPos.y > 0) {
            return false;
        }

        // The speed limit tightens with stage: 300000 at stage 0, 200000 at stage 1.
        if (ball.velocity.lengthSquared() > 300000 - GameCanvas.currentStage * 100000) {
            return false;
        }

        int dist = GameCanvas.distance
        (ball.startPos, pos);
        int savedRange = range;
        int savedRangeSqr = rangeSqr;

        // enlarge the target temporarily when close or aiming straight from the tee
        if (MathUtil.fromFixed(dist * 3) < 10
                || GameCanvas.currentPlayer.angle == CourseView.followCamera.pitch
                && CourseView.teePoint.x == 0 && CourseView.teePoint.z == 0) {
            // Example: range 30 becomes 40 with halfRange 20; range, halfRange and rangeSqr are
            // restored right after the test whatever the result.
            range = range + range / 3;
            halfRange = range / 2;
            rangeSqr = MathUtil.multiply(halfRange, halfRange);
        }

        hit = collidesWith(ball);
        range = savedRange;
        halfRange = range / 2;
        rangeSqr = savedRangeSqr;
        if (hit) {

            // A holed ball is reset, put in state 4 and snapped onto the hole's position.
            ball.reset();
            ball.state = 4;
            ball.pos.copyFrom(pos);

        }
        return hit;
    }

    final boolean collidesWith(ShotController ball) {
        // An object already recorded as the ball's target is not hit again.
        if (ball.target == this) {
            return false;
        }
        boolean hit = false;

        Vec3 own = pos;
        if (ball.pos.y > maxRange && ball.savedPos.y > maxRange) {
            return false;
        }
        // Offsets are shifted down 6 bits before squaring to keep the products in int range; the
        // radius is shifted the same way, since + binds tighter than >>.
        int dx = ball.pos.x - own.x >> 6;
        int dz = ball.pos.z - own.z >> 6;
        int distSq = dx * dx + dz * dz;

        int radius;
        int radiusSq = (radius = halfRange + ball.halfRange >> 6) * radius;

        if (distSq < radiusSq) {
            hit = true;
        } else if (distSq > radiusSq + radiusSq) {
            hit = false;

        } else {
            int segDist;

            if ((segDist = MathUtil.segmentDistance
                    (own.x, own.z, ball.pos.x, ball.pos.z, ball.savedPos.x, ball.savedPos.z)) <= rangeSqr) {
                int x1 = ball.pos.x;
                int x2 = ball.savedPos.x;

                int z1 = ball.pos.z;
                int z2 = ball.savedPos.z;
                int t;
                // After the swaps x1..x2 runs low to high and z2..z1 runs low to high, which the
                // box overlap test below relies on.
                if (x1 > x2) {
                    t = x1;
                    x1 = x2;
                    x2 = t;
                }

                if (z1 < z2) {
                    t = z1;
                    z1 = z2;
                    z2 = t;
                }

                int minX = pos.x - halfRange;
                int maxX = pos.x + halfRange;

                int minZ = pos.z - halfRange;
                int maxZ = pos.z + halfRange;

                if (minX <= x2 && maxX >= x1 && minZ <= z1 && maxZ >= z2) {
                    hit = true;
                }
            }
        }

        if (hit && hitBoxes != null) {
            // Hit boxes are only checked while the sprite is drawn; otherwise a geometric hit
            // still counts as a miss.
            if (altitude.z > GameCanvas.currentShot.pendingStrokes) {
                int[] r2 = new int[4];
                r2[0] = ball.screenPos.x - ball.barWidth / 2;
                r2[1] = ball.screenPos.y - ball.barWidth;
                r2[2] = ball.barWidth;
                r2[3] = ball.barWidth;

                // hit boxes are stored relative to the sprite and shifted to screen space temporarily
                int offY = screenPos.y - imgHeight;
                int offX = screenPos.x - imgHalfWidth;
                for (int i = 0; i < hitBoxes[imageIndex].length; i++) {
                    int[] hb = hitBoxes[imageIndex][i];
                    int[] hb2 = hb;

                    // The box arrays are changed in place, so every exit from this loop must undo
                    // the shift or later tests would be offset twice.
                    hb[0] += offX;
                    hb2[1] += offY;

                    if (r2[0] < hb2[0] + hb2[2] && r2[0] + r2[2] > hb2[0]
                    && r2[1] < hb2[1] + hb2[3] && r2[1] + r2[3] > hb2[1]) {

                        ball.target = this;
                        hb2[0] -= offX;
                        hb2[1] -= offY;
                        return true;
                    }
                    hb2[0] -= offX;
                    hb2[1] -= offY;
                }
                return false;
            } else {
                return false;
            }
        } else {
            if (hit) {
                ball.target = this;
            }
        }
        return hit;
    }
}
