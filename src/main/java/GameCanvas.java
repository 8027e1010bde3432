/*
 * Runs the golf play screen as a state machine. The static state field picks what dispatchState
 * does on each step: aiming input, ball flight, result prompts, hole loading or a plain repaint,
 * and paint and onKey branch on the same value. newGame and loadGame set state 9 so the next
 * dispatch loads the hole through runTurn, and selectNextPlayer then chooses whose turn it is.
 * After each shot tickAction tallies the score, updateFrame raises prompts one at a time, and
 * onKey leads on to the log, stats, compare and ranking menus, which the continueAfter methods
 * chain back to the next player or hole. Game state lives in static fields shared by these
 * methods, and pauseLock with readyFlag makes showTransition wait while the screen is hidden.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends GameScreen {

    /**
     * Indexes into Golf.strings for the eleven stat labels, in the same slot order as the stat
     * arrays: buildStatsMenu reads all eleven, and showStats reads slots 6 to 9 to label
     * scoreBuckets.
     */
    static final int[] statLabelIds =
    {
        131, 
        132, 
        133, 
        134, 
        135, 
        136, 
        41, 
        137, 
        42, 
        45, 
        138
    };

    /**
     * Re-armed in selectNextPlayer and cleared by onKey in state 105, so the retreat bonus prompt
     * is not raised again until the next player is selected.
     */
    static boolean alertPending;
    /**
     * Same as alertPending, but for the special bonus prompt in state 106.
     */
    static boolean secondAlertPending;
    /**
     * Used as the row of stageStats, which has three rows, and as the stage passed to ScoreEntry.
     */
    static int currentStage;
    static int sessionCount;
    /**
     * Rank message and color for the second of two players, set in continueAfterScoreCard.
     */
    static String secondaryMessage;
    static int secondaryMessageColor;
    /**
     * Start time of the previous frame; the tick methods sleep for whatever is left of a 30 ms
     * frame measured from it.
     */
    static long lastFrameTime;
    static MenuScreen activeMenu;
    static MenuScreen summaryMenu;
    static MenuScreen rankingMenu;
    static MenuScreen compareMenu;
    static MenuScreen logMenu;
    /**
     * pauseLock guards readyFlag: signalReady sets the flag and waitReady blocks while it is
     * false.
     */
    static Object pauseLock = new Object();
    static boolean readyFlag = true;
    /**
     * Two parallel rows, labels in row 0 and values in row 1, whose last column is reserved for
     * the total. appendLog rebuilds it and selectNextPlayer swaps it per player.
     */
    static String[][] messageLog;
    /**
     * Per-stage totals: three stages of eleven slots in statLabelIds order, merged by
     * maxMergeStats.
     */
    static int[][] stageStats = new int[3][];
    /**
     * Set by loadGame so that runTurn places the ball at the saved position once.
     */
    static boolean loadedFlag;
    /**
     * Read by paint and onKey in state 1 to decide whether the overview back buffer is shown;
     * handleKey and onKey set it after drawing the overview.
     */
    static boolean helpShown;
    /**
     * Current screen state. dispatchState, paint and onKey all branch on it, and the constructor
     * starts it at 8.
     */
    static int state;
    static int baseDelay;
    /**
     * Save model written by saveGame and read by loadGame; a nonzero stats[0] marks a save.
     */
    static Model saveData;
    /**
     * Set by newGame, loadGame and saveGame; while it is set, onCommand sends the player to
     * screens[17].
     */
    static boolean dirty;
    /**
     * Frames to wait after a shot ends before updateFrame clears the message and raises prompts;
     * tickAction sets it to 4.
     */
    static int frameCountdown;
    static int currentHole;
    static ShotController currentShot;
    static Round currentPlayer;
    static Round[] players;
    /**
     * selectedIndex is the player now playing; lastIndex is the player who opened the hole and
     * wins ties when the next hole's opener is chosen.
     */
    static int selectedIndex;
    static int lastIndex;
    /**
     * Signed scroll speed for tickInput. It is 0 when idle and grows by one each tick toward plus
     * or minus 15 while left or right is held; keyReleased resets it.
     */
    static int scrollDirection;
    /**
     * Ticks to wait after scrolling stops before the views are refreshed for aiming.
     */
    static int scrollCooldown;

    static
    {
        // Each stage row gets eleven slots, one per statLabelIds entry.
        for (int i = 0; i < 3; i++) stageStats[i] = new int[11];
        scrollCooldown = 0;
    }

    /**
     * Sets readyFlag under pauseLock and wakes one waiter, so a thread parked in waitReady checks
     * the flag again; showNotify passes true and hideNotify passes false.
     */
    final void signalReady(boolean ready)
    {
        synchronized (pauseLock)
        {
            readyFlag = ready;
            pauseLock.notify();
        }
    }


    final void waitReady()
    {
        // The flag is checked again after every wakeup, so a notify that sets it false keeps the
        // caller waiting. It is checked under the lock, so a notify cannot come between check and wait.
        synchronized (pauseLock) { while (!readyFlag) try { pauseLock.wait(); } catch (InterruptedException e) {} }
    }


    /**
     * Appends a label/value pair to messageLog by copying it into a table one column wider, since
     * Java arrays cannot grow. The new pair goes in the second-to-last column, and the last column
     * is rebuilt as the total row, labeled Golf.strings[208] with an empty value that buildLogMenu
     * fills in. Example: starting from null the table has 2 columns, the entry and the total; a
     * second call makes 3 columns, copies the old 2, overwrites column 1 (the old total slot) with
     * the new entry and writes the total at column 2.
     */
    static final void appendLog(String label, String value)
    {
        String[][] table = new String[2][];
        int columns = 2;
        if (messageLog != null) columns = messageLog[0].length + 1;
        for (int i = 0; i < table.length; i++) table[i] = new String[columns];
        if (messageLog != null)
        {
            for (int i = 0; i < messageLog[0].length; i++)
            {
                table[0][i] = messageLog[0][i];
                table[1][i] = messageLog[1][i];
            }
        }
        table[0][table[0].length - 2] = label;
        table[1][table[1].length - 2] = value;
        table[0][table[0].length - 1] = Golf.strings[208];
        table[1][table[1].length - 1] = "";
        messageLog = table;
    }


    /**
     * Fills the reserved total slot with the given value and builds the log screen with the
     * highlight on that total row. onKey passes the sum of tallies and tallyFlags. messageLog must
     * be non-null, which onKey checks before calling.
     */
    static final MenuScreen buildLogMenu(int value)
    {
        messageLog[1][messageLog[1].length - 1] = Integer.toString(value);
        MenuScreen menu = new MenuScreen(3, Golf.strings[209], messageLog);
        menu.setCommands(null, confirmCommand);
        menu.highlighted = messageLog[1].length - 1;
        return menu;
    }


    /**
     * Returns the special bonus of 50 for the current shot, or 0; when log is true the award is
     * also added to messageLog. updateFrame calls it with false only to decide whether to raise
     * the state 106 prompt, and tallyScore calls it with true to pay it into tallies[10].
     */
    static final int calcSpecialBonus(Round round, boolean log)
    {
        int bonus = 0;
        ShotController shot;
        if ((shot = round.shot).state != 0 && shot.terrain == CourseView.typeHole && shot.prevTerrain != shot.terrain)
        {
            // Pays only when values[Round.strokes] is at least two under par, e.g. 2 against par 4, and only
            // on the step where terrain first becomes the hole type.
            if ((round.values[Round.strokes] - CourseView.holePar) < -1)
            {
                bonus = 50;
                if (log) appendLog(Golf.strings[215], Integer.toString(bonus));
            }
        }
        return bonus;
    }


    /**
     * Returns the retreat bonus of 75, or 0, for a shot whose ShotController state is 0 and whose
     * previous terrain was trees or green; log works as in calcSpecialBonus. updateFrame uses it
     * as a test for the state 105 prompt, and tallyScore pays it into tallies[5].
     */
    static final int calcRetreatBonus(Round round, boolean log)
    {
        int bonus = 0;
        ShotController shot;
        if ((shot = round.shot).state == 0)
        {
            if (shot.prevTerrain == CourseView.typeTrees || shot.prevTerrain == CourseView.typeGreen)
            {
                // Needs values[Round.strokes] at or under par after leaving trees or green with player state
                // 0.
                if ((CourseView.holePar - round.values[Round.strokes]) >= 0)
                {
                    bonus = 75;
                    if (log) appendLog(Golf.strings[213], Integer.toString(bonus));
                }
            }
        }
        return bonus;
    }


    /**
     * Adds this shot's score awards into the given tally array and returns the sum of all its
     * slots. Each award is logged with the tally's running value rather than the increment, and
     * the matching scoreBuckets counter is bumped. The par-based awards and the hole-in-one award
     * apply only when the ShotController state is 0; the pending bonus, the one-stroke distance
     * award and the two helper bonuses are checked in any state. tickAction calls it with the
     * player's tallyFlags.
     */
    static final int tallyScore(int[] tallies, Round round)
    {
        ShotController shot = round.shot;
        int diff = round.values[Round.strokes] - CourseView.holePar;
        if (shot.state == 0)
        {
            // Awards stack, because a one-stroke hole also passes the diff tests. Example: par 4
            // in 1 gives diff -3, which pays 1500 into tallies[1], and the strokes == 1 test below
            // pays another 1000 into tallies[2]. On par 3 the diff -2 branch is skipped and only
            // the 1000 is paid.
            if (diff == -4)
            {
                tallies[0] += 2500;
                appendLog(Golf.strings[210], Integer.toString(tallies[0]));
            }
            if (diff == -3)
            {
                tallies[1] += 1500;
                appendLog(Golf.strings[44], Integer.toString(tallies[1]));
                round.scoreBuckets[7]++;
            }
            if (diff == -2)
            {
                if (round.values[Round.strokes] != 1)
                {
                    // A two-under score with values[Round.strokes] equal to 1 is skipped here; that case is
                    // paid only by the values[Round.strokes] == 1 branch below.
                    tallies[9] += 250;
                    appendLog(Golf.strings[42], Integer.toString(tallies[9]));
                    round.scoreBuckets[8]++;
                }
            }
            if (diff == -1)
            {
                tallies[8] += 100;
                appendLog(Golf.strings[45], Integer.toString(tallies[8]));
                round.scoreBuckets[9]++;
            }
            if (diff == 0)
            {
                tallies[7] += 50;
                appendLog(Golf.strings[46], Integer.toString(tallies[7]));
            }
            if (round.values[Round.strokes] == 1)
            {
                tallies[2] += 1000;
                appendLog(Golf.strings[41], Integer.toString(tallies[2]));
                round.scoreBuckets[6]++;
            }
            // Level 13 ending on the hole type earns values[2] times three, converted by
            // MathUtil.toDisplayScore, which is the same figure showBonusPrompt displays.
            if (round.level == 13 && shot.prevTerrain == CourseView.typeHole)
            {
                tallies[6] += MathUtil.toDisplayScore(round.values[2] * 3);
                appendLog(Integer.toString(tallies[6]) + Golf.strings[216], Integer.toString(tallies[6]));
            }
        }
        if (round.pendingBonus != 0)
        {
            // Integer division, so a pending bonus below 100 adds nothing to the tally but is
            // still logged. Example: 250 adds 2.
            tallies[3] += round.pendingBonus / 100;
            appendLog(Golf.strings[211], Integer.toString(tallies[3]));
        }
        // A one-stroke result on sand or the hole type pays a tenth of values[0] in display units,
        // and the log label shows values[0] with one decimal.
        if (round.values[Round.strokes] == 1 && (shot.terrain == CourseView.typeSand || shot.terrain == CourseView.typeHole))
        {
            tallies[4] += MathUtil.toDisplayScore(round.values[0] / 10);
            appendLog(Golf.strings[212] + " " + MathUtil.formatFixed(round.values[0], 1), Integer.toString(tallies[4]));
        }
        tallies[5] += calcRetreatBonus(round, true);
        tallies[10] += calcSpecialBonus(round, true);
        return sumScore(tallies);
    }


    /**
     * Plain sum of every slot; an empty array gives 0.
     */
    static final int sumScore(int[] scores)
    {
        int total = 0;
        for (int i = 0; i < scores.length; i++) total += scores[i];
        return total;
    }


    /**
     * Adds other into stats slot by slot, so other must be at least as long as stats.
     */
    static final void addStats(int[] stats, int[] other)
    {
        for (int i = 0; i < stats.length; i++) stats[i] += other[i];
    }


    /**
     * Clears exiting and releases any thread waiting in waitReady before the superclass handles
     * the show.
     */
    protected final void showNotify()
    {
        exiting = false;
        signalReady(true);
        super.showNotify();
    }


    /**
     * When the screen is hidden without exiting in state 0, 1 or 2, it switches to the back
     * command and refreshes. readyFlag is then cleared, so showTransition blocks until showNotify.
     * In state 9 the superclass hideNotify is skipped.
     */
    protected final void hideNotify()
    {
        if (!exiting)
        {
            if (state == 2 || state == 0 || state == 1)
            {
                System.out.println("into the menu");
                setCommands(backCommand, null);
                refresh();
            }
        }
        signalReady(false);
        if (state != 9) super.hideNotify();
    }


    /**
     * Shows the per-shot summary card and enters state 1, where onKey moves on to aiming or to the
     * overview. The power shown is powerValue, tripled and given a different unit suffix when the
     * previous terrain was the hole type. The card also lists the hole number, par and stroke
     * count in the player's color.
     */
    final void showSummary()
    {
        int power = currentPlayer.powerValue;
        String suffix = Golf.strings[30];
        if (currentShot.prevTerrain == CourseView.typeHole)
        {
            power *= 3;
            suffix = Golf.strings[32];
        }
        String text = currentPlayer.nameText + "\n" +
                      Golf.strings[199] + currentHole + "\n" +
                      Golf.strings[200] + MathUtil.toDisplayScore(power) + suffix + "\n" +
                      Golf.strings[201] + CourseView.holePar + "\n" +
                      Golf.strings[202] + currentPlayer.values[Round.strokes] + "\n";
        state = 1;
        setContent(text, true, currentPlayer.values[Round.color], true, false, false, false);
    }


    /**
     * Shows either the distance bonus (state 101, values[0] with one decimal) or the power bonus
     * (state 102, values[2] times three in display units). onKey then zeroes that value, which
     * stops updateFrame from raising the same prompt again.
     */
    final void showBonusPrompt(boolean distanceBonus)
    {
        String text;
        if (distanceBonus)
        {
            text = Golf.strings[29] +
                   MathUtil.formatFixed(currentPlayer.values[0], 1) + Golf.strings[30];
            state = 101;
        }
        else
        {
            text = Golf.strings[31] +
                   MathUtil.toDisplayScore(currentPlayer.values[2] * 3) + Golf.strings[32];
            state = 102;
        }
        if (currentPlayer.scoreChanged) text = text + Golf.strings[24] + "\n";
        setContent(text, true, 16776192, false, false, true, true);
    }


    /**
     * Picks the result message from strokes against par and enters state 103, where a key press
     * opens the log or the stats. Example: par 4 in 2 gives diff 2 and Golf.strings[42]. Par 4 in
     * 7 gives diff -3, which falls to the else branch; if the player is not finished, the message
     * is Golf.strings[39] followed by 3.
     */
    final void showStatusMessage()
    {
        String text;
        if (currentPlayer.values[Round.strokes] == 1)
        {
            text = Golf.strings[41];
        }
        else
        {
            int diff;
            int index;
            if ((diff = CourseView.holePar - currentPlayer.values[Round.strokes]) == 4) index = 43;
            else if (diff == 3) index = 44;
            else if (diff == 2) index = 42;
            else if (diff == 1) index = 45;
            else if (diff == 0) index = 46;
            else if (diff == -1) index = 47;
            else if (diff == -2) index = 48;
            else
            {
                if (currentPlayer.finished) index = 49;
                else index = 39;
            }
            text = Golf.strings[index];
            // this message is followed by the number of strokes over par
            if (39 == index) text = text + (-diff);
        }
        int color = currentPlayer.values[Round.color];
        // Under par the fixed color 16776192 is used and setContent's sixth flag is set; the run
        // loop is stopped here only when the result is not under par.
        if (CourseView.holePar - currentPlayer.values[Round.strokes] > 0) color = 16776192;
        setContent(text, true, color, false, false, color == 16776192, true);
        state = 103;
        if (color != 16776192) stopRunning();
    }


    /**
     * Shows the hole intro in state 0: hole number, the course par score, the player's name and
     * the score so far.
     */
    final void showStageInfo()
    {
        String header = Golf.strings[40] + currentHole + "\n";
        String withPar = header + CourseView.parScore + Golf.strings[30] + "\n";
        String withScore = withPar + currentPlayer.nameText + "\n";
        if (players.length > 1 && currentHole > 1 && lastIndex == selectedIndex)
        {
            withScore = withScore + Golf.strings[38];
        }
        String full = withScore + Golf.strings[203] + currentPlayer.scoreText();
        state = 0;
        setContent(full, true, currentPlayer.values[Round.color], false, true, false, true);
    }


    /**
     * Shows the player's reward text and enters state 10. onKey handles state 10 like state 0,
     * except that helpShown is left false.
     */
    final void showRewardInfo()
    {
        setContent(currentPlayer.nameText + Golf.strings[37], true, 
                   currentPlayer.values[Round.color], false, true, false, true);
        state = 10;
    }


    /**
     * Starts in state 8, where paint draws no course below the superclass layer, and creates the
     * save model and the course view; the header is made 7 pixels taller than the title.
     */
    GameCanvas()
    {
        state = 8;
        super.headerHeight = titleHeight + 7;
        saveData = new Model();
        new CourseView();
        setCommands(backCommand, null);
    }


    /**
     * Runs one dispatchState step. Any exception is printed and swallowed, so it does not reach
     * the caller.
     */
    public final void clearRunning()
    {
        try
        {
            dispatchState();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Releasing any key stops the accelerating scroll in tickInput and drops the pending key.
     */
    protected final void keyReleased(int key)
    {
        scrollDirection = 0;
        super.pendingKey = 0;
    }


    /**
     * Does nothing while CourseView is painting. State 12, and state 1 with helpShown, draw the
     * prepared back buffer; state 9 draws the stage card; states 0, 8 and 10 draw no course; other
     * states draw the course and ball. The superclass layer is then drawn on top.
     */
    protected final void paint(Graphics graphics)
    {
        if (!CourseView.painting)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (state == 12 || (state == 1 && helpShown))
            {
                graphics.drawImage(CourseView.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else if (state == 9)
            {
                paintStageCard(graphics);
            }
            else if (state != 0 && state != 8 && state != 10)
            {
                paintCourse(graphics);
            }
            super.paint(graphics);
        }
    }


    /**
     * Restores a saved game, returning false when no save exists. It rebuilds the players from the
     * saved parts and restores the name pairs, stage and hole. It then sets state 9 and loadedFlag
     * and starts running, so the next dispatch runs runTurn, which places the ball at the saved
     * position and clears loadedFlag.
     */
    final boolean loadGame()
    {
        if (saveData.stats[0] == 0) return false;
        super.contentReady = false;
        activeMenu = null;
        stopRunning();
        sessionCount++;
        dirty = true;
        Model model;
        // The saved stats layout is [0] save present, [1] course index, [2] hole, [3] stage, [4]
        // player count, the same as in saveGame.
        CourseView.courseIndex = (model = saveData).stats[1];
        int unitCount = model.stats[4];
        int index = 0;
        for (int j = 0; j < unitCount; j++)
        {
            // Round.names holds two entries per player, the name then the tag; newGame reads
            // them in the same order.
            Round.names[index++] = model.parts[j].nameText;
            Round.names[index++] = model.parts[j].tag;
        }
        players = new Round[unitCount];
        for (int j = 0; j < unitCount; j++)
        {
            Round round;
            (round = new Round()).copyFrom(model.parts[j]);
            round.shot = new ShotController(round);
            players[j] = round;
        }
        currentStage = model.stats[3];
        // The first player's scoreBuckets 2 and 3 are seeded from the stage's slots 2 and 3, which
        // maxMergeStats keeps as maxima when they are merged back.
        players[0].scoreBuckets[2] = stageStats[currentStage][2];
        players[0].scoreBuckets[3] = stageStats[currentStage][3];
        currentHole = model.stats[2];
        removeCommands();
        state = 9;
        switchTo(this);
        loadedFlag = true;
        startRunning();
        return true;
    }


    /**
     * Writes the current course, hole, stage, player count, aim point and each player's savedData
     * into saveData. It sets stats[0] so loadGame accepts the save, then persists it through
     * StartupCanvas.
     */
    final void saveGame()
    {
        Model model;
        (model = saveData).stats[3] = currentStage;
        model.stats[4] = players.length;
        model.stats[2] = currentHole;
        model.stats[1] = CourseView.courseIndex;
        model.parts = new PlayerData[players.length];
        model.position.copyFrom(CourseView.aimPoint);
        for (int i = 0; i < players.length; i++)
        {
            model.parts[i] = new PlayerData();
            model.parts[i].copyFrom(players[i].savedData);
        }
        model.stats[0] = 1;
        dirty = true;
        StartupCanvas.saveGameState();
    }


    /**
     * Starts a new game for count players, reading names and tags in pairs from Round.names. It
     * sets state 9 so the next dispatch loads hole 1 through runTurn. The stage's slots 2 and 3
     * are copied into the first player as in loadGame.
     */
    final void newGame(int count)
    {
        stopRunning();
        removeCommands();
        sessionCount++;
        dirty = true;
        activeMenu = null;
        players = new Round[count];
        int index = 0;
        for (int i = 0; i < count; i++)
        {
            Round round;
            (round = new Round()).nameText = Round.names[index++];
            round.tag = Round.names[index++];
            round.shot = new ShotController(round);
            round.startHole();
            // values[Round.color] serves as the player's color in setContent and borderColor; the second player
            // gets its own.
            if (i == 1) round.values[Round.color] = 11337728; 
            players[i] = round;
        }
        players[0].scoreBuckets[2] = stageStats[currentStage][2];
        players[0].scoreBuckets[3] = stageStats[currentStage][3];
        messageLog = null;
        currentHole = 1;
        state = 9;
        startRunning();
    }


    final boolean nextHole()
    {
        // 18 is the last hole. false tells continueAfterScoreCard to show the final results instead.
        if (currentHole >= 18) return false;
        currentHole++;
        removeCommands();
        // readyFlag is forced true so the transition does not wait, unless the screen is hidden
        // again.
        readyFlag = true;
        showTransition(10);
        switchTo(this);
        // Clearing compareMenu lets continueAfterStats show the compare table once on the new
        // hole.
        compareMenu = null;
        for (int i = 0; i < players.length; i++)
        {
            Round round;
            (round = players[i]).shot = new ShotController(round);
            round.startHole();
        }
        messageLog = null;
        state = 9;
        startRunning();
        return true;
    }


    /**
     * Folds the first player's buckets into the stage totals, then stops the loop, returns to
     * state 8 and frees the course buffers and game data.
     */
    final void endStage()
    {
        maxMergeStats(stageStats[currentStage], players[0].scoreBuckets);
        stopRunning();
        state = 8;
        super.contentReady = false;
        CourseView.releaseBuffers();
        StartupCanvas.unloadGameData();
    }


    /**
     * Chooses the next player, makes it current and shows its opening screen, returning false when
     * nobody is left to play. While it works it pauses, clears the frame countdown and layout
     * mode, and re-arms both bonus prompts for the new turn. Outside state 9 it picks the active
     * player farthest from the hole; in state 9, the start of a hole, it picks the player who
     * opens the hole.
     */
    final boolean selectNextPlayer()
    {
        boolean wasPaused = setPaused(true);
        frameCountdown = 0;
        super.layoutMode = 0;
        secondAlertPending = true;
        alertPending = true;
        boolean found = false;
        int nextState = state;
        if (state != 9)
        {
            // the player farthest from the hole plays next
            int bestDist = -1;
            int bestIndex = -1;
            int count = 0;
            int i = 0;
            while (true)
            {
                if (i >= players.length)
                {
                    if (found)
                    {
                        // values[Round.strokes] == 0 means the chosen player has not played this hole, so the
                        // stage info is shown. The same player chosen again with others still active
                        // gets the reward screen.
                        if (players[bestIndex].values[Round.strokes] == 0) nextState = 0;
                        else if (count > 1 && selectedIndex == bestIndex) nextState = 10;
                        else nextState = 1;
                        selectedIndex = bestIndex;
                    }
                    break;
                }
                // A player whose values[9] equals 1 is left out of the choice; count tallies the
                // others.
                if (players[i].values[9] != 1)
                {
                    count++;
                    Vec3 ballPos;
                    int dist;
                    // A shot in ShotController state 1 is measured from CourseView.nearestHole of
                    // its position. The test is strict, so on equal distance the lower index gets
                    // the turn.
                    if ((dist = distance(ballPos = players[i].shot.state == 1 
                        ? CourseView.nearestHole(players[i].shot.pos) : players[i].shot.pos,
                                         CourseView.holeSprite.pos)) > bestDist)
                    {
                        bestIndex = i;
                        bestDist = dist;
                        found = true;
                    }
                }
                i++;
            }
        }
        else
        {
            if (currentHole != 1)
            {
                // From hole 2 the player with the lowest values[Round.lastHoleStrokes] starts. Ties keep lastIndex,
                // because the comparison starts from its value and is strict.
                int minScore = players[lastIndex].values[Round.lastHoleStrokes];
                selectedIndex = lastIndex;
                for (int j = 0; j < players.length; j++)
                {
                    PlayerData data = players[j];
                    if (minScore > data.values[Round.lastHoleStrokes])
                    {
                        minScore = data.values[Round.lastHoleStrokes];
                        selectedIndex = j;
                        lastIndex = j;
                    }
                }
            }
            else
            {
                selectedIndex = 0;
                lastIndex = 0;
            }
            // A lone player goes straight to the summary; with several players, each hole opens
            // with the stage info.
            if (players.length == 1) nextState = 1;
            else nextState = 0;
            found = true;
        }
        if (found)
        {
            // messageLog belongs to the selected player. It is parked in the old player's labels and
            // the new player's log is loaded before switching.
            if (currentPlayer != null) currentPlayer.labels = messageLog;
            currentPlayer = players[selectedIndex];
            messageLog = currentPlayer.labels;
            currentShot = currentPlayer.shot;
            CourseView.replaceBall(currentShot);
            CourseView.powerMeter = currentPlayer;
            // helpShown is true only for a player that has not played this hole yet.
            helpShown = currentPlayer.values[Round.strokes] == 0;
            CourseView.updateGame();
            if (nextState == 1) showSummary();
            else if (nextState == 0) showStageInfo();
            else if (nextState == 10) showRewardInfo();
            else state = nextState;
            if (state != 9) repaintIfActive();
        }
        if (wasPaused) setPaused(false);
        return found;
    }


    /**
     * Sets the loading progress and switches to state 9 so that paint shows the stage card, then
     * blocks in waitReady until the screen is visible.
     */
    final void showTransition(int progress)
    {
        StartupCanvas.progress = progress;
        state = 9;
        refresh();
        waitReady();
    }


    /**
     * Loads the hole while in state 9. It shows progress 20, loads the course, places the ball
     * from the save when loading one, and moves every player to the start point with its terrain.
     * It then shows 100, selects the opening player and restores the commands. On IOException a
     * dialog is shown instead. The pending key is cleared at the end, so presses made during
     * loading are dropped.
     */
    final void runTurn()
    {
        try
        {
            StartupCanvas.loadGameData();
            readyFlag = true;
            showTransition(20);
            CourseView.loadCourse(currentHole);
            if (loadedFlag)
            {
                loadedFlag = false;
                CourseView.placeBall(saveData.position);
            }
            boolean wasPaused;
            wasPaused = setPaused(true);
            for (int i = 0; i < players.length; i++)
            {
                players[i].startHole();
                players[i].shot.pos.copyFrom(CourseView.startPoint);
                players[i].shot.terrain = CourseView.findTerrainType(CourseView.startPoint);
            }
            // Cleared before selectNextPlayer stores it into the previous current player, so no
            // log carries over to the new hole.
            messageLog = null;
            showTransition(100);
            stopRunning();
            selectNextPlayer();
            restoreCommands();
            if (wasPaused) setPaused(false);
            StartupCanvas.progress = 10;
        }
        catch (IOException e)
        {
            showDialog(Golf.strings[19]);
        }
        super.pendingKey = 0;
    }


    /**
     * Builds the ranking score card up to the current hole and shows it. The header columns hold
     * the hole number, holeScores and par; each player's column holds its stroke count per hole;
     * the last row holds each player's total score text.
     */
    final void showRankingMenu()
    {
        // Row 0 holds the names, rows 1..currentHole hold each hole, and the last row holds the
        // totals. For hole 3 that is 5 rows.
        int rows = currentHole + 2;
        int index = 0;
        String[][] headers = new String[rows][3];
        int length = players.length;
        String[][] names = new String[rows][length];
        int[][] colors = new int[rows][length];
        String[] header;
        (header = headers[0])[0] = Golf.strings[188];
        header[1] = Golf.strings[189];
        header[2] = Golf.strings[46];
        String[] names0 = names[0];
        for (int i = 0; i < names0.length; i++)
        {
            names0[i] = players[i].nameText;
            colors[0][i] = players[i].values[Round.color];
        }
        for (int row = 1; row < currentHole + 1; row++)
        {
            String[] headerRow;
            (headerRow = headers[row])[0] = Integer.toString(row);
            headerRow[1] = Integer.toString(CourseView.holeScores[row - 1]);
            headerRow[2] = Integer.toString(CourseView.parTable[row - 1]);
            String[] rowNames = names[row];
            for (int col = 0; col < rowNames.length; col++)
            {
                PlayerData data = players[col];
                rowNames[col] = Integer.toString(data.counters[row - 1]);
                int color = data.values[Round.color];
                // A hole below par is colored by column: one color for the first player, another for
                // the rest.
                if (data.counters[row - 1] < CourseView.parTable[row - 1])
                {
                    if (col == 0) color = 4614862;
                    else color = 13846600;
                }
                colors[row][col] = color;
            }
        }
        String[] lastHeader;
        (lastHeader = headers[headers.length - 1])[0] = "";
        lastHeader[1] = "";
        lastHeader[2] = Golf.strings[190];
        String[] lastNames = names[names.length - 1];
        for (int i = 0; i < lastNames.length; i++)
        {
            Round round = players[i];
            PlayerData data = round;
            String score = round.scoreText();
            lastNames[i] = score;
            int color = data.values[Round.color];
            // A total whose text starts with a minus sign counts as under par and gets the same
            // colors as a hole under par.
            if (score.startsWith("-"))
            {
                if (i == 0) color = 4614862;
                else color = 13846600;
            }
            colors[colors.length - 1][i] = color;
        }
        String title;
        if (currentHole == 18) title = Golf.strings[34];
        else title = Golf.strings[191] + " " + Golf.strings[192];
        rankingMenu = new MenuScreen(7, title, names, headers, colors);
        switchTo(rankingMenu);
    }


    /**
     * Builds the hole or round summary for the current player after adding tallyFlags into
     * tallies. The plain view lists score, tally total, bonus sum and best distance. The detailed
     * view, which continueAfterLog asks for at holes 9 and 18, adds best power and each nonzero
     * scoreBucket from 6 to 9. It stops the loop, switches to the menu, then waits 300 ms after a
     * garbage collection.
     */
    final void showStats(boolean detailed)
    {
        stopRunning();
        // Four fixed rows. In detailed mode there is one more row for each nonzero scoreBucket
        // 6..9 and one if values[Round.bestPower] is positive.
        int size = 4;
        addStats(currentPlayer.tallies, currentPlayer.tallyFlags);
        int total = sumScore(currentPlayer.tallies);
        if (detailed)
        {
            for (int i = 6; i <= 9; i++)
            {
                if (currentPlayer.scoreBuckets[i] != 0) size++;
            }
            if (currentPlayer.values[Round.bestPower] > 0) size++;
        }
        String[][] table = new String[2][];
        for (int i = 0; i < table.length; i++) table[i] = new String[size];
        String[] labels = table[0];
        String[] values = table[1];
        // row reaches 4 after the fixed rows and then indexes the optional rows, so it never
        // passes size.
        int row = 0;
        labels[0] = Golf.strings[193];
        row++;
        values[0] = currentPlayer.scoreText();
        labels[1] = Golf.strings[194];
        row++;
        values[1] = Integer.toString(total);
        labels[2] = Golf.strings[195];
        row++;
        values[2] = Integer.toString(currentPlayer.values[Round.bonusSum]);
        labels[3] = Golf.strings[134];
        row++;
        values[3] = MathUtil.formatFixed(currentPlayer.values[Round.bestDistance], 1);
        if (detailed)
        {
            if (currentPlayer.values[Round.bestPower] > 0)
            {
                labels[4] = Golf.strings[133];
                row++;
                values[4] = Integer.toString(MathUtil.toDisplayScore(currentPlayer.values[Round.bestPower] * 3));
            }
            for (int i = 6; i <= 9; i++)
            {
                if (currentPlayer.scoreBuckets[i] != 0)
                {
                    labels[row] = Golf.strings[statLabelIds[i]];
                    values[row++] = Integer.toString(currentPlayer.scoreBuckets[i]);
                }
            }
        }
        String title;
        if (detailed)
        {
            // A detailed view at hole 9 gets its own title; at hole 18 it is titled with the
            // player's name.
            if (currentHole == 9) title = Golf.strings[196];
            else title = currentPlayer.nameText + Golf.strings[197];
        }
        else
        {
            title = Golf.strings[198] + currentHole;
        }
        summaryMenu = new MenuScreen(3, title, table);
        summaryMenu.setCommands(null, confirmCommand);
        summaryMenu.borderColor = currentPlayer.values[Round.color];
        switchTo(summaryMenu);
        System.gc();
        sleep(300);
    }


    final void paintCourse(Graphics graphics)
    {
        CourseView.paintFrame(graphics);
        currentPlayer.paintBall(graphics);
    }


    /**
     * Draws the loading card for state 9: the course name as title, the course icon if there is
     * one, a boxed hole label and the progress bar.
     */
    final void paintStageCard(Graphics graphics)
    {
        super.titleText = CourseView.terrainNames[CourseView.courseIndex];
        drawBackdrop(graphics, true);
        int y = super.headerHeight + 5;
        if (MenuScreen.icons[CourseView.courseIndex] != null)
        {
            Image image = MenuScreen.icons[CourseView.courseIndex];
            graphics.drawImage(image, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            int size = image.getHeight();
            // The optional course icon pushes the hole label down by its height plus 10.
            y += size + 10;
        }
        Font font;
        int height = (font = normalFont).getHeight();
        String text = Golf.strings[33] + currentHole;
        int boxWidth = font.stringWidth(text) + 6;
        fillBox(graphics, (screenWidth - boxWidth) / 2, y, boxWidth, height + 1, 10910);
        drawShadowedText(text, screenWidth / 2, centerTextY(y, height, font), 
                         graphics, Graphics.HCENTER | Graphics.TOP, 16777215, 10910);
        StartupCanvas.drawProgressBar(graphics);
    }


    /**
     * One frame for the prompt states 4, 100 to 103, 105 and 106. It advances the animation and
     * counts layoutMode down; once the ball phase is -1 and frameCountdown has run out, it raises
     * the next prompt. It then refreshes and sleeps out the rest of a 30 ms frame. Example: if the
     * last frame began 12 ms ago it sleeps 18 ms; with bounceMode nonzero it sleeps a full 30 ms.
     */
    final void updateFrame()
    {
        long now = System.currentTimeMillis();
        currentPlayer.advanceAnimation();
        if (super.layoutMode > 0)
        {
            super.layoutMode--;
            if (super.layoutMode == 0) stopRunning();
        }
        if (currentPlayer.phase == -1)
        {
            if (frameCountdown > 0)
            {
                if (--frameCountdown == 0)
                {
                    super.contentReady = false;
                }
            }
            // Prompts are raised one at a time in a fixed priority: 105, 106, 100, 101, 102, next
            // player, then 103. Each state check stops the same content being set again every frame.
            // onKey clears the matching flag or value, which lets the next one through.
            if (frameCountdown == 0)
            {
                if (alertPending && calcRetreatBonus(currentPlayer, false) > 0)
                {
                    if (state != 105)
                    {
                        state = 105;
                        setContent(Golf.strings[27], true, 16776192, false, false, true, true);
                    }
                }
                else if (secondAlertPending && calcSpecialBonus(currentPlayer, false) > 0)
                {
                    if (state != 106)
                    {
                        state = 106;
                        setContent(Golf.strings[28], true, 16776192, false, false, true, true);
                    }
                }
                else if (currentPlayer.pendingBonus != 0)
                {
                    if (state != 100)
                    {
                        state = 100;
                        setContent((Golf.strings[25] + currentPlayer.pendingBonus + 
                                    Golf.strings[26]), true, 16776192, false, false, true, true);
                    }
                }
                else if (currentPlayer.roundOver && currentPlayer.values[0] > 0)
                {
                    if (state != 101) showBonusPrompt(true);
                }
                else if (currentPlayer.bonusAwarded && currentPlayer.values[2] > 0)
                {
                    if (state != 102) showBonusPrompt(false);
                }
                else if (currentShot.state != 0 && !currentPlayer.finished)
                {
                    selectNextPlayer();
                }
                else if (state != 103)
                {
                    currentPlayer.recordResult(currentHole);
                    showStatusMessage();
                }
            }
        }
        refresh();
        if (super.running)
        {
            if (currentPlayer.bounceMode == 0)
            {
                long wait;
                if ((wait = 30L - (now - lastFrameTime)) > 0L) sleep((int) wait);
            }
            else
            {
                sleep(30);
            }
        }
        lastFrameTime = now;
    }


    /**
     * Called after the ranking card. If nextHole starts another hole, nothing else happens. After
     * hole 18 it frees resources, folds each player's totals into its scoreBuckets and the first
     * player's buckets into the stage totals, inserts the scores into the score table, and shows
     * that table with any rank message.
     */
    final void continueAfterScoreCard()
    {
        rankingMenu = null;
        if (!nextHole())
        {
            CourseView.releaseBuffers();
            StartupCanvas.unloadGameData();
            for (int i = 0; i < players.length; i++)
            {
                players[i].fillScoreEntry();
                accumulateStats(players[i].scoreBuckets, players[i], true);
            }
            maxMergeStats(stageStats[currentStage], players[0].scoreBuckets);
            String text = null;
            int color = 16776192;
            if (players.length == 1)
            {
                Round round;
                (round = players[0]).rank = ScoreEntry.insertScore(round.scoreEntry, CourseView.courseIndex, currentStage);
                if (round.rank > 0)
                {
                    text = round.nameText + Golf.strings[3] + round.rank + Golf.strings[4];
                }
            }
            else if (players.length == 2)
            {
                Round first = players[0];
                Round second = players[1];
                // The better entry is inserted first, so its rank is assigned before the other
                // player's.
                if (!first.scoreEntry.isBetterThan(second.scoreEntry))
                {
                    first = players[1];
                    second = players[0];
                }
                first.rank = ScoreEntry.insertScore(first.scoreEntry, CourseView.courseIndex, currentStage);
                second.rank = ScoreEntry.insertScore(second.scoreEntry, CourseView.courseIndex, currentStage);
                if (first.rank > 0)
                {
                    text = first.nameText + Golf.strings[3] + first.rank + Golf.strings[4];
                    color = first.values[Round.color];
                }
                if (second.rank > 0)
                {
                    // The second player's message is kept in statics rather than shown on
                    // activeMenu.
                    secondaryMessage = second.nameText + Golf.strings[3] + second.rank + Golf.strings[4];
                    secondaryMessageColor = second.values[Round.color];
                }
            }
            activeMenu = ScoreEntry.buildTable(CourseView.courseIndex, currentStage, players);
            if (text != null) activeMenu.setContent(text, true, color, true, false, false, false);
            activeMenu.setCommands(null, confirmCommand);
            switchTo(activeMenu);
            return;
        }
    }


    /**
     * After the log screen, play passes to the next player while the current shot is unfinished;
     * otherwise the stats are shown, detailed at holes 9 and 18.
     */
    final void continueAfterLog()
    {
        logMenu = null;
        if (currentShot.state != 0 && !currentPlayer.finished)
        {
            selectNextPlayer();
            switchTo(this);
            return;
        }
        showStats(currentHole == 9 || currentHole == 18);
    }


    final void onCommand(Command command)
    {
        // Help, several players, a pending action of 1, or unsaved changes go to screens[17];
        // otherwise the text screen is shown.
        if (command == helpCommand || players.length > 1 || activeMenu.pendingAction == 1 || dirty)
        {
            switchTo(MenuScreen.screens[17]);
            return;
        }
        activeMenu.showTextScreen(Golf.strings[6]);
    }


    /**
     * After the stats screen, the next player plays if one is left. Otherwise the hole is over:
     * each score entry is filled, and the hole ends with the compare table, with the ranking card
     * at holes 9 and 18, or with the next hole.
     */
    final void continueAfterStats()
    {
        summaryMenu = null;
        if (selectNextPlayer())
        {
            switchTo(this);
            return;
        }
        for (int i = 0; i < players.length; i++) players[i].fillScoreEntry();
        // With several players the compare table is shown once per hole; compareMenu is cleared
        // again in nextHole.
        if (players.length > 1 && compareMenu == null)
        {
            compareMenu = ScoreEntry.buildCompareTable(players, currentHole);
            switchTo(compareMenu);
            return;
        }
        // Holes 9 and 18 end with the ranking table, the others go straight to the next hole.
        if (currentHole != 9 && currentHole != 18) { nextHole(); }
        else { showRankingMenu(); }
    }


    /**
     * Aiming frame for state 2. A held left or right key scrolls the shot faster and faster: the
     * direction passed to advanceShot goes 1, 2 and so on up to 15 while the key is held, and
     * drops to 0 at once on the hole type. After release, scrollCooldown waits 10 ticks before
     * updating the views, and another 10 if the player cannot aim yet. The loop stops when nothing
     * is moving and the player can aim. It sleeps out the 30 ms frame only when something was
     * redrawn.
     */
    final void tickInput()
    {
        long now = System.currentTimeMillis();
        currentPlayer.advanceAnimation();
        boolean redraw = currentPlayer.resultLogged;
        if (scrollDirection != 0)
        {
            scrollCooldown = 10;
            CourseView.advanceShot(scrollDirection);
            if (currentShot.terrain == CourseView.typeHole) scrollDirection = 0;
            else
            {
                if (scrollDirection > 0 && scrollDirection < 15) scrollDirection++;
                if (scrollDirection < 0 && scrollDirection > -15) scrollDirection--;
            }
            redraw = true;
        }
        else if (scrollCooldown > 0)
        {
            if (--scrollCooldown == 0 && currentShot.terrain != CourseView.typeHole)
            {
                if (currentPlayer.canAim())
                {
                    if (!CourseView.powerVisible) CourseView.updateViews(true, true);
                    redraw = true;
                }
                else scrollCooldown = 10;
            }
        }
        if (state == 2 && currentPlayer.canAim() && scrollCooldown == 0 && scrollDirection == 0) stopRunning();
        if (redraw)
        {
            repaintIfActive();
            long wait;
            if ((wait = 30L - (now - lastFrameTime)) > 0L) sleep((int) wait);
        }
        lastFrameTime = now;
    }


    /**
     * Flight frame for state 3. While the shot is launched it runs up to three physics steps of 20
     * per frame, or two for level 13 once landed on the hole type, stopping early when a step
     * fails or the ShotController state reaches 4 or 0. State 4 gets a pause of baseDelay plus 100
     * ms and one extra step. A shot in ShotController state 0, or a settled shot, moves the screen
     * to state 4 with a countdown of 4 frames before updateFrame raises prompts.
     */
    final void tickAction()
    {
        long now = System.currentTimeMillis();
        currentPlayer.advanceAnimation();
        if (currentShot.launched)
        {
            int steps = (currentPlayer.level != 13 || currentShot.terrain != CourseView.typeHole 
                || !currentShot.landed) ? 3 : 2;
            for (int j = 0; j < steps; j++)
            {
                if (!currentShot.stepPhysics(20) || currentShot.state == 4 || currentShot.state == 0) break;
            }
            CourseView.updateMiniMap(false);
        }
        if (currentShot.state == 4)
        {
            refresh();
            sleep(baseDelay + 100);
            currentShot.stepPhysics(20);
        }
        if (currentShot.state == 0)
        {
            state = 4;
            frameCountdown = 4;
            currentPlayer.rollBonus();
            currentPlayer.checkScoreGain();
            currentPlayer.checkBonus();
            tallyScore(currentPlayer.tallyFlags, currentPlayer);
            // The sound and ensureBounce depend on values[Round.strokes] being at or under holePar.
            if (CourseView.holePar - currentPlayer.values[Round.strokes] >= 0)
            {
                currentPlayer.ensureBounce();
                Golf.playSound(0);
            }
            else
            {
                Golf.playSound(3);
            }
        }
        else if (currentShot.settled)
        {
            state = 4;
            frameCountdown = 4;
            // finished is set only when values[Round.strokes] is exactly 10.
            currentPlayer.finished = currentPlayer.values[Round.strokes] == 10;
            // ShotController states 3 and 1 get their own message and no tally; a settled shot in
            // any other state is tallied.
            if (currentShot.state == 3)
            {
                setContent(Golf.strings[35], false, currentPlayer.values[Round.color], false, false, false, false);
            }
            else if (currentShot.state == 1)
            {
                setContent(Golf.strings[36], false, currentPlayer.values[Round.color], false, false, false, false);
            }
            else
            {
                currentPlayer.checkScoreGain();
                currentPlayer.rollBonus();
                tallyScore(currentPlayer.tallyFlags, currentPlayer);
            }
        }
        else
        {
            CourseView.updateCamera();
        }
        repaintIfActive();
        long wait;
        if ((wait = 30L - (now - lastFrameTime)) > 0L) sleep((int) wait);
        lastFrameTime = now;
    }


    /**
     * Runs one step of the current state: 2 aims, 3 flies, the prompt states run updateFrame, and
     * 9 shows the transition and loads the hole. States 0, 1, 10 and 12 only wait for a key, so
     * they repaint and stop the loop. Any other state does nothing.
     */
    final void dispatchState()
    {
        switch (state)
        {
            case 2: 
                tickInput(); break;
            case 3: 
                tickAction(); break;
            case 4: 
            case 100: 
            case 101: 
            case 102: 
            case 103: 
            case 105: 
            case 106: 
                updateFrame(); break;
            case 9: 
                super.contentReady = false;
                readyFlag = true;
                showTransition(10);
                switchTo(this);
                runTurn();
                super.pendingKey = 0;
                break;
            case 0: 
            case 1: 
            case 10: 
            case 12: 
                stopRunning();
                repaintIfActive();
                break;
        }
    }


    /**
     * Handles a key press for the current state. The press first ends any layout animation and
     * dismisses dismissable content. It then clears the flag or value behind the prompt being
     * shown, which lets updateFrame raise the next prompt. State 103 opens the log if there is
     * one, else the stats; state 12 rebuilds the scene and returns to aiming; state 2 passes the
     * key to handleKey; states 1, 0 and 10 move through the summary and the overview.
     */
    final void onKey(int key)
    {
        if (super.layoutMode != 0)
        {
            super.layoutMode = 0;
            refresh();
        }
        if (super.dismissable)
        {
            super.dismissable = false;
            super.contentReady = false;
        }
        if (state == 105) alertPending = false;
        if (state == 106) secondAlertPending = false;
        if (state == 100) currentPlayer.pendingBonus = 0;
        if (state == 101) currentPlayer.values[0] = 0;
        if (state == 102) currentPlayer.values[2] = 0;
        if (state == 103)
        {
            boolean wasPaused = setPaused(true);
            if (messageLog != null)
            {
                logMenu = buildLogMenu(sumScore(currentPlayer.tallies) + sumScore(currentPlayer.tallyFlags));
                logMenu.borderColor = currentPlayer.values[Round.color];
                switchTo(logMenu);
            }
            else
            {
                showStats(false);
            }
            if (wasPaused) setPaused(false);
        }
        else if (state == 12)
        {
            boolean wasPaused = setPaused(true);
            helpShown = false;
            CourseView.renderAll();
            CourseView.updateMiniMap(true);
            state = 2;
            if (wasPaused) setPaused(false);
            refresh();
        }
        else
        {
            if (state == 2)
            {
                handleKey(key);
                return;
            }
            if (state == 1)
            {
                // With the overview already drawn, any key switches to state 12 to display it;
                // pound draws the overview first; any other key starts aiming in state 2.
                if (helpShown)
                {
                    state = 12;
                }
                else if (key == Canvas.KEY_POUND)
                {
                    boolean wasPaused = setPaused(true);
                    CourseView.drawOverview();
                    helpShown = true;
                    state = 12;
                    if (wasPaused) setPaused(false);
                }
                else
                {
                    CourseView.updateMiniMap(true);
                    state = 2;
                }
                repaintIfActive();
                return;
            }
            if (state == 0 || state == 10)
            {
                // Only a player coming from the stage info (state 0) gets helpShown before the
                // summary.
                helpShown = state == 0;
                showSummary();
                repaintIfActive();
            }
        }
    }


    /**
     * Maps an aiming key to an action. Number keys act directly; only if none of them set flags is
     * the game action used, so number keys take priority over directions. 513 is 0x201, the launch
     * bit plus 0x200, which no test here reads. Key 0 works like 5 and FIRE: it launches when tick
     * is 0 and the player can aim, and otherwise prepares the shot, which moves to state 3 when
     * prepareShot succeeds.
     */
    final void handleKey(int key)
    {
        // bit 1: launch, bit 2: prepare shot, 0x100: repaint
        int flags = 0;
        if (key == Canvas.KEY_NUM9)
        {
            CourseView.holeSprite.showBars = !CourseView.holeSprite.showBars;
            CourseView.drawScene();
            refresh();
            return;
        }
        if (key == Canvas.KEY_NUM0)
        {
            currentPlayer.toggleReversed();
            flags = 256;
        }
        if (key == Canvas.KEY_NUM1)
        {
            currentPlayer.previousLevel();
            flags = 256;
        }
        if (key == Canvas.KEY_NUM3)
        {
            currentPlayer.nextLevel();
            flags = 256;
        }
        if (key == Canvas.KEY_NUM2) { flags = 2; }
        if (key == Canvas.KEY_NUM8)
        {
            if (currentPlayer.canAim()) flags = 513;
        }
        if (key == Canvas.KEY_NUM6)
        {
            currentPlayer.adjustSpin(-1);
            flags = 256;
        }
        if (key == Canvas.KEY_NUM4)
        {
            currentPlayer.adjustSpin(1);
            flags = 256;
        }
        if (key == Canvas.KEY_NUM5 || key == 0)
        {
            if (currentPlayer.tick == 0 && currentPlayer.canAim()) flags = 513;
            else flags = 2;
        }
        if (key == Canvas.KEY_NUM7)
        {
            if (currentPlayer.tick == 0 && currentShot.terrain != CourseView.typeHole)
            {
                CourseView.toggleView();
            }
            flags = 256;
        }
        if (key == Canvas.KEY_POUND && !helpShown)
        {
            boolean wasPaused = setPaused(true);
            CourseView.drawOverview();
            helpShown = true;
            showSummary();
            flags = 256;
            if (wasPaused) setPaused(false);
        }
        if (flags == 0)
        {
            int gameAction;
            // Left or right stops a landed flight; otherwise it starts the scroll that tickInput
            // accelerates, with left as +1.
            if ((gameAction = getGameAction(key)) == Canvas.LEFT || gameAction == Canvas.RIGHT)
            {
                if (currentPlayer.isLanded())
                {
                    currentPlayer.stopFlight();
                    flags = 256;
                }
                else
                {
                    scrollDirection = gameAction == Canvas.LEFT ? 1 : -1;
                }
            }
            if (gameAction == Canvas.UP) { flags = 2; }
            if (gameAction == Canvas.DOWN)
            {
                if (currentPlayer.canAim()) flags = 513;
            }
            if (gameAction == Canvas.FIRE)
            {
                if (currentPlayer.tick == 0 && currentPlayer.canAim()) flags = 513;
                else flags = 2;
            }
        }
        if ((flags & 1) != 0)
        {
            if (currentShot.terrain != CourseView.typeHole) CourseView.updateViews(true, true);
            currentPlayer.tryLaunch();
        }
        if ((flags & 2) != 0) { if (currentPlayer.prepareShot()) state = 3; }
        if ((flags & 0x100) != 0) repaintIfActive();
    }


    // approximate planar distance without a square root
    static final int distance(Vec3 from, Vec3 to)
    {
        // Only x and z are used. Example: dx 100, dz 0 gives 100 - 3 - 0 = 97; dx 100, dz 100
        // gives diag 150 and 100 - 3 + 37 + 2 = 136, where the true length is about 141.
        int dx = from.x - to.x;
        int dz = from.z - to.z;
        int absX = dx < 0 ? -dx : dx;
        int absZ = dz < 0 ? -dz : dz;
        if (absX < absZ)
        {
            // XOR swap, so that absX holds the larger component.
            absX ^= (absZ ^= absX);
            absZ ^= absX;
        }
        int diag = absZ + (absZ >> 1);
        return absX - (absX >> 5) - (absX >> 7) + (diag >> 2) + (diag >> 6);
    }


    /**
     * Folds one round into a stats array laid out like statLabelIds. With isTally it counts the
     * round in slot 1, sums scoreEntry.stats[0] into slot 0 and the tally total into slot 5, and
     * keeps maxima in slots 4 and 10. Otherwise it keeps the best power and best distance maxima
     * in slots 2 and 3 and returns whether either rose. The tally path returns false.
     */
    static final boolean accumulateStats(int[] stats, Round round, boolean isTally)
    {
        boolean improved = false;
        if (isTally)
        {
            stats[1]++;
            stats[0] += round.scoreEntry.stats[0];
            int roundTotal = sumScore(round.tallies);
            stats[5] += roundTotal;
            if (stats[4] < roundTotal) stats[4] = roundTotal;
            if (stats[10] < round.values[Round.bonusSum]) stats[10] = round.values[Round.bonusSum];
        }
        else
        {
            if (stats[2] < round.values[Round.bestPower])
            {
                stats[2] = round.values[Round.bestPower];
                improved = true;
            }
            if (stats[3] < round.values[Round.bestDistance])
            {
                stats[3] = round.values[Round.bestDistance];
                improved = true;
            }
        }
        return improved;
    }


    /**
     * Merges other into stats: slots 2, 3, 4 and 10 keep the larger value, as accumulateStats
     * treats them, and every other slot is added.
     */
    static final void maxMergeStats(int[] stats, int[] other)
    {
        for (int i = 0; i < stats.length; i++)
        {
            if (i == 4 || i == 10 || i == 2 || i == 3)
            {
                if (stats[i] < other[i]) stats[i] = other[i];
            }
            else
            {
                stats[i] += other[i];
            }
        }
    }


    /**
     * Builds an eleven-row stats menu. When the count in slot 1 is positive, slots 0 and 5 are
     * divided by it to show averages; for example, slot 5 of 1350 over 3 rounds shows 450. A
     * positive slot 3 is shown with one decimal and a positive slot 2 is tripled in display units;
     * all other values, zeros included, are shown as plain integers.
     */
    static final MenuScreen buildStatsMenu(int[] stats, String title)
    {
        String[][] table = new String[2][];
        for (int i = 0; i < table.length; i++) table[i] = new String[11];
        String[] names = table[0];
        String[] values = table[1];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = Golf.strings[statLabelIds[i]];
            int value = stats[i];
            if (i == 0 || i == 5)
            {
                if (stats[1] > 0) value /= stats[1];
            }
            if (i == 3 && value > 0)
            {
                values[i] = MathUtil.formatFixed(value, 1);
            }
            else if (i == 2 && value > 0)
            {
                values[i] = Integer.toString(MathUtil.toDisplayScore(value * 3));
            }
            else
            {
                values[i] = Integer.toString(value);
            }
        }
        MenuScreen menu = new MenuScreen(3, title, table);
        return menu;
    }
}
