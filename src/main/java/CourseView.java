/*
 * Holds one loaded course as static state and draws it. loadTerrainTables reads the course's
 * per-hole value table. loadCourse(t) then parses block t into a shared vertex pool, coloured
 * three-index terrain zones, sprite lists and the hole sprite; it builds a hit-test grid and
 * creates the offscreen images. drawScene renders sky, ground, terrain and depth-sorted sprites
 * into backBuffer, and helper methods redraw small overlay images (hint arrow, side meter, shot
 * panel, mini-map, score label). paintFrame copies backBuffer to the screen and repaints only the
 * overlays near the ball. The shared painting flag makes drawScene, paintFrame, drawOverview and
 * updateAimView return at once if one of them is already running.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static. Constructing an instance only allocates the shared vectors and the four
 * cameras, so one must be built before loadCourse, which writes into teePoint and startPoint.
 */
final class CourseView
{
    /**
     * Fallback arrow shapes used by drawHint when arrowImage is null. There are 16 frames of eight
     * bytes each (128 in all), read as an origin x,y followed by three end points x,y; each end
     * point is joined to the origin by a line.
     */
    static final byte[] arrowSegments=(new byte[] { 10, 2, 8, 5, 10, 17, 12, 5, 13, 2, 9, 4, 6, 17, 13, 6, 15, 5, 12, 5, 5, 14, 14, 8, 17, 6,
    13, 6, 2, 13, 14, 9, 18, 10, 15, 8, 2, 10, 15, 12, 17, 13, 13, 13, 3, 6, 15, 10, 16, 15, 13, 15, 15, 11, 5,
    5, 13, 16, 9, 14, 7, 3, 13, 12, 10, 17, 8, 14, 10, 2, 12, 14, 6, 17, 6, 13, 13, 2, 10, 15, 4, 15, 7, 15, 5,
    11, 14, 6, 2, 13, 6, 13, 4, 9, 17, 6, 2, 10, 18, 10, 5, 8, 5, 12, 2, 6, 6, 6, 4, 10, 17, 13, 4, 4, 7, 4, 5,
    7, 15, 14, 6, 2, 6, 6, 9, 4, 13, 17 });
    /**
     * Ten scale factors indexed by typeIndex, with index 9 for unmatched types. drawPowerBars
     * multiplies a power by an entry and divides by 0x1000, so 0x1000 leaves the power unchanged
     * and 0x999 gives about 0.6 of it.
     */
    static final int[] typeFriction=(new int[] { 0x1000,0x1000,0xE66,0x1000,0x999,0xD99,0xF33,0x666,0xD99,0xC00 });

    /**
     * Sky tiles fill the screen down to this y, and the ground fill starts here: two fifths of the
     * screen height, e.g. 128 on a 320-pixel-high screen.
     */
    static int horizonY=(GameScreen.screenHeight*0x2)/0x5;
    /**
     * Camera y found by the search in loadCourse; updateGame places followCamera at this y above
     * the ball.
     */
    static int scrollOffset;
    /**
     * followCamera pitch for which powerImage was last drawn. updateGame sets it to
     * Integer.MAX_VALUE so the next updateAimView always redraws.
     */
    static int lastAngle;
    /**
     * Row-major cells of 0x32000 units covering the course bounds. Each cell is null or an array
     * of the sprites whose range reaches it.
     */
    static Tower[][] spatialGrid;
    /**
     * Scratch list for the cell being built, so one cell can list at most 127 sprites.
     */
    static Tower[] nearbyBuffer=new Tower[0x7F];
    /**
     * Indexed by courseIndex; appended to the error dialog text in loadTerrainTables.
     */
    static String[] terrainNames=(new String[] { "鹿角","红石","休德索","蓝石" });
    static int courseIndex;
    /**
     * Per-course sums of parTable; loadTerrainTables recomputes the entry for courseIndex.
     */
    static int[] courseTotals=(new int[] { 0x47,0x48,0x48,0x48 });
    static Image skyTile;
    static Image horizonEdgeImage;
    /**
     * Left edge of the 70×50 mini-map at the top-right corner of the screen.
     */
    static final int miniMapX=GameScreen.screenWidth-0x46;
    static int panelWidth;
    /**
     * At least 40 pixels, or two small-font lines plus 15 when that is taller.
     */
    static final int panelHeight=((GameScreen.smallFont.getHeight()*0x2)+0xF > 0x28 ? (GameScreen.smallFont.getHeight()*0x2)+0xF : 0x28);
    /**
     * Room for three digits plus 4 pixels of padding.
     */
    static int labelWidth=0x4+GameScreen.smallFont.stringWidth("999");
    static final int labelHeight=GameScreen.smallFont.getHeight()+0x1;
    /**
     * At least 20 pixels, or the width of "50.5" plus 4 when that is wider.
     */
    static int hintWidth=(GameScreen.smallFont.stringWidth("50.5")+0x4 > 0x14 ? GameScreen.smallFont.stringWidth("50.5")+0x4 : 0x14);
    /**
     * 21 rows for the arrow frame (drawHint clips to 21×21), plus one text line and one pixel.
     */
    static int hintHeight=0x15+GameScreen.smallFont.getHeight()+0x1;
    /**
     * Distance from startPoint to the hole in whole units; loadCourse computes it and also stores
     * it in holeScores.
     */
    static int parScore;
    /**
     * Set from parTable[t-1] when hole t is loaded.
     */
    static int holePar;
    static Vec3 startPoint;
    static Tower[] sprites;
    /**
     * Built from the chosen hole position in loadCourse and kept in the second-to-last slot of
     * sprites.
     */
    static Tower holeSprite;
    /**
     * Kept in the last slot of sprites at load time; replaceBall swaps a new ball into the slot it
     * holds.
     */
    static ShotController playerBall;

    /**
     * Offset set by placeBall, either from a given target or at random, and shortened until it
     * fits a stage-dependent limit.
     */
    static Vec3 aimPoint;
    /**
     * Scratch vector drawHint uses to turn aimPoint into camera space.
     */
    static Vec3 ballPosition;
    /**
     * Figure formatted by placeBall from aimPoint's length and printed under the hint arrow.
     */
    static String scoreText;
    /**
     * Read from the course data; drawPowerMeter rotates a copy of it into camera space to lay out
     * the shot panel.
     */
    static Vec3 teePoint;
    static Vec3 shotVector;
    /**
     * Vertex pool shared with Quad as Quad.polyPoints. loadCourse reallocates it only when it is
     * null or too short, so it can be longer than ballCount.
     */
    static Vec3[] ballPositions;
    /**
     * Parallel to ballPositions and shared as Quad.sourcePoints; drawTerrain writes the
     * camera-space copy of each vertex into the matching slot.
     */
    static Vec3[] ballVelocities;
    static int ballCount;
    static Quad[] terrainZones;
    static int zoneCount;
    /**
     * Cache for findTerrainType: the zone found last is tested before the full scan.
     */
    static Quad currentZone;
    /**
     * Candidates for nearestHole.
     */
    static Vec3[] hazardPoints;
    /**
     * When the ball is on the tee type, the first entry replaces the hole as the aim target in
     * snapCamera and updateGame.
     */
    static Vec3[] targetPoints;
    /**
     * Overlay visibility flags. toggleView always leaves aimVisible and powerVisible opposite;
     * updateViews can also clear aimVisible alone.
     */
    static boolean aimVisible;
    static boolean powerVisible;
    static boolean hintVisible;
    static boolean miniMapVisible;
    /**
     * Horizontal strip of 21-pixel-wide arrow frames. When it is null, drawHint draws lines from
     * arrowSegments instead.
     */
    static Image arrowImage;
    static Image spareImage;
    static Image backBuffer;
    /**
     * 30×70 side meter drawn by updateAimView and shown at the bottom-left.
     */
    static Image powerImage;
    static Image hintImage;
    static Image shotPanelImage;
    static Image miniMapImage;
    static Image scoreImage;
    /**
     * Terrain type values read from the course. They also serve as colours: each zone's depth is
     * both its type and its fill colour, and drawPowerMeter draws lines in some of them. typeIndex
     * maps each one to a table row.
     */
    static int typeTee;
    static int typeSand;
    static int typeHole;
    static int typeTrees;
    static int typeWater;
    static int defaultType;
    static int typeRough;
    static int typeFairway;
    static int typeGreen;
    static int typeEdge;
    /**
     * Course bounds, read as unsigned shorts and passed through MathUtil.toFixed; x runs from minX
     * to maxX and z from minY to maxY.
     */
    static int minX;
    static int minY;
    static int maxX;
    static int maxY;
    /**
     * Mini-map view, 70×50, placed at miniMapX on the screen.
     */
    static Camera miniMapCamera;
    static Camera followCamera;
    /**
     * 30×120 view anchored 120 pixels above the screen bottom; it draws the side meter.
     */
    static Camera meterCamera;
    static Camera overviewCamera;
    /**
     * Its phase value -1 makes paintFrame and repaintBuffers draw the meter digits and full meter.
     */
    static Round powerMeter;
    /**
     * Guard set for the whole of each drawing pass so that another pass started meanwhile returns
     * at once.
     */
    static boolean painting;
    /**
     * One value per hole, read by loadTerrainTables; loadCourse(t) reads entry t-1, so holes are
     * numbered from 1.
     */
    static int[] parTable;
    static int[] holeScores;
    /**
     * Ten (width, height) pairs indexed by typeIndex: typeWidth reads entry 2n and typeHeight
     * entry 2n+1.
     */
    static final int[] typeSize=(new int[] {
    0x7FD,0x4CB,0x664,0x664,
    0xB2F,0x4CB,0x199,0x199,0x1FF4,0x0,
    0xE61,0x332,0x664,0x664,0x1FF4,0x0,
    0x664,0x7FD,0x1FF4,0x199
    });

    // splits the course into cells of 0x32000 and lists the sprites touching each cell
    final static void buildSpatialGrid()
    {
        int i3;
        int i4;
        int i5;
        // The cell counts add one, e.g. a span of 0x64000 gives 0x64000/0x32000+1 = 3 columns, so
        // a point exactly on maxX still has a column.
        int i = (maxX-minX)/0x32000+0x1;
        int j = (maxY-minY)/0x32000+0x1;
        // Cell index is row (z) times the column count plus column (x); ballStatus computes the
        // same index.
        spatialGrid = new Tower[i*j][];
        for(int i1=0;i1<j;i1++) {
            for(int j1=0;j1<i;j1++) {
                int k1=0;
                int l1=minX+(0x32000*j1);
                int i2=minY+(0x32000*i1);
                // The last two slots are skipped; they are still empty here and later receive the
                // hole sprite and the ball, which ballStatus handles on its own.
                for(int j2=0;j2<(sprites.length-0x2);j2++) {
                    i3=sprites[j2].pos.x;
                    i4=sprites[j2].halfRange;
                    // A sprite joins each cell that its position reaches once the cell is widened
                    // by the sprite's halfRange on every side, so one sprite can appear in several
                    // neighbouring cells.
                    if(i3>=(l1-i4) && i3<=((l1+0x32000)+i4) && (i5=sprites[j2].pos.z)>=(i2-i4) && i5<=((i2+0x32000)+i4)) {
                        nearbyBuffer[k1++]=sprites[j2];
                    }
                }
                // Cells with no sprites stay null, and ballStatus treats null as nothing to hit.
                if(k1>0) {
                    spatialGrid[(i1*i)+j1]=new Tower[k1];
                    for(int k2=0;k2<k1;k2++) {
                        spatialGrid[(i1*i)+j1][k2]=nearbyBuffer[k2];
                    }
                }
            }
        }
    }

    /**
     * Sets aimPoint to target, or to a random offset when target is null. It then halves the
     * offset until it fits the limit and formats 2.25 times the final length into scoreText. The
     * hint is shown only when that text is not "0.0".
     */
    final static void placeBall(Vec3 target)
    {
        try
        {
        // Limit is 71 divided by the option entries left after currentStage, e.g. 71/3 = 23; stage
        // 2 always uses 52.
        int i = 0x47/(MenuScreen.optionIndices.length-GameCanvas.currentStage);
        if(GameCanvas.currentStage==0x2) {
            i = 0x34;
        }
        if(target!=null) {
            aimPoint.copyFrom(target);
        } else {
            int j=Round.random.nextInt();
            int k=Round.random.nextInt();
            // Reduces each random int to between -(i-1) and i-1 with its sign kept, e.g. -50 with
            // i = 23 gives -4.
            if(j<0) {
                j=-((-j)%i);
            } else if(j>0) {
                j %= i;
            }
            if(k<0) {
                k=-((-k)%i);
            } else if(k>0) {
                k %= i;
            }
            aimPoint.set(MathUtil.toFixed(j)/0xA,0x0,MathUtil.toFixed(k)/0xA);
        }
        int k1;
        // Halves the offset until its length fits; k1 keeps the length from the last test, which
        // is the final length.
        while((k1=aimPoint.length())>(MathUtil.toFixed(i)/0xA)) {
            aimPoint.divide(0x2);
        }
        // The shown figure is k1*2 + k1/4, i.e. 2.25 times the length.
        scoreText = MathUtil.formatFixed((k1*0x2)+(k1/0x4),0x1);
        // A reading that formats as zero clears the offset and hides the hint.
        if(scoreText.equals("0.0")) {
            aimPoint.set(0x0,0x0,0x0);
            hintVisible=false;
        } else {
            hintVisible=true;
        }
        return;
        } catch(Exception exception) {
          placeBall(target);
        }
    }

    /**
     * Redraws hintImage when the hint is on: an arrow frame pointing along aimPoint as seen from
     * followCamera, then scoreText centred at the bottom and a border.
     */
    final static void drawHint() {
        if(hintVisible && hintImage!=null) {
            Graphics g;
            GameScreen.fillBox(g=hintImage.getGraphics(),0x0,0x0,hintWidth,hintHeight,0x7EE7FD);
            // The aim direction is normalised, scaled by 15 and turned by the camera's inverse
            // matrix. After 12 fraction bits are dropped, x and z are small integers that are
            // compared against 3, 9, 12 and 14 below.
            ballPosition.copyFrom(aimPoint);
            ballPosition.normalize();
            ballPosition.scale(0xF);
            ballPosition.transform(followCamera.invMatrix);
            int j=ballPosition.x>>0xC;
            int l1=ballPosition.z>>0xC;
            // pick one of 16 arrow directions from the rotated aim vector
            int i2=0x0;
            // For each sign of x and z, thresholds on |x| choose the frame. Near-zero x gives
            // frame 0 when z is negative and 8 otherwise, and |x| of 14 or more gives 4 (positive
            // x) or 12 (negative x). Positive x uses frames 1–7 and negative x uses 9–15. Example:
            // x = 10, z = -5 gives frame 2.
            if(j>=0x0) {
                if(l1>=0x0) {
                    if(j<0x3) {
                        i2=0x8;
                    } else if(j<0x9) {
                        i2=0x7;
                    } else if(j<0xC) {
                        i2=0x6;
                    } else if(j<0xE) {
                        i2=0x5;
                    } else {
                        i2=0x4;
                    }
                } else if(j<0x3) {
                    i2=0x0;
                } else if(j<0x9) {
                    i2=0x1;
                } else if(j<0xC) {
                    i2=0x2;
                } else if(j<0xE) {
                    i2=0x3;
                } else {
                    i2=0x4;
                }
            } else if(l1>=0x0) {
                if(j>-0x3) {
                    i2=0x8;
                } else if(j>-0x9) {
                    i2=0x9;
                } else if(j>-0xC) {
                    i2=0xA;
                } else if(j>-0xE) {
                    i2=0xB;
                } else {
                    i2=0xC;
                }
            } else if(j>-0x3) {
                i2=0x0;
            } else if(j>-0x9) {
                i2=0xF;
            } else if(j>-0xC) {
                i2=0xE;
            } else if(j>-0xE) {
                i2=0xD;
            } else {
                i2=0xC;
            }
            // Clip to one 21×21 cell; drawing the strip shifted left by 21 times the frame shows
            // only that frame.
            g.setClip(0x0,0x0,0x15,0x15);
            if(arrowImage!=null) {
                g.drawImage(arrowImage,0x0-(0x15*i2),0x0,0x14);
            } else {
                // Fallback: the frame's eight bytes give an origin and three end points, drawn as
                // three blue lines.
                int k2=i2*0x8;
                g.setColor(0xFF);
                g.drawLine(arrowSegments[k2],arrowSegments[k2+0x1],arrowSegments[k2+0x2],arrowSegments[k2+0x3]);
                g.drawLine(arrowSegments[k2],arrowSegments[k2+0x1],arrowSegments[k2+0x4],arrowSegments[k2+0x5]);
                g.drawLine(arrowSegments[k2],arrowSegments[k2+0x1],arrowSegments[k2+0x6],arrowSegments[k2+0x7]);
            }
            // Restore the full image clip before the text and border.
            g.setClip(0x0,0x0,hintWidth,hintHeight);
            g.setFont(GameScreen.smallFont);
            int l2=GameScreen.smallFont.getHeight();
            int i3=GameScreen.smallFont.stringWidth(scoreText);
            // Text is centred horizontally and sits one pixel above the bottom edge.
            GameScreen.drawOutlinedText(scoreText,(hintWidth-i3)/0x2,(hintHeight-l2)-0x1,g,0x14,0xFFFFFF,0x195F);
            GameScreen.drawBox(g,0x0,0x0,hintWidth-0x1,hintHeight-0x1,0x0);
        }
    }

    CourseView()
    {
        aimPoint=new Vec3();
        ballPosition=new Vec3();
        teePoint=new Vec3();
        shotVector=new Vec3();
        startPoint=new Vec3();
        followCamera=new Camera(GameScreen.screenWidth,GameScreen.screenHeight,0x17000,0x0,0x0);
        meterCamera=new Camera(0x1E,0x78,0x0,0x0,GameScreen.screenHeight-0x78);
        // The meter, overview and mini-map cameras each get a yaw turn of -0x5A; followCamera
        // keeps its starting yaw.
        meterCamera.rotateYaw(-0x5A);
        overviewCamera=new Camera(GameScreen.screenWidth,GameScreen.screenHeight,0x0,0x0,0x0);
        overviewCamera.rotateYaw(-0x5A);
        miniMapCamera=new Camera(0x46,0x32,0x0,miniMapX,0x0);
        miniMapCamera.rotateYaw(-0x5A);
    }

    /**
     * Orders the whole sprites array by ascending altitude.z; the drawing loops walk it from the
     * end, so larger z is drawn first.
     */
    final static void sortSprites() {
        quickSort(sprites,0x0,sprites.length-0x1);
    }

    /**
     * Loads hole t from the course data into the static fields, reporting rising progress values.
     * On any exception it shows a dialog with the hole number and returns.
     */
    final static void loadCourse(int t) {
        boolean flag=false;
        hintVisible=true;
        aimVisible=true;
        powerVisible=false;
        miniMapVisible=false;
        currentZone=null;
        try {
            // Block 0 holds the per-hole table read by loadTerrainTables; block t is unpacked
            // before it is read.
            StartupCanvas.loadCourse(courseIndex);
            byte block[]=StartupCanvas.extractBlock(StartupCanvas.courseData,t);
            DataInputStream datainputstream=new DataInputStream(new ByteArrayInputStream(StartupCanvas.unpackData(block)));
            // Two names, each with ".spr" appended; the first is used for the first sprite list
            // and the second for the next list.
            String s2=String.valueOf(StartupCanvas.readAsciiString(datainputstream))+".spr";
            String s3=String.valueOf(StartupCanvas.readAsciiString(datainputstream))+".spr";
            // showTransition gets rising values from 30 to 90 between parsing stages.
            GameScreen.gameCanvas.showTransition(0x1E);
            // Ten 24-bit type values follow in fixed order; this order decides which field each
            // value fills.
            typeTee=StartupCanvas.readUInt24(datainputstream);
            typeSand=StartupCanvas.readUInt24(datainputstream);
            typeHole=StartupCanvas.readUInt24(datainputstream);
            typeTrees=StartupCanvas.readUInt24(datainputstream);
            typeWater=StartupCanvas.readUInt24(datainputstream);
            defaultType=StartupCanvas.readUInt24(datainputstream);
            typeRough=StartupCanvas.readUInt24(datainputstream);
            typeFairway=StartupCanvas.readUInt24(datainputstream);
            typeGreen=StartupCanvas.readUInt24(datainputstream);
            typeEdge=StartupCanvas.readUInt24(datainputstream);
            minX=MathUtil.toFixed(StartupCanvas.readUnsignedShort(datainputstream));
            minY=MathUtil.toFixed(StartupCanvas.readUnsignedShort(datainputstream));
            maxX=MathUtil.toFixed(StartupCanvas.readUnsignedShort(datainputstream));
            maxY=MathUtil.toFixed(StartupCanvas.readUnsignedShort(datainputstream));
            // The next two entries fill teePoint and then startPoint.
            StartupCanvas.readEntry(teePoint,datainputstream);
            StartupCanvas.readEntry(startPoint,datainputstream);
            GameScreen.gameCanvas.showTransition(0x28);
            // A fresh pair of arrays is also installed into Quad's shared fields and marked for
            // filling with new Vec3s. A pool that is large enough is kept, and its vectors are
            // overwritten in place.
            int l=StartupCanvas.readUnsignedShort(datainputstream);
            if(ballPositions==null || ballPositions.length<l) {
                ballPositions=new Vec3[l];
                ballVelocities=new Vec3[l];
                Quad.polyPoints=ballPositions;
                Quad.sourcePoints=ballVelocities;
                flag=true;
            }
            // Only the first l vertices are valid, even when the pool is longer.
            ballCount=l;
            GameScreen.gameCanvas.showTransition(0x32);
            for(int k=0;k<l;k++) {
                if(flag) {
                    ballPositions[k]=new Vec3();
                    ballVelocities[k]=new Vec3();
                }
                StartupCanvas.readEntry(ballPositions[k],datainputstream);
            }

            // Zone count, with the zone array reused the same way as the vertex pool.
            int j1=StartupCanvas.readUnsignedShort(datainputstream);
            flag=false;
            if(terrainZones==null || terrainZones.length<j1) {
                terrainZones=new Quad[j1];
                flag=true;
            }
            zoneCount=j1;
            // Zones come in groups: a count i1 and a 24-bit type shared by the group, then i1
            // records of three vertex indices. The j += i1-1 below plus the loop's j++ move j to
            // the next free slot. Example: groups of 2 and 3 fill zones 0–1, then 2–4.
            for(int j=0;j<j1;j++) {
                int i1=StartupCanvas.readUnsignedShort(datainputstream);
                int l1=StartupCanvas.readUInt24(datainputstream);
                for(int k1=0;k1!=i1;k1++) {
                    if(flag) {
                        terrainZones[j+k1]=new Quad();
                    }
                    terrainZones[j+k1].depth=l1;
                    terrainZones[j+k1].index0=StartupCanvas.readUnsignedShort(datainputstream);
                    terrainZones[j+k1].index1=StartupCanvas.readUnsignedShort(datainputstream);
                    terrainZones[j+k1].index2=StartupCanvas.readUnsignedShort(datainputstream);
                }
                j+=i1-0x1;
            }

            GameScreen.gameCanvas.showTransition(0x3C);
            // One short is read and dropped. The next (l2) sizes the sprite array and must cover
            // both sprite lists, and the third counts hole positions.
            StartupCanvas.readUnsignedShort(datainputstream);
            int l2=StartupCanvas.readUnsignedShort(datainputstream);
            int j3=StartupCanvas.readUnsignedShort(datainputstream);
      		Vec3 v=new Vec3();
            // Every position is read, but only entry 0 and the entry equal to currentStage build
            // holeSprite, so a matching later entry replaces entry 0.
            for(int k2=0;k2!=j3;k2++) {
                StartupCanvas.readEntry(v,datainputstream);
                if(k2==0x0 || k2==GameCanvas.currentStage) {
                    // The size falls as the stage rises: 819 - stage*4096/20, plus 102 at stages 0
                    // and 2. This gives 921, 615 and 512 for stages 0–2, and the value is doubled
                    // when passed on.
                    int l3=819-((GameCanvas.currentStage*0x1000)/0x14);
                    if(GameCanvas.currentStage==0x0) {
                        l3+=0x66;
                    }
                    if(GameCanvas.currentStage==0x2) {
                        l3+=0x66;
                    }
                    holeSprite=new Tower(v,l3*0x2,0xA000,0x1);
                }
            }

            GameScreen.gameCanvas.showTransition(70);
            // Two extra slots are reserved for the hole sprite and the ball, filled after the grid
            // is built.
            sprites=new Tower[l2+2];
            int i4=0;
            int i3=StartupCanvas.readUnsignedShort(datainputstream);
            for(int l4=0;l4!=i3;l4++) {
                StartupCanvas.readEntry(v,datainputstream);
                sprites[i4]=new Tower(v,s2);
                i4++;
            }

            i3=StartupCanvas.readUnsignedShort(datainputstream);
            for(int i5=0;i5!=i3;i5++) {
                StartupCanvas.readEntry(v,datainputstream);
                sprites[i4]=new Tower(v,s3);
                i4++;
            }

            buildSpatialGrid();
            GameScreen.gameCanvas.showTransition(80);
            hazardPoints=StartupCanvas.readEntries(datainputstream);
            targetPoints=StartupCanvas.readEntries(datainputstream);
            datainputstream.close();
            // These last two slots are the ones buildSpatialGrid skipped.
            sprites[sprites.length-0x2]=holeSprite;
            sprites[sprites.length-0x1]=playerBall;
            // Images are created only on the first load, or after releaseBuffers.
            createBuffers();
            placeBall(null);
            parScore=MathUtil.fromFixed(GameCanvas.distance(startPoint,holeSprite.pos));
            holePar=parTable[t-0x1];
            // Pitch is zeroed for the height search below.
            followCamera.setPitch(0x0);
            int j5=scrollOffset;
            ShotController probe=new ShotController(null);
            probe.pos.copyFrom(startPoint);
            // raise the camera until the start point sits just above the bottom edge
            do {
                // Starts at the stored scrollOffset and raises the camera by 0x32 per step until
                // the start point's projected bottom (screenPos.y + screenY) is exactly 6 pixels
                // above the screen bottom. Only an exact match ends the loop.
                followCamera.cameraPos.set(startPoint.x,j5,startPoint.z);
                probe.updateScreen(followCamera);
                if((probe.screenPos.y+probe.screenY)==(GameScreen.screenHeight-0x4-0x2)) {
                    scrollOffset=j5;
                    break;
                }
                j5+=0x32;
            } while(true);
            // meterCamera sits over the start point at a fixed y of 0x578000, and the mini-map
            // camera sits 70 units above the hole.
            meterCamera.cameraPos.set(startPoint.x,0x578000,startPoint.z);
            miniMapCamera.cameraPos.set(holeSprite.pos.x,MathUtil.toFixed(0x46),holeSprite.pos.z);
            GameScreen.gameCanvas.showTransition(90);
            drawMiniMapBall();
            // Each hole's entry in holeScores starts out as its start-to-hole distance.
            holeScores[t-0x1]=parScore;
            return;
        } catch(Exception _ex) {
            GameScreen.showDialog(String.valueOf(Golf.strings[0x14])+String.valueOf(t));
            return;
        }
    }

    /**
     * Draws a three-row horizontal band from x = i to x = k. Rows j and j+2 and row j+1 (from one
     * pixel further left) are drawn in colour j1, then row j+1 is redrawn from i in colour l. The
     * result is a line of colour l edged above and below by j1.
     */
    final static void drawShadowLine(Graphics graphics, int i, int j, int k, int l, int j1) {
        graphics.setColor(j1);
        graphics.drawLine(i,j,k,j);
        graphics.drawLine(i-0x1,j+0x1,k,j+0x1);
        graphics.drawLine(i,j+0x2,k,j+0x2);
        graphics.setColor(l);
        graphics.drawLine(i,j+0x1,k,j+0x1);
    }

    /**
     * Copies backBuffer to the screen and redraws only what lies near the ball. The clip is set to
     * the ball's square, sprites that sort below the ball are redrawn over it, and each overlay is
     * repainted when its rectangle meets that square. The caller's clip is restored at the end.
     */
    final static void paintFrame(Graphics graphics) {
        if(painting) {
            return;
        }
        painting=true;
        // Saves the caller's clip so it can be restored, and so the hole-type meter can draw
        // within it.
        int i=graphics.getClipX();
        int j=graphics.getClipY();
        int k=graphics.getClipWidth();
        int l=graphics.getClipHeight();
        graphics.setClip(0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight);
        graphics.drawImage(backBuffer,0x0,0x0,0x14);
        int i2=sprites.length-0x1;
        // playerBall must be in sprites; this empty loop leaves i2 at its index.
        for(;sprites[i2]!=playerBall;i2--) { }
        playerBall.drawAimMarker(graphics,false,true);
        // Ball square: barWidth wide and centred on its x, barWidth tall and ending at its
        // projected bottom.
        int j2=playerBall.screenPos.x+playerBall.screenX-(playerBall.barWidth/0x2);
        int i3=j2+playerBall.barWidth;
        int k3=playerBall.screenPos.y+playerBall.screenY-playerBall.barWidth;
        int l3=k3+playerBall.barWidth;
        graphics.setClip(j2,k3,i3-j2,l3-k3);
        // Stops at the first negative altitude.z, because sorting places all such sprites at lower
        // indices.
        for(i2--;i2>=0;i2--) {
            Tower sprite=sprites[i2];
            if(sprite.altitude.z<0) {
                break;
            }
            int j1=sprite.screenPos.x-sprite.imgHalfWidth;
            int k1=sprite.screenPos.y-sprite.imgHeight;
            int l1=j1+sprite.imgWidth;
            int i2_=k1+sprite.imgHeight;
            // Redraw a sprite only if its image rectangle overlaps the ball square.
            if(l1>=j2 && j1<=i3 && k1<=l3 && i2_>=k3) {
                sprite.draw(graphics);
            }
        }

        if(aimVisible) {
            // In meter phase -1 the side meter and its bars are redrawn in full; otherwise the
            // side meter is redrawn only if it overlaps the ball square.
            if(powerMeter.phase==-0x1) {
                graphics.setClip(0x0,GameScreen.screenHeight-0x46,0x1E,0x46);
                graphics.drawImage(powerImage,0x0,GameScreen.screenHeight-0x46,0x14);
                drawPowerBars(graphics);
            } else {
                int j4=0x0;
                int k4=GameScreen.screenHeight-0x46;
                if(j4+0x1E>=j2 && j4<=i3 && k4<=l3 && k4+0x46>=k3) {
                    graphics.drawImage(powerImage,0x0,GameScreen.screenHeight-0x46,0x14);
                }
            }
            graphics.setClip(0x0,GameScreen.screenHeight-0x46,0x1E,0x46);
            int k4=0x0;
            // The ball marker in the side meter uses meterCamera, is shifted down 50 pixels and is
            // clipped 2 pixels inside the meter. The ball is then projected again with
            // followCamera so later code sees main-view coordinates.
            graphics.setClip(0x0+k4+0x2,(GameScreen.screenHeight-0x46)+0x2,(0x1E-0x2)-0x2,(0x46-0x2)-0x2);
            playerBall.updateScreen(meterCamera);
            playerBall.screenPos.y=playerBall.screenPos.y+0x32;
            playerBall.drawAimMarker(graphics,true,false);
            playerBall.updateScreen(followCamera);
            graphics.setClip(j2,k3,i3-j2,l3-k3);
        }
        if(powerMeter.phase==-0x1) {
            powerMeter.drawDigits(graphics);
            graphics.setClip(j2,k3,i3-j2,l3-k3);
        }
        if(miniMapVisible) {
            int l4=miniMapX;
            int j5=l4+0x46;
            int k5=0x0+0x32;
            if(j5>=j2 && l4<=i3 && 0x0<=l3 && k5>=k3) {
                graphics.drawImage(miniMapImage,miniMapX,0x0,0x14);
            }
            graphics.setClip(miniMapX+0x1,0x1,0x46-0x2,0x32-0x2);
            // Same pattern for the mini-map, with a 1-pixel inset clip, then back to followCamera
            // coordinates.
            playerBall.updateScreen(miniMapCamera);
            playerBall.drawAimMarker(graphics,true,false);
            playerBall.updateScreen(followCamera);
            graphics.setClip(j2,k3,i3-j2,l3-k3);
        }
        // The score label sits at the top-right, or at y = 49 below the mini-map when that is
        // shown. Anchor 0x18 (TOP|RIGHT) puts its right edge on the screen edge.
        int i5=GameScreen.screenWidth-labelWidth;
        int j5=0x0;
        if(miniMapVisible) {
            j5=0x31;
        }
        int k5=i5+labelWidth;
        int l5=j5+labelHeight;
        if(k5>=j2 && i5<=i3 && j5<=l3 && l5>=k3) {
            graphics.drawImage(scoreImage,GameScreen.screenWidth,j5,0x18);
        }
        // Except in GameCanvas states 1 and 2, the live label is drawn straight to the screen with
        // a full-screen clip.
        if(GameCanvas.state!=0x2 && GameCanvas.state!=0x1) {
            graphics.setClip(0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight);
            drawScore(graphics);
            graphics.setClip(j2,k3,i3-j2,l3-k3);
        }
        if(hintVisible) {
            int j6=0x0+hintWidth;
            int i7=0x0+hintHeight;
            if(j6>=j2 && 0x0<=i3 && 0x0<=l3 && i7>=k3) {
                graphics.drawImage(hintImage,0x0,0x0,0x14);
            }
        }
        if(powerVisible && powerMeter.phase==-0x1) {
            graphics.setClip(0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight);
  			graphics.drawImage(shotPanelImage,0x0,GameScreen.screenHeight-panelHeight,0x14);
            graphics.setClip(j2,k3,i3-j2,l3-k3);
        }
        // On the hole type the meter is redrawn only in phase -1, using the caller's clip.
        // Elsewhere the 43×20 slot at the bottom-right is redrawn when it overlaps the ball
        // square.
        if(playerBall.prevTerrain==typeHole) {
            if(powerMeter.phase==-0x1) {
                graphics.setClip(i,j,k,l);
                powerMeter.drawMeter(graphics);
                graphics.setClip(j2,k3,i3-j2,l3-k3);
            }
        } else {
            int k6=(GameScreen.screenWidth-0x2B)-0x1;
            int j7=(GameScreen.screenHeight-0x14)-0x1;
            if(k6+0x2B>=j2 && k6<=i3 && j7<=l3 && j7+0x14>=k3) {
                powerMeter.drawSlot(graphics);
                graphics.setClip(j2,k3,i3-j2,l3-k3);
            }
        }
        graphics.setClip(i,j,k,l);
        GameScreen.drawBox(graphics,0x0,0x0,GameScreen.screenWidth-0x1,GameScreen.screenHeight-0x1,0x0);
        painting=false;
    }

    /**
     * Draws the shot panel with its meter and/or the side meter with its bars into backBuffer,
     * then the meter digits, leaving the rest of the scene as it was.
     */
    final static void repaintBuffers() {
        Graphics graphics=backBuffer.getGraphics();
        if(powerVisible) {
            graphics.drawImage(shotPanelImage,0x0,GameScreen.screenHeight-panelHeight,0x14);
            powerMeter.drawMeter(graphics);
        }
        if(aimVisible) {
            graphics.drawImage(powerImage,0x0,GameScreen.screenHeight-0x46,0x14);
            graphics.setClip(0x0,GameScreen.screenHeight-0x46,0x1E,0x46);
            drawPowerBars(graphics);
        }
        powerMeter.drawDigits(graphics);
    }

    /**
     * Unless flag forces it, does nothing while the map is already shown. Otherwise shows the
     * mini-map when the ball is on the hole type, below y 0x1000 and inside the 70×50 map with a
     * 1-pixel margin, or when its previous terrain was the hole type. A shown map and the score
     * label under it are drawn into backBuffer.
     */
    final static void updateMiniMap(boolean flag) {
        if(flag || !miniMapVisible) {
            playerBall.updateScreen(miniMapCamera);
            Vec3 v=playerBall.screenPos;
            miniMapVisible=(playerBall.terrain==typeHole && playerBall.pos.y<0x1000 && v.x>=0x1 && v.x<=0x44 && v.y>=0x1 && v.y<=0x30) || playerBall.prevTerrain==typeHole;
            if(miniMapVisible) {
                Graphics g=backBuffer.getGraphics();
                g.drawImage(miniMapImage,miniMapX,0x0,0x14);
                int i=0x31;
                g.drawImage(scoreImage,GameScreen.screenWidth,i,0x18);
            }
            // Projects the ball with followCamera again so screenPos stays in main-view
            // coordinates.
            playerBall.updateScreen(followCamera);
        }
    }

    /**
     * Rebuilds shotPanelImage when the panel is shown. teePoint is turned into camera space;
     * non-zero x and z are printed as labelled one-decimal values chosen by sign, and the lines
     * across the panel tilt by the whole part of x.
     */
    final static void drawPowerMeter() {
        if(powerVisible) {
            if(shotPanelImage==null) {
                return;
            }
            shotVector.copyFrom(teePoint);
            shotVector.transform(followCamera.rotMatrix);
            Graphics g=shotPanelImage.getGraphics();
            GameScreen.fillBox(g,0x0,0x0,panelWidth,panelHeight,0x305589);
            // i1 and k are the y values of the line's left and right ends, both starting 8 pixels
            // above the panel bottom; l is the y of the marker dot, which does not move.
            int i1=panelHeight-0x8;
            int k=i1;
            int l=i1+0x1;
            int i2=panelWidth/0x2;
            g.setFont(GameScreen.smallFont);
            int l2=GameScreen.smallFont.getHeight();
            String s=MathUtil.formatFixed(MathUtil.abs(shotVector.x),0x1);
            String s1=MathUtil.formatFixed(MathUtil.abs(shotVector.z),0x1);
            // Positive x lowers the right end by x >> 12 pixels, e.g. 0x3000 moves it 3 down;
            // negative x lowers the left end the same way.
            if(shotVector.x>0x0) {
                k+=shotVector.x>>0xC;
                g.setColor(0x0);
                if(s.compareTo("0.0")!=0x0) {
                    GameScreen.drawShadowedText(String.valueOf(Golf.strings[0xCC])+s,0x3,0x2,g,0x14,0xFFFFFF,0x0);
                }
            }
            if(shotVector.x<0x0) {
                i1+=(-shotVector.x)>>0xC;
                g.setColor(0x0);
                if(s.compareTo("0.0")!=0x0) {
                    GameScreen.drawShadowedText(String.valueOf(Golf.strings[0xCD])+s,0x3,0x2,g,0x14,0xFFFFFF,0x0);
                }
            }
            // Positive z raises both ends 2 pixels and draws the marker dot centred at
            // panelWidth/2.
            if(shotVector.z>0x0) {
                g.setColor(0x0);
                if(s1.compareTo("0.0")!=0x0) {
                    GameScreen.drawShadowedText(String.valueOf(Golf.strings[0xCF])+s1,0x3,l2+0x2,g,0x14,0xFFFFFF,0x0);
                }
                i1-=0x2;
                k-=0x2;
                g.setColor(0xF0F0F);
                GameScreen.fillRoundedRect(g,i2-0x3,l-0x6,0x6,0x6);
                g.setColor(0xFFFFFF);
                GameScreen.fillRoundedRect(g,i2-0x2,(l-0x1)-0x4,0x4,0x4);
            }
            // Negative z adds two lines in the hole-type colour and one in the default colour just
            // above the main line, then the dot.
            if(shotVector.z<0x0) {
                g.setColor(0x0);
                if(s1.compareTo("0.0")!=0x0) {
                    GameScreen.drawShadowedText(String.valueOf(Golf.strings[0xCE])+s1,0x3,l2+0x2,g,0x14,0xFFFFFF,0x0);
                }
                g.setColor(typeHole);
                g.drawLine(0x0,i1-0x1,panelWidth,k-0x1);
                g.drawLine(0x0,i1-0x2,panelWidth,k-0x2);
                g.setColor(defaultType);
                g.drawLine(0x0,i1-0x3,panelWidth,k-0x3);
                g.setColor(0xF0F0F);
                GameScreen.fillRoundedRect(g,i2-0x3,l-0x6,0x6,0x6);
                g.setColor(0xFFFFFF);
                GameScreen.fillRoundedRect(g,i2-0x2,(l-0x1)-0x4,0x4,0x4);
            }
            if(shotVector.z==0x0) {
                g.setColor(0xF0F0F);
                GameScreen.fillRoundedRect(g,i2-0x3,l-0x6,0x6,0x6);
                g.setColor(0xFFFFFF);
                GameScreen.fillRoundedRect(g,i2-0x2,(l-0x1)-0x4,0x4,0x4);
            }
            // Main line: default-colour rows above and below one row in the trees colour; positive
            // z adds three more default rows beneath.
            g.setColor(defaultType);
            g.drawLine(0x0,i1,panelWidth,k);
            g.drawLine(0x0,i1+0x2,panelWidth,k+0x2);
            g.setColor(typeTrees);
            g.drawLine(0x0,i1+0x1,panelWidth,k+0x1);
            g.setColor(defaultType);
            if(shotVector.z>0x0) {
                for(int l1=0x3;l1<0x6;l1++) {
                    g.drawLine(0x0,i1+l1,panelWidth,k+l1);
                }
            }
            GameScreen.drawBox(g,0x1,0x1,panelWidth-0x3,panelHeight-0x3,0x305589);
            GameScreen.drawBox(g,0x0,0x0,panelWidth-0x1,panelHeight-0x1,0x0);
        }
    }

    /**
     * Returns the type (depth) of a zone containing v's x and z. The cached currentZone is tried
     * first, then every zone in order, and the first match is cached. If no zone matches, it
     * clears the cache and returns defaultType. With overlapping zones, the cached one wins over
     * lower indices.
     */
    final static int findTerrainType(Vec3 v) {
        int i=v.x;
        int k=v.z;
        if(currentZone!=null && currentZone.containsPoint(i,k)) {
            return currentZone.depth;
        }
        for(int j=0x0;j<zoneCount;j++) {
            if(terrainZones[j].containsPoint(i,k)) {
                currentZone=terrainZones[j];
                return terrainZones[j].depth;
            }
        }
        currentZone=null;
        return defaultType;
    }

    /**
     * Projects all sprites with c and draws a square marker for each one except the ball and the
     * hole. Hole and start markers follow, then all sprites are projected again with followCamera.
     * A marker's half-size is barWidth when half of barWidth exceeds i/2, else i/2, capped at 4.
     * Example: i = 4 and barWidth 6 give 3 > 2, so 6, capped to 4, an 8×8 square.
     */
    final static void drawAimTarget(Graphics g, Camera c, int i) {
        updateSprites(c);
        int j=i/0x2;
        for(int l=sprites.length-0x1;l>=0x0;l--) {
            Tower other;
            if((other=sprites[l])!=playerBall && other!=holeSprite) {
                g.setColor(other.markerColor);
                int j1;
                if((other.barWidth/0x2)>j) {
                    j1=other.barWidth;
                } else {
                    j1=j;
                }
                if(j1>0x4) {
                    j1=0x4;
                }
                GameScreen.fillRoundedRect(g,other.screenPos.x-j1,other.screenPos.y-j1,j1+j1,j1+j1);
            }
        }

        g.setColor(0xFFFC00);
        GameScreen.fillRoundedRect(g,holeSprite.screenPos.x-j,holeSprite.screenPos.y-j,j+j,j+j);
        g.setColor(0xFF0000);
        GameScreen.fillRoundedRect(g,holeSprite.screenPos.x-j/0x2,holeSprite.screenPos.y-j/0x2,j,j);
        Vec3 smallspritesparea=new Vec3();
        // The start point is marked only when it lies in front of the camera (camera-space z above
        // 0).
        c.toCamera(startPoint,smallspritesparea);
        if(smallspritesparea.z>0x0) {
            c.project(smallspritesparea);
            g.setColor(0xFFFC00);
            GameScreen.fillRoundedRect(g,smallspritesparea.x-j,smallspritesparea.y-j,j+j,j+j);
            g.setColor(0x2A9E);
            GameScreen.fillRoundedRect(g,smallspritesparea.x-j/0x2,smallspritesparea.y-j/0x2,j,j);
        }
        updateSprites(followCamera);
    }

    final static void updateSprites(Camera c) {
        for(int i=0;i<sprites.length;i++) {
            sprites[i].updateScreen(c);
        }
    }

    /**
     * Renders the full main view into backBuffer: tiled sky, ground and horizon strip, terrain,
     * sprites far to near, a hole pointer, then the hint or slot bar, mini-map, score label and
     * slot.
     */
    final static void drawScene()
    {
        if(painting) {
            return;
        }
        painting=true;
        Camera camera=followCamera;
        Graphics graphics;
        (graphics=backBuffer.getGraphics()).setClip(0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight);
        Image img;
        int startX;
        int startY;
        int rowCount;
        int colCount;
        int width;
        int height;
        // Sky tiles scroll sideways with pitch: the offset -width*pitch/20 is wrapped into
        // 0..width-1 and negated. Example: width 40, pitch 30 gives -60, wraps to 20, so tiles
        // start at x = -20.
        startX=-(width=(img=skyTile).getWidth())*camera.pitch/0x14;
        if((startX%=width)<0x0) {
            startX+=width;
        }
        startX=-startX;
        startY=0x0;
        // Enough rows to reach horizonY, rounded up.
        rowCount=horizonY/(height=img.getHeight());
        if(horizonY%height>0x0) {
            rowCount++;
        }
        // Two columns more than whole tiles across, to cover the partial tiles at both edges.
        colCount=GameScreen.screenWidth/width+0x1;
        colCount++;
        for(int row=0;row<rowCount;row++) {
            for(int col=0;col<colCount;col++) {
                graphics.drawImage(img,startX+(width*col),startY,0x14);
            }
            startY+=height;
        }
        GameScreen.fillBox(graphics,0x0,horizonY,GameScreen.screenWidth,GameScreen.screenHeight-horizonY,defaultType);
        for(int col=0;col<colCount;col++) {
            graphics.drawImage(horizonEdgeImage,startX+(width*col),horizonY-0x8,0x14);
        }
        graphics.setClip(0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight);
        drawTerrain(graphics,camera);
        updateSprites(camera);
        sortSprites();
        // Draws from the highest altitude.z down and stops at the first negative one; the ball is
        // left out because paintFrame draws its marker.
        for(int j2=sprites.length-1;j2>=0 && sprites[j2].altitude.z>=0; j2--) {
            Tower sprite=sprites[j2];
            if(sprite!=playerBall) {
                sprite.draw(graphics);
            }
        }
        // When the hole sprite is beyond z 0x14000 and on screen, an 8-row red pointer is drawn
        // near the top at its x, one pixel wide at y = 9 and seven wide at y = 2.
        if((holeSprite).altitude.z>0x14000) {
            int k2=(holeSprite).screenPos.x;
            if(k2>0x0 && k2<GameScreen.screenWidth) {
                graphics.setColor(0xFF0000);
                int i3=0x9;
                for(int i5=0x0;i5<0x4;i5++) {
                    graphics.fillRect(k2-i5,i3--,i5*0x2+0x1,0x1);
                    graphics.fillRect(k2-i5,i3--,i5*0x2+0x1,0x1);
                }
            }
        }
        // The hint is shown unless the ball is on the hole type, in which case the current
        // player's slot bar is drawn instead.
        hintVisible=(playerBall.terrain!=typeHole);
        if(hintVisible) {
            drawHint();
            graphics.drawImage(hintImage,0x0,0x0,0x14);
        } else if(playerBall.terrain==typeHole) {
            GameCanvas.currentPlayer.drawSlotBar(graphics);
            graphics.setClip(0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight);
        }
        if(miniMapVisible) {
            graphics.drawImage(miniMapImage,miniMapX,0x0,0x14);
        }
        int l2=0x0;
        if(miniMapVisible) {
            l2=0x31;
        }
        graphics.drawImage(scoreImage,GameScreen.screenWidth,l2,0x18);
        powerMeter.drawSlot(graphics);
        graphics.setClip(0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight);
        painting=false;
    }

    /**
     * Turns followCamera one pitch unit at a time until the aim target (first target point on the
     * tee, else the hole) is as close as it can be to the screen's centre column.
     */
    final static void snapCamera() {
        Tower tower;
        if(playerBall.terrain==typeTee && targetPoints!=null) {
            tower=new Tower(targetPoints[0x0],0x333-((GameCanvas.currentStage*0x1000)/0x14),0xA000,0x1);
        } else {
            tower=holeSprite;
        }
        tower.updateScreen(followCamera);
        // A target at z <= 0 is behind the camera, so the camera first turns 180.
        if(tower.altitude.z<=0x0) {
            followCamera.rotatePitch(0xB4);
            tower.updateScreen(followCamera);
        }
        int i=0x0;
        int l1=0x0;
        // Steps toward the centre until the target reaches or crosses it; i holds the distance
        // before that last step. If the first step already crosses, i is still 0, and that step is
        // undone unless it lands exactly on the centre.
        if(tower.screenPos.x>GameScreen.centerX) {
            l1=-0x1;
            do {
                followCamera.rotatePitch(-0x1);
                tower.updateScreen(followCamera);
                if(tower.screenPos.x<=GameScreen.centerX) {
                    break;
                }
                i=tower.screenPos.x-GameScreen.centerX;
            } while(true);
        } else if(tower.screenPos.x<GameScreen.centerX) {
            l1=0x1;
            do {
                followCamera.rotatePitch(0x1);
                tower.updateScreen(followCamera);
                if(tower.screenPos.x>=GameScreen.centerX) {
                    break;
                }
                i=GameScreen.centerX-tower.screenPos.x;
            } while(true);
        }
        // Undo the final step when the position before it was closer to the centre.
        if(tower.screenPos.x!=GameScreen.centerX && i<MathUtil.abs(tower.screenPos.x-GameScreen.centerX)) {
            followCamera.rotatePitch(-l1);
            tower.updateScreen(followCamera);
        }
        // A target nearer than the camera's offsetZ also causes a 180 turn.
        if(tower.altitude.z<followCamera.offsetZ) {
            followCamera.rotatePitch(0xB4);
            tower.updateScreen(followCamera);
        }
    }

    /**
     * Updates the side meter and shot panel images, then redraws the scene into backBuffer.
     */
    final static void renderAll() {
        updateAimView();
        drawPowerMeter();
        drawScene();
    }

    /**
     * Projects the ball again and re-sorts sprites, except when the ball has landed on the hole
     * type.
     */
    final static void updateCamera() {
        playerBall.updateScreen(followCamera);
        if(playerBall.terrain!=typeHole || !playerBall.landed) {
            sortSprites();
        }
    }

    /**
     * Switches between the shot panel and the side meter and redraws both images.
     */
    final static void toggleView() {
        powerVisible=!powerVisible;
        aimVisible=!powerVisible;
        updateAimView();
        drawPowerMeter();
    }

    /**
     * Sets up the next stroke: forces a side-meter redraw, puts the cameras over the ball and
     * turns toward the target. It sets the meter level from the distance in whole units, picks the
     * overlays and refreshes the score image, then draws the overview when help is shown, else the
     * normal view.
     */
    final static void updateGame()
    {
        lastAngle=0x7FFFFFFF;
        playerBall.beginAim();
        powerMeter.startRound();
        int j=playerBall.pos.x;
        int l=playerBall.pos.z;
        followCamera.cameraPos.set(j,scrollOffset,l);
        meterCamera.cameraPos.set(j,0x578000,l);
        snapCamera();
        playerBall.updateScreen(followCamera);
        playerBall.pendingStrokes=playerBall.altitude.z;
        Vec3 v1=holeSprite.pos;
        if(playerBall.terrain==typeTee && targetPoints!=null) {
            v1=targetPoints[0x0];
        }
        // On the tee with target points, the distance is measured to the first target point
        // instead of the hole.
        powerMeter.chooseLevel(MathUtil.fromFixed(GameCanvas.distance(playerBall.pos,v1)));
        if(playerBall.terrain==typeHole) {
            powerMeter.angle=followCamera.pitch;
        }
        updateViews(true,false);
        // Cleared so that updateMiniMap(true) works it out afresh.
        miniMapVisible=false;
        drawScore(null);
        if(GameCanvas.helpShown) {
            drawOverview();
            return;
        } else {
            renderAll();
            updateMiniMap(true);
            return;
        }
    }

    /**
     * Reads block 0: a hole count, one short that is skipped, then one value per hole into
     * parTable, adding each to courseTotals[courseIndex]. holeScores becomes a new zeroed array of
     * the same length. Only IOException is caught, and it shows a dialog naming the course.
     */
    final static void loadTerrainTables() {
        DataInputStream datainputstream=null;
        try
        {
            StartupCanvas.loadCourse(courseIndex);
            byte block[]=StartupCanvas.extractBlock(StartupCanvas.courseData,0x0);
            datainputstream=new DataInputStream(new ByteArrayInputStream(block));
            parTable=new int[StartupCanvas.readUnsignedShort(datainputstream)];
            holeScores=new int[parTable.length];
            courseTotals[courseIndex]=0x0;
            StartupCanvas.readUnsignedShort(datainputstream);
            for(int i=0x0;i<parTable.length;i++) {
                parTable[i]=StartupCanvas.readUnsignedShort(datainputstream);
                courseTotals[courseIndex]+=parTable[i];
            }
            datainputstream.close();
            return;
        } catch(IOException _ex) { }
        GameScreen.showDialog(String.valueOf(Golf.strings[0x12])+terrainNames[courseIndex]);
    }

    /**
     * Every vertex is turned into camera space before any zone is drawn, because zones refer to
     * vertices by index through Quad's shared arrays. The colour is set only when a zone's depth
     * differs from the one before it, so adjacent zones of one group share a single setColor call.
     */
    final static void drawTerrain(Graphics graphics, Camera camera) {
        for(int j=0x0;j<ballCount;j++) {
            camera.toCamera(ballPositions[j],ballVelocities[j]);
        }
        int k1=0xFFFFFF;
        for(int j=0x0;j<zoneCount;j++) {
            Quad zone=terrainZones[j];
            if(k1!=zone.depth) {
                k1=zone.depth;
                graphics.setColor(k1);
            }
            zone.clipToBounds(camera);
            zone.emitSorted(camera);
            zone.drawFaces(graphics,camera);
        }
    }

    /**
     * On the hole type, shows the shot panel and hides the side meter. Otherwise, with aimShown
     * true, it hides the panel and, if the side meter was hidden, shows it, redrawing it only when
     * powerShown is set. With aimShown false it only hides the side meter.
     */
    final static void updateViews(boolean aimShown, boolean powerShown) {
        if(playerBall.terrain==typeHole) {
            powerVisible=true;
            aimVisible=false;
        } else if(aimShown) {
            powerVisible=false;
            if(!aimVisible) {
                aimVisible=true;
                if(powerShown) {
                    updateAimView();
                }
            }
        } else {
            aimVisible=false;
        }
    }

    /**
     * Turns followCamera's pitch by i, hides the side meter if shown (or switches to the panel on
     * the hole type), and redraws.
     */
    final static void advanceShot(int i) {
        followCamera.rotatePitch(i);
        if(aimVisible) {
            updateViews(false,false);
        }
        renderAll();
    }

    /**
     * Allocates every overlay image once. A null miniMapImage signals that they are missing, so
     * after releaseBuffers the next call creates them again.
     */
    final static void createBuffers() {
        if(miniMapImage==null) {
            backBuffer=Image.createImage(GameScreen.screenWidth,GameScreen.screenHeight);
            powerImage=Image.createImage(0x1E,0x46);
            hintImage=Image.createImage(hintWidth,hintHeight);
            shotPanelImage=Image.createImage(panelWidth,panelHeight);
            miniMapImage=Image.createImage(0x46,0x32);
            scoreImage=Image.createImage(labelWidth,labelHeight);
        }
    }

    /**
     * Drops the images, terrain arrays, sprites, Quad's shared arrays and Tower.table, then asks
     * for garbage collection; a course must be loaded again before any drawing.
     */
    final static void releaseBuffers()
    {
        backBuffer=null;
        powerImage=null;
        hintImage=null;
        shotPanelImage=null;
        miniMapImage=null;
        scoreImage=null;
        terrainZones=null;
        ballPositions=null;
        ballVelocities=null;
        Quad.polyPoints=null;
        Quad.sourcePoints=null;
        sprites=null;
        Tower.table=null;
        System.gc();
    }

    /**
     * With null graphics, redraws scoreImage with the ball-to-hole distance. Otherwise draws the
     * live label on screen one label-height down, or lower under the mini-map, showing the meter's
     * power value while the ball state is 0 and otherwise the distance from the meter target to
     * the ball. After the hole type, the value is tripled and other background colours are used.
     */
    final static void drawScore(Graphics graphics)
    {
        Font font=GameScreen.smallFont;
        String s;
        boolean flag=(playerBall.prevTerrain==typeHole);
        int i=0x0;
        int j=0x0;
        int k;
        int k1;
        if(graphics==null) {
            graphics=scoreImage.getGraphics();
            k=GameCanvas.distance(playerBall.pos,holeSprite.pos);
            k1=(flag ? 0x57000 : 0x2A9E);
        } else {
            j=labelHeight-0x1;
            if(miniMapVisible) {
                j+=0x31;
            }
            i=GameScreen.screenWidth-labelWidth;
            k=(playerBall.state==0x0 ? powerMeter.powerValue : GameCanvas.distance(powerMeter.targetPoint,playerBall.pos));
            k1=(flag ? 0xDA706 : 0x466ACE);
        }
        GameScreen.fillBox(graphics,i,j,labelWidth,labelHeight,k1);
        if(flag) {
            k*=0x3;
        }
        // The shown number is the whole part of the value after MathUtil.fromFixed.
        s=Integer.toString(MathUtil.fromFixed(k));
        graphics.setFont(font);
        GameScreen.drawShadowedText(s,GameScreen.centerTextX(i,labelWidth,font,s),GameScreen.centerTextY(j,labelHeight,font),graphics,0x14,0xFFFFFF,0x195F);
        GameScreen.drawBox(graphics,i,j,labelWidth-0x1,labelHeight-0x1,0x0);
    }

    /**
     * Redraws miniMapImage: ground colour, terrain through miniMapCamera, a hole marker at least 4
     * pixels wide with a black centre 2 pixels smaller, and a border.
     */
    final static void drawMiniMapBall()
    {
        Graphics graphics;
        GameScreen.fillBox(graphics=miniMapImage.getGraphics(),0x0,0x0,0x46,0x32,defaultType);
        drawTerrain(graphics,miniMapCamera);
        (holeSprite).updateScreen(miniMapCamera);
        Vec3 smallspritesparea=(holeSprite).screenPos;
        int i = ((holeSprite).barWidth<0x4 ? 0x4 : (holeSprite).barWidth);
        graphics.setColor(0x4A4F4A);
        GameScreen.fillRoundedRect(graphics,smallspritesparea.x-i/0x2,smallspritesparea.y-i/0x2,i,i);
        i -= 0x2;
        graphics.setColor(0x0);
        GameScreen.fillRoundedRect(graphics,smallspritesparea.x-i/0x2,smallspritesparea.y-i/0x2,i,i);
        GameScreen.drawBox(graphics,0x0,0x0,0x45,0x31,0x0);
    }

    /**
     * Draws the whole course into backBuffer. overviewCamera is centred over the bounds at a y of
     * l*256/camera.height, where l is the larger span, and pitched 90 when x is that span, else
     * 180. Terrain, markers and a 4×4 white ball square follow.
     */
    final static void drawOverview() {
        if(painting) {
            return;
        }
        painting=true;
        Camera camera=overviewCamera;
        int i=maxX-minX;
        int j=maxY-minY;
        int l=(i>j ? i : j);
        camera.cameraPos.set(((maxX+minX)/0x2),l*0x100/camera.height,((maxY+minY)/0x2));
        camera.setPitch((l==i ? 0x5A : 0xB4));
        Graphics g=null;
        (g=backBuffer.getGraphics()).setClip(0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight);
        GameScreen.fillBox(g,0x0,0x0,GameScreen.screenWidth,GameScreen.screenHeight,defaultType);
        drawTerrain(g,camera);
        drawAimTarget(g,camera,0x4);
        playerBall.updateScreen(camera);
        g.setColor(0xFFFFFF);
        GameScreen.fillRoundedRect(g,playerBall.screenPos.x-0x2,playerBall.screenPos.y-0x2,0x4,0x4);
        GameScreen.drawBox(g,0x1,0x1,GameScreen.screenWidth-0x3,GameScreen.screenHeight-0x3,0x305589);
        GameScreen.drawBox(g,0x0,0x0,GameScreen.screenWidth-0x1,GameScreen.screenHeight-0x1,0x0);
        painting=false;
    }

    /**
     * Redraws powerImage only when the side meter is shown and followCamera's pitch differs from
     * lastAngle. meterCamera takes the same pitch, and its height is set to 68 only for the
     * terrain pass, then restored before the markers.
     */
    final static void updateAimView() {
        if(painting) {
            return;
        }
        painting=true;
        if(lastAngle!=followCamera.pitch && aimVisible) {
            lastAngle=followCamera.pitch;
            Graphics g=powerImage.getGraphics();
            Camera c=meterCamera;
            c.setPitch(followCamera.pitch);
            GameScreen.fillBox(g,0x0,0x0,0x1E,0x78,defaultType);
            int j=c.height;
            c.height=0x44;
            drawTerrain(g,c);
            c.height=j;
            drawAimTarget(g,c,0x4);
            // A fixed line at y = 59 from x = 22 to 30.
            drawShadowLine(g,0x16,0x3B,0x1E,0x0,0xFFFC00);
            GameScreen.drawBox(g,0x1,0x1,0x1B,0x43,0x305589);
            GameScreen.drawBox(g,0x0,0x0,0x1D,0x45,0x0);
        }
        painting=false;
    }

    /**
     * Draws two bars at x = 22 and 25. Each sits above the bottom by the meter power (false, then
     * true) scaled by the previous terrain's factor, plus 11. Example: power 40 with factor 0x999
     * gives 40*2457/4096 = 23, so the bar is at screenHeight - 34.
     */
    final static void drawPowerBars(Graphics graphics)
    {
        int k=typeFriction(playerBall.prevTerrain);
        drawShadowLine(graphics,22,GameScreen.screenHeight-((k*powerMeter.powerFor(false))/0x1000)-0xB,30,0xEE0000,0xFFFC00);
        drawShadowLine(graphics,25,GameScreen.screenHeight-((k*powerMeter.powerFor(true))/0x1000)-0xB,30,0xEE0000,0xFFFC00);
    }

    /**
     * Returns the hazard point nearest the ball, keeping the first on ties because only a strictly
     * smaller distance replaces it. With no list, or an empty one, it returns startPoint.
     */
    final static Vec3 nearestHole(Vec3 v1)
    {
        if(hazardPoints==null) {
            return startPoint;
        }
        int i=0x7FFFFFFF;
        int j=hazardPoints.length;
        for(int l=0x0;l<hazardPoints.length;l++) {
            int k1=GameCanvas.distance(playerBall.pos,hazardPoints[l]);
            if(i>k1) {
                i=k1;
                j=l;
            }
        }

        if(j==hazardPoints.length) {
            return startPoint;
        } else {
            return hazardPoints[j];
        }
    }

    /**
     * Sorts tower[i..j] in place by ascending altitude.z. Two-element ranges are swapped directly.
     * Otherwise the middle element is moved to i as the pivot, and l scans up past values not
     * above the pivot while i1 scans down past larger values. Misplaced pairs are swapped, then
     * the pivot goes to i1 and each side is sorted recursively.
     */
    final static void quickSort(Tower[] tower, int i, int j) {
        if((j-i)<=0x0) {
            return;
        }
        if((j-i)==0x1) {
            if(tower[j].altitude.z<tower[i].altitude.z) {
                Tower tower1=tower[i];
                tower[i]=tower[j];
                tower[j]=tower1;
            }
            return;
        }
        int k=(i+j)/0x2;
        Tower tower_=tower[k];
        Tower tower1=tower[i];
        tower[i]=tower[k];
        tower[k]=tower1;
        int l=i+0x1;
        int i1=j;
        do {
            int k1=tower_.altitude.z;
            do {
                if(l>i1) {
                    break;
                }
                if(tower[l].altitude.z<=k1) {
                    l++;
                } else {
                    break;
                }
            } while(true);
            // This scan stops at index i at the latest, since the pivot held there is not greater
            // than itself.
            for(; tower[i1].altitude.z>k1; i1--) { }
            if(l<i1) {
                tower1=tower[l];
                tower[l]=tower[i1];
                tower[i1]=tower1;
            }
        } while(l<i1);
        // The element at i1 is not above the pivot, so it moves to the front and the pivot takes
        // its place.
        tower[i]=tower[i1];
        tower[i1]=tower_;
        if(i<(i1-0x1)) {
            quickSort(tower,i,i1-0x1);
        }
        if((i1+0x1)<j) {
            quickSort(tower,i1+0x1,j);
        }
    }

    /**
     * Puts ball into the slot holding playerBall and makes it the new playerBall; spatialGrid
     * never lists the ball, so it needs no update.
     */
    final static void replaceBall(ShotController ball)
    {
        for(int i=0x0;i<sprites.length;i++) {
            if(sprites[i]==playerBall) {
                sprites[i]=ball;
                playerBall=ball;
            }
        }
    }

    /**
     * Returns 3 when the ball is outside the bounds, 0 when it hits the hole sprite or has landed
     * on the hole type, and 1 when it hits another sprite listed in its grid cell; otherwise 0.
     * Example: minX = minY = 0, maxX = 0x96000 and the ball at x 0x70000, z 0x40000 give column 2,
     * row 1 and 4 columns, so cell 6.
     */
    final static int ballStatus()
    {
        Vec3 v1=playerBall.pos;
        if(v1.x<minX || v1.x>maxX || v1.z<minY || v1.z>maxY) {
            return 0x3;
        }
        if(holeSprite.isHitBy(playerBall)) {
            return 0x0;
        }
        if(playerBall.terrain==typeHole && playerBall.landed) {
            return 0x0;
        }
        int i=((v1.x-minX)/0x32000);
        int j=((v1.z-minY)/0x32000);
        int k=(((maxX-minX)/0x32000)+0x1)*j+i;
        Tower cell[];
        if((cell=spatialGrid[k])==null) {
            return 0x0;
        }
        for(int l=0x0;l<cell.length;l++) {
            Tower sprite;
            if((sprite=cell[l])!=playerBall && sprite!=holeSprite && sprite.isHitBy(playerBall)) {
                return 0x1;
            }
        }
        return 0x0;
    }

    /**
     * Maps a type value to rows 0–8 in the order tee, hole, sand, water, trees, rough, fairway,
     * green, edge, or 9 for anything else, including defaultType unless it equals one of them.
     * When two type values are equal, the earlier test wins.
     */
    final static int typeIndex(int i) {
        int j=0x9;
        if(i==typeTee) {
            j=0x0;
        } else if(i==typeHole) {
            j=0x1;
        } else if(i==typeSand) {
            j=0x2;
        } else if(i==typeWater) {
            j=0x3;
        } else if(i==typeTrees) {
            j=0x4;
        } else if(i==typeRough) {
            j=0x5;
        } else if(i==typeFairway) {
            j=0x6;
        } else if(i==typeGreen) {
            j=0x7;
        } else if(i==typeEdge) {
            j=0x8;
        }
        return j;
    }

    final static int typeFriction(int i)
    {
        // Unmatched types get 0xC00.
        return typeFriction[typeIndex(i)];
    }

    final static int typeHeight(int i)
    {
        // Unmatched types read row 9, whose height is 0x199.
        return typeSize[typeIndex(i)*0x2+0x1];
    }

    final static int typeWidth(int i)
    {
        // Unmatched types read row 9, whose width is 0x1FF4.
        return typeSize[typeIndex(i)*0x2];
    }
}
