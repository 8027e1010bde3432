/*
 * Base Canvas for the game's screens, holding the shared commands, screen metrics, fonts and
 * drawing helpers as statics. Screens are not put on the display directly: switchTo hands a
 * GameScreen to the single screenManager, whose repaints and command changes stand in for those of
 * its current screen, and records previousScreen for going back. A key press is stored in
 * pendingKey and starts a worker through startRunning; run then handles it in runPendingInput,
 * which toggles with the star key, dismisses shown messages, maps the soft keys or passes the key
 * to onKey. Text is wrapped once by setContent and drawn by paint through drawMessagePanel.
 * display and the commands from initCommands must be set before screens are switched or commands
 * arrive.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

class GameScreen extends Canvas implements Runnable {
   /**
    * Added by centerTextY to every vertically centered y; nothing in this class assigns it.
    */
   static int             textBaseline;
   static Display         display;
   static KeypadScreen            keypadScreen;
   static StartupCanvas           startupCanvas;
   static GameCanvas           gameCanvas;
   /**
    * Set by showDialog and not cleared anywhere in this class; while it is non-null, switchTo
    * returns at once, so no further screen switching happens.
    */
   static MenuScreen            messageScreen;
   static {
      Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
   }
   static Font            plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   static Font            smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static Command         selectCommand;
   static Command         confirmCommand               ;
   static Command         backCommand;
   static Command         okCommand;
   static Command         cancelCommand;
   static Command         continueCommand               ;
   static Command         helpCommand;
   static Command         exitCommand;
   static int             screenWidth;
   static int             screenHeight;
   static {
      // a throwaway canvas tells the screen size
      Canvas probe = new GameScreen();
      // Static blocks and initializers run in textual order, so this block runs before centerX and
      // the other derived fields below, which therefore see the real size; the probe's own
      // constructor still sees screenWidth as 0.
      screenWidth = probe.getWidth();
      screenHeight = probe.getHeight();
   }
   /**
    * Derived from the probed size; for a 176-pixel-wide screen these are 88, 132 and 166.
    */
   static int             centerX                      = screenWidth / 2;
   static int             threeQuarterX                = screenWidth - screenWidth / 4;
   static int             textWrapWidth                = screenWidth - 10;
   static final Font  titleFont                    = plainFont;
   /**
    * One more than the title font height, but never under 14: a 12-pixel font gives 14, a 15-pixel
    * font gives 16.
    */
   static final int   titleHeight                  = titleFont.getHeight() + 1 + 0 < 14 ? 14 : titleFont.getHeight() + 1 + 0;
   static final Font  bodyFont                     = plainFont;
   /**
    * Set whenever screens[14] is entered and cleared when it is left back to its own
    * previousScreen; while set, switchTo does not overwrite screens[14].previousScreen, so a later
    * back from it returns to the screen it was first opened from.
    */
   static boolean        navLocked;
   /**
    * Where going back leads: switchTo sets it to the screen being left, and both runPendingInput
    * and the keypad cancel command switch to it.
    */
   Displayable            previousScreen;
   String                 titleText;
   int                    backgroundColor;
   int                    borderColor;
   int                    panelWidth;
   int                    panelHeight;
   int                    headerHeight;
   int                    sidebarWidth;
   static Image           logoImage;
   /**
    * While true, keyPressed drops keys, run skips input handling and paint draws the logo over the
    * content.
    */
   static boolean            paused;
   Command                leftCommand;
   Command                rightCommand;
   boolean                commandsHidden;
   /**
    * When nonzero on GameCanvas.activeMenu, dismissing its message switches to screens[17] instead
    * of clearing the message; nothing in this class sets it.
    */
   int                    pendingAction;
   /**
    * contentReady means lines holds wrapped text for paint to draw; dismissable lets the next key
    * clear it in runPendingInput.
    */
   boolean                contentReady;
   boolean                dismissable;
   String[]               lines;
   static Font            normalFont                   = plainFont;
   static Font            highlightFont                = plainFont;
   int                    fillColor;
   /**
    * Passed to drawMessagePanel as options; the text is drawn only when bit 0 is clear, which
    * holds for the 6 set by setContent.
    */
   int                    layoutMode;
   boolean                centered;
   boolean                widePanel;
   boolean                useHighlightFont;
   /**
    * True while a worker pass is pending or running; startRunning starts a thread only when it is
    * false, and clearing it ends the run loop.
    */
   boolean                running;
   Object                 lock = new Object();
   /**
    * Latest key code waiting for the worker, 0 meaning none; runPendingInput resets it after each
    * pass.
    */
   int                    pendingKey;
   /**
    * Created once at class load; switchTo passes GameScreen targets to it with setScreen and puts
    * it on the display.
    */
   static ScreenManager   screenManager = new ScreenManager();
   CommandListener        commandListener;
   public static boolean  exiting = false;
   /**
    * True only during runPendingInput; the finally block resets it even on an early return or
    * exception.
    */
   boolean                inUpdate;

   /**
    * Shows a blocking message with only the confirm command. Since messageScreen stays set, later
    * switchTo calls do nothing; the caller waits at least the final one-second sleep.
    */
   static final void showDialog(String string) {
      messageScreen = new MenuScreen(5, Golf.strings[15], string);
      messageScreen.setCommands(null, confirmCommand);

      // The condition is tested before the first sleep, so if the screen is not yet shown the
      // first setCurrent comes after 200 ms, and setCurrent is retried every 200 ms until isShown
      // reports true.
      for(; !messageScreen.isShown(); display.setCurrent(messageScreen)) {
         sleep(200);
      }

      // repaint followed by serviceRepaints forces the message to be drawn before the caller
      // continues.
      messageScreen.repaint();
      messageScreen.serviceRepaints();
      Thread.yield();
      sleep(1000);
   }

   /**
    * Command types 2 and 4 are Command.BACK and Command.OK, each with priority 1. handleCommand
    * and MenuScreen compare commands by identity against these fields, so they must be created
    * before any command arrives.
    */
   static final void initCommands() {
      selectCommand = new Command(Golf.strings[158], 2, 1);
      confirmCommand = new Command(Golf.strings[159], 4, 1);
      new Command(Golf.strings[160], 4, 1);
      new Command(Golf.strings[161], 2, 1);
      new Command(Golf.strings[162], 2, 1);
      backCommand = new Command(Golf.strings[163], 2, 1);
      okCommand = new Command(Golf.strings[164], 4, 1);
      cancelCommand = new Command(Golf.strings[165], 2, 1);
      continueCommand = new Command(Golf.strings[166], 4, 1);
      helpCommand = new Command(Golf.strings[167], 2, 1);
      exitCommand = new Command(Golf.strings[168], 2, 1);
   }

   /**
    * Keeps the listener in a field as well as registering it with the Canvas; the constructor
    * calls this with Golf.instance.
    */
   public final void setCommandListener(CommandListener commandListener) {
      this.commandListener = commandListener;
      super.setCommandListener(commandListener);
   }

   /**
    * These forwarders expose the protected key and visibility callbacks, so code outside a
    * subclass can feed events to a screen it holds.
    */
   final void forwardKeyPressed(int key) {
      keyPressed(key);
   }

   final void forwardShown() {
      showNotify();
   }

   final void forwardKeyReleased(int key) {
      keyReleased(key);
   }

   final void forwardHidden() {
      hideNotify();
   }

   /**
    * Only the manager itself or its current screen is drawn; requests from any other screen are
    * ignored. The repaint is only queued, unlike refresh, which also waits for it.
    */
   final void repaintIfActive() {
      if (screenManager != null && (screenManager == this || screenManager.current == this)) {
         screenManager.repaint();
      }
   }

   final void repaintRegion(int x, int y, int w, int h) {
      if (screenManager != null && (screenManager == this || screenManager.current == this)) {
         screenManager.repaint(x, y, w, h);
      }
   }

   /**
    * The manager and the dialog sit on the display themselves, so Canvas decides; any other screen
    * counts as shown only while it is the manager's current and the manager is shown. run uses
    * this to decide whether to keep rescheduling.
    */
   public final boolean isShown() {
      if (screenManager != this && messageScreen != this) {
         return screenManager != null && screenManager.current == this ? screenManager.isShown() : false;
      } else {
         return super.isShown();
      }
   }

   /**
    * Shows text that a key does not dismiss, wrapped to threeQuarterX with a grid behind it and
    * help and continue as soft commands, then paints it at once if this screen is current.
    */
   final void showTextScreen(String string) {
      setCommands(helpCommand, continueCommand);
      setContent(string, false, 11337728, true, false, false, false);
      refresh();
   }

   /**
    * Wraps the text here so paint only draws the cached lines; widePanel chooses textWrapWidth
    * over threeQuarterX. Without autoDismiss the worker is stopped; with it only layoutMode
    * changes. A dismissable message is painted immediately, others wait for the next repaint.
    */
   final void setContent(String string, boolean dismissable, int fillColor, boolean centered, boolean widePanel, boolean autoDismiss, boolean useHighlightFont) {
      this.useHighlightFont = useHighlightFont;
      Font f = this.useHighlightFont ? highlightFont : normalFont;
      this.lines = wrapText(string, widePanel ? textWrapWidth : threeQuarterX, f);
      this.contentReady = true;
      this.dismissable = dismissable;
      this.widePanel = widePanel;
      this.centered = centered;
      this.fillColor = fillColor;
      if (autoDismiss) {
         this.layoutMode = 6;
      } else {
         this.stopRunning();
      }

      if (dismissable) {
         refresh();
      }

   }

   /**
    * Example: going from A to B (B not screens[14]) while A.previousScreen is not B sets
    * B.previousScreen to A; going from B back to A leaves previousScreen alone. Switching to the
    * current screen only puts the manager back on the display if it is hidden; non-GameScreen
    * targets go straight to the display.
    */
   static final void switchTo(Displayable newScreen) {
      if (messageScreen != null) {
         return;
      }

      Displayable current = screenManager.current;
      if (current == newScreen) {
         if (!screenManager.isShown()) {
            display.setCurrent(screenManager);
         }

      } else {
         if (newScreen instanceof GameScreen) {
            GameScreen nextScreen = (GameScreen)newScreen;
            if (current instanceof GameScreen) {
               GameScreen currentScreen = (GameScreen)current;
               if (currentScreen.previousScreen != nextScreen) {
                  if (nextScreen != MenuScreen.screens[14] || !navLocked) {
                     nextScreen.previousScreen = currentScreen;
                  }
               } else if (current == MenuScreen.screens[14]) {
                  navLocked = false;
               }
            }

            if (newScreen == MenuScreen.screens[14]) {
               navLocked = true;
            }

            screenManager.setScreen(nextScreen);
         } else {
            display.setCurrent(newScreen);
         }

      }
   }

   /**
    * Keys are dropped while paused, while CourseView.painting is true or while GameCanvas.state is
    * 9. Only one key is held: a second press before the worker runs replaces the first.
    */
   protected void keyPressed(int key) {
      if (!paused && !CourseView.painting && GameCanvas.state != 9) {
         pendingKey = key;
         if (!running) {
            startRunning();
         }
      }

   }

   /**
    * Dispatch is by screen identity, and the order matters. exitCommand is tested after
    * gameCanvas and keypadScreen, so those two never act on it.
    */
   static final void handleCommand(Command command, GameScreen screen) {
      // The back command on gameCanvas sets exiting and opens the screen for 13.
      if (screen == gameCanvas) {
         if (command == backCommand) {
            exiting = true;
            switchTo(MenuScreen.screenFor(13));
         }

      } else if (screen == keypadScreen) {
         // On keypadScreen cancel goes back; any other command first clears a shown message, and
         // only when no message is shown does it start a game.
         if (command == cancelCommand) {
            switchTo(screen.previousScreen);
         } else if (keypadScreen.contentReady) {
            keypadScreen.contentReady = false;
            keypadScreen.running = false;
            keypadScreen.repaintIfActive();
         } else {
            if (!paused) {
               // The argument to newGame is 1 unless screens[13] is the same object as screens[7];
               // then it is one more than screens[17].selected, so a selection of 2 passes 3.
               int i = 1;
               if (MenuScreen.screens[13] != null && MenuScreen.screens[13] == MenuScreen.screens[7]) {
                  i = MenuScreen.screens[17].selected + 1;
               }

               gameCanvas.newGame(i);
            }

         }
      } else if (command == exitCommand) {
         // On any screen other than gameCanvas and keypadScreen, exitCommand shows the rules.
         MenuScreen.showRules();
      } else if (screen == GameCanvas.summaryMenu) {
         // The summary and compare menus both continue through continueAfterStats.
         gameCanvas.continueAfterStats();
      } else if (screen == GameCanvas.rankingMenu) {
         gameCanvas.continueAfterScoreCard();
      } else if (screen == GameCanvas.compareMenu) {
         gameCanvas.continueAfterStats();
      } else if (screen == GameCanvas.logMenu) {
         gameCanvas.continueAfterLog();
      } else if (screen == GameCanvas.activeMenu) {
         // Only the active menu passes the command itself on to gameCanvas.
         gameCanvas.onCommand(command);
      } else {
         // Screens not matched above fall through to MenuScreen's own handler.
         MenuScreen.handleCommand(command, (Displayable)screen);
      }

   }

   final void runPendingInput() {
      try {
         inUpdate = true;
         // Checks run in a fixed order: the star toggle, then dismissal of a shown message, then
         // the virtual soft keys, then onKey. Because dismissal comes before the soft keys, a soft
         // key pressed while a dismissable message is shown only dismisses it.
         if (pendingKey != 0) {
            // 42 is Canvas.KEY_STAR. It toggles screens[14]: from that screen it goes back, from
            // any other it opens it. keypadScreen is excluded.
            if (pendingKey == Canvas.KEY_STAR && this != keypadScreen) {
               // Leaving screens[17] with the star key first selects its item 5.
               if (this == MenuScreen.screens[17]) {
                  ((MenuScreen)this).selectItem(5);
               }

               if (this == MenuScreen.screens[14]) {
                  switchTo(previousScreen);
               } else {
                  switchTo(MenuScreen.screenFor(14));
               }
            } else if (this != gameCanvas && contentReady && dismissable) {
               if (this == GameCanvas.activeMenu) {
                  // A queued secondary message replaces the current one and is consumed, so a
                  // chain of messages is dismissed one key at a time.
                  if (GameCanvas.secondaryMessage != null) {
                     setContent(GameCanvas.secondaryMessage, true, GameCanvas.secondaryMessageColor, true, false, false, false);
                     GameCanvas.secondaryMessage = null;
                     stopRunning();
                     pendingKey = 0;
                     return;
                  }

                  // With a pending action the message is left as it is and the player is taken to
                  // screens[17].
                  if (pendingAction != 0) {
                     switchTo(MenuScreen.screens[17]);
                     pendingKey = 0;
                     return;
                  }
               }

               // A MenuScreen not in mode 4 answers dismissal by going back; any other screen just
               // clears its message so paint stops drawing it.
               if (this instanceof MenuScreen && ((MenuScreen)this).mode != 4) {
                  ((MenuScreen)this).goBack();
               } else {
                  dismissable = contentReady = false;
               }

               stopRunning();
               refresh();
            } else if (pendingKey == -10000) {
               // virtual code for the left soft key
               handleCommand(leftCommand, this);
            } else if (pendingKey == -20000) {
               // virtual code for the right soft key
               handleCommand(rightCommand, this);
            } else {
               // onKey receives a copy because pendingKey is cleared first.
               int keyCode = pendingKey;
               pendingKey = 0;
               onKey(keyCode);
            }

            // Cleared again after every branch, so the same key is never handled twice.
            pendingKey = 0;
         }
      } finally {
         inUpdate = false;
      }

   }

   /**
    * Receives keys not consumed above; does nothing here.
    */
   void onKey(int i) {
   }

   /**
    * Becoming visible starts the worker; being hidden stops it, so a hidden screen's loop ends at
    * its next pass.
    */
   protected void showNotify() {
      startRunning();
   }

   protected void hideNotify() {
      stopRunning();
   }

   /**
    * Called by run after each pass; in this class it ends the loop, so one pass handles one key.
    */
   void clearRunning() {
      running = false;
   }

   /**
    * The first pass runs on the thread from startRunning; further passes, if running is still true
    * and the screen is shown, are queued on the UI thread with callSerially. With this class's
    * clearRunning the flag is false after a pass and the loop ends; an override that keeps it true
    * makes passes repeat.
    */
   public void run() {
      if (running) {
         if (!paused) {
            runPendingInput();
         }

         if (running) {
            clearRunning();
         }
      }

      if (running && isShown()) {
         display.callSerially(this);
      } else {
         running = false;
      }

   }

   /**
    * Only clears the flag; a pass already in progress finishes, and the loop stops when run next
    * checks it.
    */
   final void stopRunning() {
      running = false;
   }

   /**
    * Setting the flag before starting the thread keeps a second call from starting another worker.
    */
   final void startRunning() {
      if (!running) {
         running = true;
         (new Thread(this)).start();
      }
   }

   /**
    * Splits source into lines no wider than targetWidth in font, breaking at each newline and,
    * inside a segment that is too wide, at a space, or mid-word when no space can be used. Lines
    * are trimmed and the newline itself is dropped. Sources of 200 or more characters pause the
    * screen while they are wrapped. An empty source returns null rather than an empty array. The
    * result grows by one element per line, copying the earlier ones each time.
    */
   static final String[] wrapText(String source, int targetWidth, Font font) {
      // long texts show the busy logo while they are wrapped
      boolean pauseChanged = source.length() < 200 ? false : setPaused(true);

      int lastStart = 0;
      String[] result = (String[])null;

      while(lastStart < source.length()) {
         int end_idx;
         // 10 and 32 are the character codes for newline and space.
         if ((end_idx = source.indexOf(10, lastStart)) < 0) {
            end_idx = source.length() - 1;
         }

         String slice = source.substring(lastStart, end_idx + 1);
         // A segment that fits is taken whole, up to and including its newline.
         if (font.stringWidth(slice) > targetWidth) {
            int space_idx = lastStart;

            // Walks forward space by space while the text from lastStart through the current
            // position still fits, stopping at the first overflow or when no space is left; the
            // break then goes at a space found by searching backwards.
            while(font.stringWidth(source.substring(lastStart, space_idx + 1)) <= targetWidth && (space_idx = source.indexOf(32, space_idx + 1)) >= 0) {
               ;
            }

            if (space_idx < 0) {
               end_idx = source.lastIndexOf(32);
            } else {
               end_idx = source.lastIndexOf(32, space_idx - 1);
            }

            // No usable space lies after lastStart, so the line is cut mid-word: end_idx starts at
            // lastStart + 1 and grows while the text through end_idx + 1 stays narrower than
            // targetWidth.
            if (end_idx <= lastStart) {
               for(end_idx = lastStart + 1; font.stringWidth(source.substring(lastStart, end_idx + 2)) < targetWidth; ++end_idx) {
                  ;
               }
            }
         }

         if (result != null) {
            String[] old = result;
            result = new String[result.length + 1];

            for(int i = 0; i < old.length; ++i) {
               result[i] = old[i];
            }
         } else {
            result = new String[1];
         }

         // A line ending at a newline excludes that character before trimming.
         if (source.charAt(end_idx) == '\n') {
            result[result.length - 1] = source.substring(lastStart, end_idx).trim();
         } else {
            result[result.length - 1] = source.substring(lastStart, end_idx + 1).trim();
         }

         // The next line starts just after the break character, so that space or newline is
         // consumed.
         lastStart = end_idx + 1;
      }

      // Only undoes a pause this call set, so text wrapped while already paused leaves paused on.
      if (pauseChanged) {
         setPaused(false);
      }

      return result;
   }

   /**
    * Hides both soft commands while keeping them in leftCommand and rightCommand, so
    * restoreCommands can add them back; when this is the manager's current screen the manager
    * hides its copies too.
    */
   final void removeCommands() {
      removeCommand(leftCommand);
      removeCommand(rightCommand);
      commandsHidden = true;
      if (this != screenManager && this == screenManager.current) {
         screenManager.removeCommands();
      }

   }

   /**
    * Does nothing unless the commands were hidden; a null side stays empty.
    */
   final void restoreCommands() {
      if (commandsHidden) {
         if (leftCommand != null) {
            addCommand(leftCommand);
         }

         if (rightCommand != null) {
            addCommand(rightCommand);
         }

         commandsHidden = false;
         if (this != screenManager && this == screenManager.current) {
            screenManager.restoreCommands();
         }
      }

   }

   /**
    * MIDP has removeCommand(null) do nothing, but MicroEmulator throws, so null is passed over.
    */
   public void removeCommand(Command command) {
      if (command != null) {
         super.removeCommand(command);
      }
   }

   /**
    * Each side is replaced only if it changed, removing the old command first. While commands are
    * hidden the new ones are only recorded and appear at restoreCommands. The current screen's
    * pair is passed on to the manager.
    */
   final void setCommands(Command left, Command right) {
      if (left != leftCommand) {
         removeCommand(leftCommand);
         leftCommand = left;
         if (left != null && !commandsHidden) {
            addCommand(left);
         }
      }

      if (right != rightCommand) {
         removeCommand(rightCommand);
         rightCommand = right;
         if (right != null && !commandsHidden) {
            addCommand(right);
         }
      }

      if (this != screenManager && this == screenManager.current) {
         screenManager.setCommands(leftCommand, rightCommand);
      }

   }

   /**
    * Every screen starts at full-screen panel size with the default colours and Golf.instance as
    * listener. The probe in the static block runs this before screenWidth is set, so its own panel
    * size is 0.
    */
   GameScreen() {
      panelWidth = screenWidth;
      panelHeight = screenHeight;
      backgroundColor = 11337728;
      borderColor = 10910;
      this.setCommandListener(Golf.instance);
   }

   /**
    * Anchor 17 is Graphics.HCENTER | Graphics.TOP, and the top is placed so the image is centered
    * vertically. logoImage must be loaded before this is called.
    */
   static final void drawLogo(Graphics g) {
      g.drawImage(logoImage, centerX, (screenHeight - logoImage.getHeight()) / 2, 17);
   }

   /**
    * Unlike repaintIfActive, serviceRepaints makes this wait until the paint has happened; screens
    * that are not the manager's current do nothing.
    */
   final void refresh() {
      if (screenManager != null && screenManager.current == this) {
         screenManager.repaint();
         screenManager.serviceRepaints();
      }

   }

   /**
    * centered is passed as the patterned flag and widePanel as the solid-background flag: centered
    * text gets the grid behind it, and a wide panel fills the whole screen.
    */
   protected void paint(Graphics g) {
      if (contentReady) {
         drawMessagePanel(g, useHighlightFont ? highlightFont : normalFont, lines, fillColor, layoutMode, centered, widePanel);
      }

      if (paused) {
         drawLogo(g);
      }

   }

   /**
    * Returns true only when the state actually changed, so a caller can undo just its own change,
    * as wrapText does. The current displayable is repainted at once so the logo appears or
    * disappears.
    */
   static final boolean setPaused(boolean enable) {
      if (enable == paused) {
         return false;
      } else {
         paused = enable;
         Displayable current;
         if ((current = display.getCurrent()) instanceof GameScreen) {
            ((GameScreen)current).repaintIfActive();
            ((GameScreen)current).serviceRepaints();
         }

         return true;
      }
   }

   static final void fillBox(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      g.fillRect(x, y, w, h);
   }

   static final void drawBox(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      g.drawRect(x, y, w, h);
   }

   /**
    * Drawing the text in bg one pixel left, right, up and down, then in fg on top, gives a
    * one-pixel outline.
    */
   static final void drawOutlinedText(String text, int x, int y, Graphics g, int anchor, int fg, int bg) {
      g.setColor(bg);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(fg);
      g.drawString(text, x, y, anchor);
   }

   /**
    * drawRect spans w + 1 pixels, so the border runs from 1 to screenWidth - 2 and leaves a
    * one-pixel margin.
    */
   static final void drawFrame(Graphics g, int fillColor, int borderColor) {
      fillBox(g, 0, 0, screenWidth, screenHeight, fillColor);
      drawBox(g, 1, 1, screenWidth - 3, screenHeight - 3, borderColor);
   }

   /**
    * The two overlapping rectangles leave the four corner pixels unpainted; widths under 3 get a
    * plain rectangle.
    */
   static final void fillRoundedRect(Graphics g, int x, int y, int w, int h) {
      if (w < 3) {
         g.fillRect(x, y, w, h);
      } else {
         g.fillRect(x + 1, y, w - 2, h);
         g.fillRect(x, y + 1, w, h - 2);
      }

   }

   /**
    * state picks one of four palettes; 11337728 and 15597568 share one, and any other value leaves
    * all three colours 0. Five fills are stacked, each over the last: a shadow offset by 2, the
    * body, an inset band, a white band and the innermost fill.
    */
   static final void drawButton(Graphics g, int x, int y, int w, int h, int state) {
      int iconColor = 0;
      int midColor = 0;
      int borderColor = 0;
      if (state == 10910) {
         borderColor = 10910;
         midColor = 7378687;
         iconColor = 6495;
      } else if (state != 11337728 && state != 15597568) {
         if (state == 16776192) {
            borderColor = 16762124;
            midColor = 16776192;
            iconColor = 13861120;
         } else if (state == 894726) {
            borderColor = 894726;
            midColor = 3930922;
            iconColor = 356352;
         }
      } else {
         borderColor = 11337728;
         midColor = 15597568;
         iconColor = 8060928;
      }

      fillBox(g, x + 2, y + 2, w - 2, h - 2, 0);
      fillBox(g, x, y, w - 2, h - 2, midColor);
      fillBox(g, x + 3, y + 3, w - 5, h - 5, iconColor);
      fillBox(g, x + 3, y + 3, w - 8, h - 8, 16777215);
      fillBox(g, x + 4, y + 4, w - 9, h - 9, borderColor);
   }

   /**
    * Draws only horizontal lines, one every spacing rows across the screen; spacing must be
    * positive or the loop does not end.
    */
   static final void drawGrid(Graphics g, int spacing) {
      g.setColor(0);

      for(int y = 0; y < screenHeight; y += spacing) {
         g.drawLine(0, y, screenWidth, y);
      }

   }

   /**
    * Fills one column per step, 1, 3, 5 ... pixels tall around the middle row, so the tip points
    * left; height 6 gives half + 1 = 4 columns of 1, 3, 5 and 7 pixels. The Right version draws
    * the same columns in reverse order.
    */
   static final void fillHalfDiamondLeft(Graphics g, int startX, int startY, int height, int color) {
      g.setColor(color);
      int half = height / 2;
      int centerY = startY + half;

      for(int i = 0; i <= half; ++i) {
         g.fillRect(startX++, centerY - i, 1, i * 2 + 1);
      }

   }

   static final void fillHalfDiamondRight(Graphics g, int startX, int startY, int height, int color) {
      g.setColor(color);
      int half = height / 2;
      int centerY = startY + half;

      for(int i = half; i >= 0; --i) {
         g.fillRect(startX++, centerY - i, 1, i * 2 + 1);
      }

   }

   /**
    * The same shape turned a quarter: one row per step, tip at the top here and at the bottom in
    * the Bottom version.
    */
   static final void fillHalfDiamondTop(Graphics g, int startX, int startY, int width, int color) {
      g.setColor(color);
      int half = width / 2;
      int centerX = startX + half;

      for(int i = 0; i <= half; ++i) {
         g.fillRect(centerX - i, startY++, i * 2 + 1, 1);
      }

   }

   static final void fillHalfDiamondBottom(Graphics g, int startX, int startY, int width, int color) {
      g.setColor(color);
      int half = width / 2;
      int centerX = startX + half;

      for(int i = half; i >= 0; --i) {
         g.fillRect(centerX - i, startY++, i * 2 + 1, 1);
      }

   }

   /**
    * Returns 0 for an empty array.
    */
   static final int maxTextWidth(String[] lines, Font font) {
      int max = 0;

      for(int i = 0; i < lines.length; ++i) {
         int width = font.stringWidth(lines[i]);
         if (max < width) {
            max = width;
         }
      }

      return max;
   }

   /**
    * Example: x 0, totalWidth 100 and a 40-pixel text give 30; text wider than totalWidth gives a
    * result left of x.
    */
   static final int centerTextX(int x, int totalWidth, Font font, String text) {
      return x + (totalWidth - font.stringWidth(text)) / 2;
   }

   /**
    * Example: y 0, totalHeight 14 and a 12-pixel font give 1 + textBaseline.
    */
   static final int centerTextY(int y, int totalHeight, Font font) {
      return y + (totalHeight - font.getHeight()) / 2 + textBaseline;
   }

   /**
    * The clip is widened to the whole screen and restored at the end, so the panel is drawn in
    * full whatever the caller clipped to. bgColor doubles as the state for drawButton, so only its
    * palette values give a coloured panel.
    */
   static final void drawMessagePanel(Graphics g, Font font, String[] lines, int bgColor, int options, boolean patterned, boolean solidBg) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.setClip(0, 0, screenWidth, screenHeight);
      if (patterned) {
         drawGrid(g, 2);
      }

      int maxW = maxTextWidth(lines, font);
      int lineH = font.getHeight() + 0;
      // Width is the widest line plus 12, plus 10 more when that still fits: on a 176-pixel screen
      // a 120-pixel line gives 142.
      int panelW = 12 + maxW;
      if (panelW + 10 < screenWidth) {
         panelW += 10;
      }

      int panelH = 12 + lineH * lines.length;
      // The panel sits a third of the free height from the top: three 13-pixel lines give height
      // 51, which on a 208-pixel screen puts it at 52.
      int panelY = (screenHeight - panelH) / 3;
      if (solidBg || panelW >= screenWidth) {
         drawFrame(g, bgColor, 0);
      } else {
         drawButton(g, (screenWidth - panelW) / 2, panelY, panelW, panelH, bgColor);
      }

      if ((options & 1) != 1) {
         // Text starts 6 pixels inside the panel, each line centered on centerX with anchor 17
         // (HCENTER | TOP).
         panelY += 6;
         g.setFont(font);

         for(int i = 0; i < lines.length; ++i) {
            // The 16776192 background gets its own text colours and goes through centerTextY,
            // which adds textBaseline; all others get white text with a black shadow.
            if (bgColor == 16776192) {
               drawShadowedText(lines[i], centerX, centerTextY(panelY, lineH, font), g, 17, 8403968, 16776192);
            } else {
               drawShadowedText(lines[i], centerX, panelY, g, 17, 16777215, 0);
            }

            panelY += lineH;
         }
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Paints 2-pixel bands whose colour steps with y, fills the header above headerHeight - 7 with
    * backgroundColor and, when sidebarWidth is positive, a left sidebar below the header in
    * borderColor. Seven one-pixel lines in three colours from headerHeight - 7 to headerHeight - 1
    * edge the header, and the title is centered over panelWidth within titleHeight.
    */
   final void drawBackdrop(Graphics g, boolean drawHeader) {
      int y;
      for(y = 0; y < 200; y += 2) {
         g.setColor(5799405 + (y << 7) + (y << 15));
         g.fillRect(0, y, 176, 2);
      }

      fillBox(g, 0, 0, screenWidth, headerHeight - 7, backgroundColor);
      if (sidebarWidth > 0) {
         fillBox(g, 0, headerHeight, sidebarWidth, screenHeight - headerHeight, borderColor);
      }

      g.setColor(11358464);
      g.drawLine(0, headerHeight - 7, screenWidth, headerHeight - 7);
      g.drawLine(0, headerHeight - 4, screenWidth, headerHeight - 4);
      g.drawLine(0, headerHeight - 1, screenWidth, headerHeight - 1);
      g.setColor(13861120);
      g.drawLine(0, headerHeight - 6, screenWidth, headerHeight - 6);
      g.drawLine(0, headerHeight - 2, screenWidth, headerHeight - 2);
      g.setColor(16762124);
      g.drawLine(0, headerHeight - 5, screenWidth, headerHeight - 5);
      g.drawLine(0, headerHeight - 3, screenWidth, headerHeight - 3);
      if (drawHeader) {
         g.setFont(titleFont);
         drawShadowedText(titleText, panelWidth / 2, centerTextY(0, titleHeight, titleFont), g, 17, 16777215, 10910);
      }

   }

   /**
    * The shadow is one pixel right and down and is skipped when both colours are equal.
    */
   static final void drawShadowedText(String text, int x, int y, Graphics g, int anchor, int fg, int bg) {
      if (bg != fg) {
         g.setColor(bg);
         g.drawString(text, x + 1, y + 1, anchor);
      }

      g.setColor(fg);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Before the startup screen has finished it is told to quit; afterwards the game state is
    * saved. Record-store exceptions are caught and ignored so notifyDestroyed still runs, and
    * recordStore stays set if closing throws.
    */
   static final void exitGame() {
      try {
         if (!StartupCanvas.started) {
            startupCanvas.quit();
         } else {
            StartupCanvas.saveGameState();
         }

         if (gameCanvas != null) {
            gameCanvas.stopRunning();
            gameCanvas = null;
         }

         if (Golf.recordStore != null) {
            Golf.recordStore.closeRecordStore();
         }

         Golf.recordStore = null;
      } catch (RecordStoreNotOpenException exc) {
      } catch (RecordStoreException exc) {
      }

      ((MIDlet)Golf.instance).notifyDestroyed();
   }

   /**
    * Non-positive values return at once; an interruption ends the sleep early without notice.
    */
   static final void sleep(int ms) {
      if (ms > 0) {
         try {
            Thread.sleep(ms);
         } catch (InterruptedException exc) {
         }

      }
   }
}
