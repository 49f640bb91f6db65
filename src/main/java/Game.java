/*
 * Runs the whole game on one canvas: a loop thread calls updateScreen and then paints about every
 * 100 ms, while key presses arrive on the event thread and are routed by the same state fields.
 * screenState selects the logo, the title menu, the loading screen or play, and inside play
 * gameState selects free play, the in-game menu, the exit screen, a running script, a text box, a
 * fade or a dialog. Script lines read from script.bin drive events: findScriptLine picks a line
 * whose conditions pass, and executeScript then runs its commands over later frames, which can
 * move sprites, show texts, change maps and start fades. Map changes go through loadMap, which
 * loads the tile map, the script and texts, and only the images that differ from the previous map.
 * save writes the world to a RecordStore slot, and load reads it back into static arrays that
 * loadLevel applies and then drops. Most state is static and shared with the other screens, so the
 * order of these calls matters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable, Fonts {
   /**
    * Screen metrics are set once by initMetrics. The size is fixed at 240 by 320 rather than read
    * from the canvas.
    */
   public static int screenWidth;
   public static int screenHeight;
   public static int halfWidth;
   public static int halfHeight;
   public static int fontHeight;
   public static int wideCharWidth;
   public static int fontBaseline;
   public static int baselineOffset;
   /**
    * Set by hideNotify during free play and cleared by showNotify.
    */
   public static boolean paused = false;
   private Thread thread;
   private boolean running = true;
   /**
    * Absolute code of the key held down, or 0 after any release. Per-frame code reads it, so
    * holding a key repeats its effect every frame.
    */
   public static int lastKey = 0;
   /**
    * True while keyPressed runs. run skips both update and paint for any frame that starts
    * meanwhile.
    */
   private boolean handlingKey = false;
   /**
    * String records that go into saves: removed sprites under map plus key, and tile values under
    * map plus x plus y. load replaces the whole table.
    */
   public static Hashtable saveValues = new Hashtable();
   public static Hero player;
   /**
    * Units keyed by String.valueOf of their key, which is also stats[0]. save writes each key with
    * its position, action and direction.
    */
   public static Hashtable sprites;
   /**
    * 0 logo, 1 title menu, 2 in game, 3 loading. Selects both the per-frame update and the paint.
    */
   private int screenState;
   private int subState;
   /**
    * Within screenState 2: 0 free play, 2 in-game menu or help, 3 exit screen, 4 script running, 5
    * text shown, 6 fade, 127 dialog.
    */
   public static int gameState;
   /**
    * Frame counter, reset to 0 on each state change. Some paints draw nothing until the first
    * update has raised it.
    */
   private int tick;
   public static TileMap tileMap;
   public static byte mapIndex;
   public static byte prevMapIndex;
   /**
    * Unit the camera follows in updateGameplay. null leaves the camera where it is.
    */
   public Unit focus;
   public static int cameraX;
   public static int cameraY;
   private Image logoImage;
   private int menuSelection;
   /**
    * First help line to draw, derived from scrollOffset.
    */
   public static int scrollLine;
   public static int scrollOffset;
   /**
    * Character offsets where each help line starts, built by wrapHelpText.
    */
   public static Vector lineStarts;
   private Image menuBackground;
   private static final String[] menuItems;
   private static final String[] helpTexts;
   private static final String[] creditTexts;
   private static final String[] mainMenuItems;
   /**
    * 0 shows the dialog's message page and 1 the credits.
    */
   private int infoPage = 0;
   private static final String[] arrowMarks;
   /**
    * true builds a new game in loadLevel, false restores from the arrays load filled.
    */
   private boolean freshStart;
   public static Image[] mapImages;
   private int loadProgress;
   /**
    * Number of images currently held in mapImages. It is saved, and load reads it back into
    * imageCount.
    */
   private static short loadedImageCount;
   /**
    * Divisor of the loading bar when a save is restored.
    */
   private static short imageCount;
   private static int barX;
   private static int barY;
   private static int barWidth;
   private static int barHeight;
   /**
    * false shows InventoryScreen's menu, true the help list, whose page is optionsState 5 or 7.
    */
   private boolean optionsMode;
   private int optionsState;
   private int waitFrames = 0;
   /**
    * While true, updateScript neither runs commands nor counts down. enterScript clears it.
    */
   private boolean skipWait = false;
   /**
    * true while an 'R' command loads a new map.
    */
   private boolean cutscene;
   public String[] texts;
   public String currentText;
   private byte textMode = 0;
   private byte speakerA = 0;
   private byte speakerB = 0;
   private byte textIndex = 0;
   /**
    * Number of pages or lines prepared by enterText. It is a byte, as is lineIndex.
    */
   public byte lineCount;
   public byte lineIndex = 0;
   /**
    * Holds String[2] pages in text mode 0 and plain strings in mode 14.
    */
   public Vector lines;
   public Vector lineFlags;
   private static int textWidth;
   private static int textHeight;
   private int textY;
   private boolean textFinished;
   /**
    * Text box geometry. Index 0 is unused and 1 to 4 are x, y, width and height.
    */
   public static int[] layout;
   /**
    * Amount stepFade adds each frame. It starts at 20, and setTransition sets 40.
    */
   private static int fadeStep;
   public boolean fadeReverse;
   public int fadeAlpha;
   public int fadeCounter;
   public int spawnX;
   public int spawnY;
   public int spawnDir;
   /**
    * -1 means no fade, 2 fades to dark and 3 fades back. This value drives updateTransition and
    * the fade drawn in paintHud.
    */
   public byte transition;
   /**
    * Index of the map title drawn at the dark peak of a fade, or -1 for none.
    */
   private int iconIndex;
   /**
    * Frames of free play counted by findScriptLine. It is saved and restored, and 'T' conditions
    * test it.
    */
   private static int playTime;
   /**
    * Current map's script lines, each ending with its '#'.
    */
   private static String[] scriptLines;
   /**
    * Hit counters for every script line of every map, indexed through scriptOffset.
    */
   private static byte[] scriptFlags;
   /**
    * Map whose line is being run. scriptOffset uses it to find the line's global counter.
    */
   private byte scriptSection;
   private StringBuffer scriptBuffer;
   private boolean conditionResult;
   /**
    * scriptHit is the line being run. scriptCursor is where the next scan starts, and scriptStart
    * and scriptEnd bound the map's lines.
    */
   private static short scriptHit;
   private static short scriptCursor;
   private static short scriptStart;
   private static short scriptEnd;
   /**
    * Floating HUD messages as {colour digit plus text, y}.
    */
   public static Vector messages;
   /**
    * Percentage of the cutscene loading bar, from 0 to 100.
    */
   private int progress;
   /**
    * Filled by load: levelData holds the player's info, levelConfig its stats and spriteTable one
    * row per sprite. loadLevel applies them and then sets them to null.
    */
   public static int[] levelData;
   public static int[] levelConfig;
   public static int[][] spriteTable;
   /**
    * Image indexes stored as strings, queued by prepareImages for loadImages or for release.
    */
   public Vector pendingLoads;
   public Vector pendingUnloads;
   /**
    * For each map, the mapImages indexes that the map needs.
    */
   public static final byte[][] imageDeps;
   public static SmsMenu dialog;
   public int dialogMode;
   /**
    * Set to 2 on a new game and to 5 after a sent message in dialog mode 1. It is saved and loaded
    * with the world.
    */
   public static int saveCount;
   /**
    * Projectiles keyed by their tile, packed as tileX << 16 | tileY.
    */
   public static Hashtable objects = new Hashtable();
   public static Image markerImage;
   public static Image statusImage;
   public static boolean mountUnlocked;
   public static int retreatCount;
   public static int messageSpacing;
   /**
    * Raw save records read by loadSaveFlags, one per slot.
    */
   public static byte[][] saveData = new byte[2][];
   public static InventoryScreen inventoryScreen;
   private SmsSender sender;

   /**
    * The loop thread starts last, after metrics and display are set, because its first frame
    * paints.
    */
   public Game(Midlet midlet) {
      this.iconIndex = -1;
      this.pendingLoads = new Vector();
      this.pendingUnloads = new Vector();
      // initLogo sets screenState 0, so the first frame shows the logo and finishLogo does the
      // slow loading.
      initLogo();
      initMetrics();
      // Two blank mutable images created once for all screens.
      markerImage = Image.createImage(8, 8);
      statusImage = Image.createImage(24, 24);
      // Record 3 of the store sets musicOn before the sound manager is created.
      loadSettings();
      SmsMenu.loadFlags();
      new SoundManager();
      // Full screen mode is set before the canvas becomes current, so the first paint already
      // covers the whole display.
      this.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
      this.thread = new Thread(this);
      this.thread.start();
   }

   private static void initMetrics() {
      screenWidth = 240;
      screenHeight = 320;
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;
      fontHeight = FONT.getHeight();
      // Width of one wide CJK character. It spaces the help arrows and the label's width test.
      wideCharWidth = FONT.stringWidth("宽");
      fontBaseline = FONT.getBaselinePosition();
      // Distance from the middle of a line to its baseline. Adding it to y with a baseline anchor
      // centres text on y.
      baselineOffset = fontBaseline - (fontHeight >> 1);
      messageSpacing = fontHeight;
      barX = 0;
      // The loading bar is 10 pixels high along the bottom edge and spans the full width, because
      // barX is 0.
      barY = screenHeight - 10;
      barWidth = screenWidth - 2 * barX;
      barHeight = 10;
      // Mode 14 text is clipped to a 220 by 290 area that starts at x 10.
      textWidth = screenWidth - 20;
      textHeight = screenHeight - 30;
      // Indexes 1 to 4 hold x, y, width and height of a two-line text box at the bottom. With
      // 12-pixel lines it starts 26 pixels above the bottom and is 26 high.
      layout = new int[]{0, 0, screenHeight - (fontHeight << 1) - 2, screenWidth - 1, (fontHeight << 1) + 2};
   }

   /**
    * Game loop at one step per 100 ms at most. Updates are skipped while keyPressed runs on the
    * event thread, so key handling and frame updates never interleave. An exception in one frame
    * is printed and the loop carries on.
    */
   public final void run() {
      try {
         while(this.running) {
            // Frame start time for the 100 ms budget. A frame that runs longer is followed at once
            // by the next one.
            long start = System.currentTimeMillis();
            if (!this.handlingKey) {
               try {
                  this.updateScreen();
               } catch (Exception e) {
                  e.printStackTrace();
                  (new StringBuffer()).append("run:").append(e.toString()).toString();
               }

               try {
                  this.repaint();
                  // serviceRepaints waits until paint has finished, so a frame's drawing is done
                  // before the sleep.
                  this.serviceRepaints();
               } catch (Exception e) {
                  e.printStackTrace();
                  (new StringBuffer()).append("paint:").append(e.toString()).toString();
               }
            }

            long elapsed;
            // Example: a frame that took 30 ms sleeps 70 ms. One that took 120 ms does not sleep.
            if ((elapsed = System.currentTimeMillis() - start) < 100L) {
               Thread.sleep(100L - elapsed);
            }
         }

      } catch (InterruptedException e) {
         // An interrupt ends the loop, and with it the thread.
         e.printStackTrace();
      }
   }

   public final void keyPressed(int keyCode) {
      // Set first, so a frame that starts now skips its update and paint until the handler
      // returns.
      this.handlingKey = true;
      // Negative key codes are folded to positive, so the handlers compare against one set of
      // values.
      lastKey = Math.abs(keyCode);
      // The logo and loading screens ignore keys.
      switch(this.screenState) {
      case 1:
         this.handleMenuKey(lastKey);
         break;
      case 2:
         this.handleGameKey(lastKey);
         break;
      default:
         break;
      }

      this.handlingKey = false;
   }

   public final void keyReleased(int keyCode) {
      // Any release clears the held key, even if another key is still down.
      lastKey = 0;
   }

   /**
    * Hiding the canvas during play opens the in-game menu, so play does not go on unseen.
    */
   public final void hideNotify() {
      // Only free play is paused. Menus, scripts, fades and dialogs are left as they are.
      if (2 == this.screenState && 0 == this.gameState) {
         this.paused = true;
         this.openOptions(false);
      }

   }

   public final void showNotify() {
      // Resuming does not close the menu that hideNotify opened, so the player comes back to it.
      if (this.paused) {
         this.paused = false;
      }

   }

   /**
    * Anchors are MIDP Graphics flags: 3 centre, 17 top-centre, 33 bottom-centre, 65
    * baseline-centre, 20 top-left, 36 bottom-left.
    */
   public final void paint(Graphics graphics) {
      // Once running is false, on quitting, nothing is drawn.
      if (this.running) {
         // Every screen starts from the body font, because paintHud switches to the large one for
         // map titles.
         graphics.setFont(FONT);
         switch(this.screenState) {
         case 0:
            this.paintLogo(graphics);
            return;
         case 1:
            this.paintMenu(graphics);
            return;
         case 2:
            this.paintGameState(graphics);
            break;
         case 3:
            this.paintLoading(graphics);
            return;
         default:
            break;
         }
      }

   }

   private void updateScreen() {
      // Runs on the loop thread before each paint. Cases 0 and 3 do all their work in a single
      // frame.
      switch(this.screenState) {
      case 0:
         this.finishLogo();
         return;
      case 1:
         this.updateHelpScroll();
         return;
      case 2:
         this.updateGameState();
         break;
      case 3:
         this.loadLevel();
         return;
      default:
         break;
      }

   }

   private void initLogo() {
      this.tick = 0;
      this.loadProgress = 0;
      this.logoImage = GameTables.loadImage("miglogo", true);
      this.screenState = 0;
   }

   private void releaseLogo() {
      // Dropping the reference lets the following gc reclaim the logo before the title image is
      // loaded.
      this.logoImage = null;
      System.gc();
   }

   /**
    * Runs on the first frame: preloads graphics, drops the logo and shows the menu.
    */
   private void finishLogo() {
      ++this.tick;
      // Item data and the shared tables are loaded once here, before any game starts.
      GameTables.loadItemData();
      GameTables.reset();
      // The first call to prepareImages only allocates mapImages and queues nothing, so loadImages
      // returns at once.
      this.prepareImages(0);
      this.loadImages();
      this.releaseLogo();
      this.enterMenu();
   }

   private void paintLogo(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.logoImage, halfWidth, halfHeight, 3);
   }

   /**
    * lineStarts gets 0 first and the text length last, so line i spans lineStarts[i] to
    * lineStarts[i+1]. After a "/r" break the next line starts past the two marker characters.
    */
   private void wrapHelpText() {
      scrollOffset = 0;
      lineStarts = new Vector();
      lineStarts.addElement(new Integer(0));
      int lineStart = 0;

      // A line breaks at pos once the text from lineStart up to pos is wider than screenWidth -
      // 20, which is 220 pixels.
      for(int pos = 0; pos < helpTexts[this.menuSelection].length(); ++pos) {
         // "/r" forces a line break, otherwise break when the line gets too wide
         if (helpTexts[this.menuSelection].charAt(pos) == '/' && helpTexts[this.menuSelection].charAt(pos + 1) == 'r') {
            lineStarts.addElement(new Integer(pos + 2));
            // pos moves onto the 'r', and the loop's ++pos then steps past it. lineStart becomes
            // the same pos + 2 that was just recorded.
            lineStart = ++pos + 1;
         } else if (FONT.stringWidth(helpTexts[this.menuSelection].substring(lineStart, pos)) > screenWidth - 20) {
            lineStarts.addElement(new Integer(pos));
            lineStart = pos;
         }
      }

      lineStarts.addElement(new Integer(helpTexts[this.menuSelection].length()));
      // A new text always opens at its top.
      scrollLine = 0;
   }

   private void scrollHelp(int key) {
      // The codes are absolute key values: 2 scrolls down, 1 scrolls up and 7 leaves the text.
      if (key == 2) {
         // The limit is total line height minus the visible height, so the last line can scroll
         // into view. Scrolling moves 5 pixels per frame while the key is held, since keyReleased
         // clears lastKey.
         if (scrollOffset < lineStarts.size() * fontHeight - (screenHeight - 74)) {
            scrollOffset += 5;
         }
      } else if (key == 1) {
         if (scrollOffset > 0) {
            scrollOffset -= 5;
         }
      } else if (key == 7) {
         // In the title menu, this returns from the help text to the help list.
         this.subState = 5;
      }

      // Example: with 12-pixel lines, an offset of 30 gives scrollLine 2, and drawWrappedText
      // shifts that line up by the remaining 6 pixels.
      scrollLine = scrollOffset / fontHeight;
   }

   /**
    * Draws the lines from scrollLine on, enough to fill height plus one partly visible line, using
    * the spans in lineStarts.
    */
   private static void drawWrappedText(Graphics graphics, String text, int x, int y, int height) {
      graphics.setColor(16777215);
      // With height 280 and 12-pixel lines, this gives 24 rows, so a line cut at the top is
      // matched by one at the bottom.
      int rows = height / fontHeight + 1;
      int top = y - scrollOffset % fontHeight;

      for(int line = scrollLine; line < scrollLine + rows; ++line) {
         if (line >= 0) {
            // The last lineStarts entry is the text's end, so line i exists only while i + 1 is
            // still a valid index.
            if (line + 1 > lineStarts.size() - 1) {
               return;
            }

            int start = (Integer)lineStarts.elementAt(line);
            int end = (Integer)lineStarts.elementAt(line + 1);
            int slash;
            // A "/r" marker stays at the end of a line's span, so drawing stops at the slash.
            if ((slash = text.indexOf('/', start)) > 0 && slash < end) {
               graphics.drawString(text.substring(start, slash), x, top + (line - scrollLine) * fontHeight, 0);
            } else {
               graphics.drawString(text.substring(start, end), x, top + (line - scrollLine) * fontHeight, 0);
            }
         }
      }

   }

   private void enterMenu() {
      this.tick = 0;
      // The title image is kept across visits until unloadMenuImage drops it.
      if (this.menuBackground == null) {
         this.menuBackground = GameTables.loadImage("fenmian", true);
      }

      this.screenState = 1;
      this.subState = 0;
   }

   private void unloadMenuImage() {
      this.menuBackground = null;
   }

   private void paintMenuBackground(Graphics graphics) {
      if (this.menuBackground != null) {
         graphics.drawImage(this.menuBackground, halfWidth, halfHeight, 3);
      }

   }

   private void paintMenu(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // subStates below 5 are the main items. One item is shown at a time over the title image and
      // cycled with keys 3 and 4.
      if (this.subState < mainMenuItems.length) {
         this.paintMenuBackground(graphics);
         graphics.setColor(16759333);
         // Anchor 17 places the item's top 18 pixels above the bottom edge, centred.
         graphics.drawString(mainMenuItems[this.subState], halfWidth, screenHeight - 18, 17);
      } else {
         switch(this.subState) {
         case 5:
            this.paintIntroMenu(graphics);
            return;
         case 6:
            this.paintInfoPage(graphics);
            break;
         case 7:
            this.paintHelpText(graphics);
            return;
         case 8:
            inventoryScreen.paint(graphics);
            return;
         default:
            break;
         }
      }

   }

   private void paintIntroMenu(Graphics graphics) {
      for(int i = 0; i < menuItems.length; ++i) {
         // The selected item is drawn in a different colour from the others.
         if (i == this.menuSelection) {
            graphics.setColor(8907774);
         } else {
            graphics.setColor(16777215);
         }

         // Anchor 33 is bottom-centre, so item i's bottom edge sits at 35 + fontHeight * i.
         graphics.drawString(menuItems[i], halfWidth, 35 + fontHeight * i, 33);
      }

   }

   private void paintInfoPage(Graphics graphics) {
      graphics.setColor(16777215);
      String arrow;
      int arrowX;
      switch(this.infoPage) {
      case 0:
         // Page 0 shows the dialog's message for its current mode and offset.
         SmsMenu.drawText(graphics, dialog.messages[SmsMenu.mode + dialog.offset], 0, 5, screenHeight);
         graphics.setColor(16777215);
         // The arrow points to the other page: '>' on page 0 and '<' on page 1.
         arrow = arrowMarks[1];
         arrowX = halfWidth + 10;
         break;
      case 1:
         for(int i = 0; i < creditTexts.length; ++i) {
            int y = 7 + fontHeight * i;
            // The first credit line is a centred title. The rest are left-aligned at x 5.
            graphics.drawString(creditTexts[i], i == 0 ? halfWidth : 5, y, i == 0 ? 17 : 0);
         }

         graphics.setColor(16777215);
         arrow = arrowMarks[0];
         arrowX = halfWidth - 10;
         break;
      default:
         return;
      }

      graphics.drawString(arrow, arrowX, screenHeight - 15, 17);
   }

   private void paintHelpText(Graphics graphics) {
      // The text starts at x 5, y 20 and fills screenHeight - 40 pixels.
      drawWrappedText(graphics, helpTexts[this.menuSelection], 5, 20, screenHeight - 40);
      graphics.setColor(16777215);
      // Two chevrons at the bottom centre, wideCharWidth apart: an up arrow left of centre and a
      // down arrow right of it, each 5 pixels high and 6 wide.
      int upX = halfWidth - (wideCharWidth >> 1) - 2;
      int upY = screenHeight - 5 - 2;
      graphics.drawLine(upX, upY, upX - 3, upY + 5);
      graphics.drawLine(upX, upY, upX + 3, upY + 5);
      int downX = halfWidth + (wideCharWidth >> 1) + 2;
      int downY = screenHeight - 2;
      graphics.drawLine(downX - 3, downY - 5, downX, downY);
      graphics.drawLine(downX + 3, downY - 5, downX, downY);
   }

   private void updateHelpScroll() {
      if (this.subState == 7) {
         this.scrollHelp(lastKey);
      }

   }

   /**
    * subStates 0 to 4 are the main items, 5 the help list, 6 the info pages and 7 the scrolling
    * help text. State 7 takes its keys in scrollHelp.
    */
   private void handleMenuKey(int key) {
      if (this.subState == 7) {
         return;
      }

      // On the inventory's load page, result 2 goes back to main item 1 and result 3 releases the
      // title image. Any other result stays on the page.
      if (this.subState == 8) {
         switch(inventoryScreen.handleKey(key)) {
         case 2:
            this.subState = 1;
            break;
         case 3:
            this.unloadMenuImage();
            break;
         default:
            break;
         }

         return;
      }

      if (this.subState == 5) {
         int next;
         // The help list takes its keys from mapMenuKey, and -128 means no change.
         if ((next = this.mapMenuKey(key)) != -128) {
            this.subState = next;
         }

         return;
      }

      // On info page 0, up and down are also passed to the dialog's handleCommand. The switch
      // below still runs for them, but it ignores 1 and 2.
      if (this.subState == 6 && (key == 1 || key == 2) && this.infoPage == 0) {
         dialog.handleCommand(key);
      }

      switch(key) {
      // Key 3 steps back through the main items, wrapping from 0 to 4. On the info page it flips
      // between its two pages.
      case 3:
         if (this.subState < mainMenuItems.length) {
            --this.subState;
            if (this.subState < 0) {
               this.subState = 4;
            }

            return;
         }

         if (this.subState == 6) {
            if (this.infoPage > 0) {
               --this.infoPage;
               return;
            }

            this.infoPage = 1;
         }

         return;
      case 4:
         // Key 4 steps forward through the main items, wrapping from 4 to 0. On the info page it
         // flips between pages the other way.
         if (this.subState < mainMenuItems.length) {
            ++this.subState;
            if (this.subState > mainMenuItems.length - 1) {
               this.subState = 0;
            }

            return;
         }

         if (this.subState == 6) {
            if (this.infoPage < 1) {
               ++this.infoPage;
               return;
            }

            this.infoPage = 0;
         }

         return;
      case 5:
      case 6:
      // Keys 5, 6 and 53 all confirm the current main item.
      case 53:
         switch(this.subState) {
         case 0:
            this.unloadMenuImage();
            // true starts a new game from map 0.
            this.enterLoadingState(true);
            return;
         case 1:
            // The load page of InventoryScreen; a loaded slot enters the loading state.
            if (inventoryScreen == null) {
               // Created on first use. Before any game, player is null here.
               inventoryScreen = new InventoryScreen(player);
            }

            inventoryScreen.setState(100, 1);
            this.subState = 8;
            return;
         case 2:
            this.infoPage = 0;
            this.subState = 5;
            return;
         case 3:
            this.infoPage = 0;
            if (dialog == null) {
               // The dialog is created on first use and kept for later visits.
               dialog = new SmsMenu(this);
            }

            dialog.setMode((byte)9);
            this.subState = 6;
            return;
         case 4:
            // The loop is stopped before the midlet quits, so no further frame runs or paints.
            this.running = false;
            this.unloadMenuImage();
            Midlet.quit();
            return;
         default:
            return;
         }
      case 7:
         if (this.subState > mainMenuItems.length - 1) {
            // Backs out of a sub screen to its main item: 5 to help, 6 to about.
            this.subState -= 3;
         }

         return;
      default:
         return;
      }
   }

   /**
    * Returns the subState to enter, or -128 for no change. Up and down wrap around the list.
    */
   private int mapMenuKey(int key) {
      // Key 1 wraps from the first item to the last, and key 2 from the last to the first.
      if (key == 1) {
         this.menuSelection = --this.menuSelection < 0 ? menuItems.length - 1 : this.menuSelection;
      } else if (key == 2) {
         this.menuSelection = ++this.menuSelection > menuItems.length - 1 ? 0 : this.menuSelection;
      } else {
         if (key == 5 || key == 6) {
            // The line table for the chosen text is built before the text page opens.
            this.wrapHelpText();
            return 7;
         }

         if (key == 7) {
            // Key 7 returns 2, the help main item.
            return 2;
         }
      }

      return -128;
   }

   final void enterLoadingState(boolean freshStart) {
      this.tick = 0;
      this.loadProgress = 0;
      this.freshStart = freshStart;
      this.screenState = 3;
   }

   private void clearLoadBackground() {
      this.menuBackground = null;
   }

   /**
    * Builds the world behind the loading screen. freshStart true is a new game: two
    * saves, map 0, cleared flags, player on tile 26,18. false rebuilds from the arrays filled by
    * load and then releases them. The early repaint shows the empty bar before the slow work
    * begins.
    */
   private void loadLevel() {
      // The old world's references are dropped and collected before the new map is built.
      sprites = null;
      scriptLines = null;
      this.currentText = null;
      this.texts = null;
      System.gc();
      this.repaint();
      this.serviceRepaints();
      // No fade is carried into the new world.
      this.transition = -1;
      tileMap = null;
      tileMap = new TileMap();
      // The bar shows its first step.
      this.loadProgress = 1;
      if (this.freshStart) {
         saveCount = 2;
         loadedImageCount = 0;
         this.playTime = 0;
         // -1 makes prepareImages queue every image of map 0.
         prevMapIndex = -1;
         mapIndex = 0;
         clearFlags();
         this.loadMap(mapIndex, false);
         this.spawnPlayer(1, 26, 18, 0);
         this.focus = player;
         // The camera x starts 64 pixels left of the player.
         setCamera(player.info[1] - 64, player.info[2]);
      } else {
         // true lets the tile map rebuild from save data. load set prevMapIndex to -1, so every
         // image of the map is queued.
         this.loadMap(mapIndex, true);
         this.restorePlayer();
         this.focus = player;
         // The camera centres on the restored player.
         this.centerCamera();
         this.restoreSprites();
         // The saved arrays are dropped once applied, so another restore needs load to run again.
         spriteTable = null;
         levelData = null;
         levelConfig = null;
      }

      this.clearLoadBackground();
      this.enterGameState();
   }

   private void restorePlayer() {
      // levelData comes back in its original order, because both save and load walk the array from
      // the end.
      player.setInfo(levelData);
      // info[7] is cleared instead of taking its saved value.
      player.info[7] = 0;
      player.setStats(levelConfig);
      setSpriteTile(player);
      // A new InventoryScreen binds to the restored hero.
      inventoryScreen = new InventoryScreen(player);
   }

   /**
    * Each spriteTable row is {key, pixel x, pixel y, action, direction}. >>4 turns the pixels back
    * into the tile the sprite is spawned on.
    */
   private void restoreSprites() {
      for(int i = 0; i < spriteTable.length; ++i) {
         setTileAt(spriteTable[i][0], spriteTable[i][1] >> 4, spriteTable[i][2] >> 4);
         Unit sprite = getSpriteByKey(spriteTable[i][0]);
         // The restored position also becomes the sprite's origin.
         sprite.setOrigin(sprite.info[1], sprite.info[2]);
         // Columns 3 and 4 are the saved info[5] and info[6].
         sprite.setState(spriteTable[i][3]);
         sprite.setAction(spriteTable[i][4]);
      }

   }

   private static void clearFlags() {
      // A fresh array of 20 hit counters. Saves store however many counters there are.
      scriptFlags = new byte[20];
      saveValues.clear();
   }

   private void paintLoading(Graphics graphics) {
      // Example: after loadLevel sets loadProgress to 1 on a fresh start, the bar is 1 * 240 / 8 =
      // 30 pixels wide.
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // The bar grows with loadProgress: out of 8 steps on a fresh start, otherwise out of the
      // image count stored in the save.
      GameTables.fillQuad(graphics, barX, barY, this.loadProgress * barWidth / (this.freshStart ? 8 : imageCount), barHeight, -2130712990);
      graphics.setColor(16777215);
      // Anchor 33 puts the bottom of the text 5 pixels above the screen edge, over the bar.
      graphics.drawString("载入中...", halfWidth, screenHeight - 5, 33);
   }

   private void enterGameState() {
      this.tick = 0;
      this.resetState();
      // The first gameplay frame comes with tick 0, so nothing is drawn until it has run.
      this.screenState = 2;
   }

   /**
    * Drops the world objects so the next game start rebuilds them.
    */
   private void returnToMenu() {
      tileMap = null;
      player = null;
      // The table is emptied before the reference is dropped, so any other holder of it sees it
      // empty.
      sprites.clear();
      sprites = null;
      scriptLines = null;
      this.enterMenu();
   }

   private void updateGameState() {
      // States 5 and 127 have no per-frame update. They advance only on keys.
      switch(this.gameState) {
      case 0:
         this.updateGameplay(lastKey);
         return;
      case 2:
         this.updateOptions();
         return;
      case 3:
         this.updateExit();
         return;
      case 4:
         this.updateScript();
         return;
      case 6:
         this.updateTransition();
         break;
      default:
         break;
      }
   }

   private void paintGameState(Graphics graphics) {
      // State 6 draws the world with the fade over it. State 127 draws only the dialog.
      switch(this.gameState) {
      case 0:
         this.paintGameplay(graphics);
         return;
      case 2:
         this.paintOptions(graphics);
         return;
      case 3:
         paintExitScreen(graphics);
         return;
      case 4:
         this.paintScript(graphics);
         return;
      case 5:
         this.paintText(graphics);
         return;
      case 6:
         this.paintTransition(graphics);
         break;
      case 127:
         paintDialog(graphics);
         return;
      default:
         break;
      }
   }

   private void handleGameKey(int key) {
      // States 3, 4 and 6 ignore keys, so the exit screen, scripts and fades cannot be interrupted
      // from here.
      switch(this.gameState) {
      case 0:
         this.handleLevelKey(key);
         return;
      case 2:
         this.handleOptionsKey(key);
         return;
      case 5:
         this.handleTextKey(key);
         break;
      case 127:
         this.updateDialog(key);
         return;
      default:
         break;
      }
   }

   public final void resetState() {
      this.tick = 0;
      this.gameState = 0;
   }

   private void paintGameplay(Graphics graphics) {
      // Nothing is drawn until the first update has run.
      if (this.tick > 0) {
         this.paintHud(graphics);
      }

   }

   private void updateGameplay(int key) {
      ++this.tick;
      // Script lines are checked first. A hit switches gameState to 4, but the player, sprites and
      // objects still update in this frame.
      this.findScriptLine();
      this.updatePlayer(key);
      // -1 updates every sprite type.
      updateSprites(key, -1);
      updateObjects();
      if (this.focus != null) {
         // The camera takes the focus's pixel position every frame.
         setCamera(this.focus.info[1], this.focus.info[2]);
      }

   }

   private void handleLevelKey(int key) {
      // 7 opens the help list and 6 opens the in-game menu. Other keys do nothing here.
      switch(key) {
      case 7:
         this.openOptions(true);
         break;
      case 6:
         this.openOptions(false);
         break;
      default:
         return;
      }
   }

   /**
    * Updates only sprites within 152 pixels horizontally and 168 vertically of the camera. filter
    * -1 takes all sprites, 0 only IdleEntity, 1 only EnemyAi. An update result of 100 removes the
    * sprite; for the breakable type 27 the removal also goes into saveValues through spriteRecord.
    */
   private static void updateSprites(int key, int filter) {
      Enumeration all = sprites.elements();

      while(all.hasMoreElements()) {
         Unit sprite;
         // Example: with the camera at 400, 300, only sprites with x from 248 to 552 and y from
         // 132 to 468 are updated.
         if ((sprite = (Unit)all.nextElement()) != null
               && GameTables.isInside(sprite.info[1], sprite.info[2], cameraX - 152, cameraY - 168, cameraX + 152, cameraY + 168)
               && (filter == -1 || filter == 0 && sprite instanceof IdleEntity || filter == 1 && sprite instanceof EnemyAi)) {
            switch(sprite.update()) {
            case 100:
               // Type 27 goes through spriteRecord, which also removes the sprite and clears its
               // overlay tile.
               if (sprite.info[0] == 27) {
                  spriteRecord(0, mapIndex, sprite.stats[0]);
               } else {
                  // Other types are removed and their overlay cell cleared, with no record in
                  // saveValues.
                  TileMap.setOverlayAtPixel(sprite.info[1], sprite.info[2], (byte)0);
                  sprites.remove(String.valueOf(sprite.stats[0]));
               }
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Each projectile moves once per tick and is filed again under the tile it reached; one whose
    * update returns 100 is dropped.
    */
   private static void updateObjects() {
      // All projectiles are copied out and the table emptied first, so moved objects can be filed
      // under new keys while the copy is walked.
      Vector all = new Vector();
      Enumeration e = objects.elements();

      while(e.hasMoreElements()) {
         all.addElement(e.nextElement());
      }

      objects.clear();

      for(int i = 0; i < all.size(); ++i) {
         MapObject object = (MapObject)all.elementAt(i);
         if (object.update() != 100) {
            // Example: tile 3,5 gives 3 << 16 | 5 = 196613. Two objects that end on one tile share
            // a key, and only the last one is kept.
            objects.put(String.valueOf(object.tileX << 16 | object.tileY), object);
         }
      }
   }

   private void updatePlayer(int key) {
      // 100 from the hero opens dialog mode 2, whose outcome onSmsResult handles.
      switch(player.update()) {
      case 100:
         this.startDialog(2);
         break;
      default:
         break;
      }
   }

   public final void enterExitScreen() {
      this.tick = 0;
      this.gameState = 3;
   }

   private void updateExit() {
      ++this.tick;
      // The farewell screen stays for 8 frames, at least 0.8 s, and then the world is dropped.
      if (this.tick > 8) {
         this.returnToMenu();
      }

   }

   private static void paintExitScreen(Graphics graphics) {
      // A black screen with the message centred on its baseline.
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("您光荣退出战场！", halfWidth, halfHeight, 65);
   }

   /**
    * false opens the in-game menu, true the help list. The player is set to action 0 either way.
    */
   private void openOptions(boolean optionsMode) {
      this.tick = 0;
      this.gameState = 2;
      player.setState(0);
      this.optionsMode = optionsMode;
      if (!optionsMode) {
         // The inventory screen shows its in-game menu page.
         inventoryScreen.setState(100, 0);
         return;
      }

      // The help variant always opens on its list page.
      this.optionsState = 5;
   }

   private void handleOptionsExit(int choice) {
      // 1 resumes play. Any other choice drops the world and shows the title.
      if (choice == 1) {
         this.resetState();
      } else {
         this.returnToMenu();
      }

   }

   private void paintOptions(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (!this.optionsMode) {
         inventoryScreen.paint(graphics);
         return;
      }

      // 5 is the help list and 7 the help text.
      switch(this.optionsState) {
      case 5:
         this.paintIntroMenu(graphics);
         return;
      case 7:
         this.paintHelpText(graphics);
         break;
      default:
         break;
      }
   }

   private void updateOptions() {
      // Only the text page scrolls.
      if (this.optionsState == 7) {
         this.scrollHelp(lastKey);
      }

   }

   /**
    * The menu is InventoryScreen's. The help variant only goes back from 7 to 5, and resumes play
    * from 5.
    */
   private void handleOptionsKey(int key) {
      if (!this.optionsMode) {
         // 1 resumes play, 2 leaves to the title; after a load (3) the loading state is entered.
         switch(inventoryScreen.handleKey(key)) {
         case 1:
            this.handleOptionsExit(1);
            break;
         case 2:
            this.handleOptionsExit(0);
            break;
         default:
            break;
         }

         // The key is cleared so the next frame does not treat it as held.
         lastKey = 0;
         return;
      }

      if (key == 7) {
         if (this.optionsState == 5) {
            this.handleOptionsExit(1);
            return;
         }

         // Key 7 on the text page goes back to the list.
         if (this.optionsState != 7) {
            return;
         }

         this.optionsState = 5;
      } else {
         int next;
         // Only the list page moves on. Up and down change the selection, and confirm opens the
         // text, state 7.
         if (this.optionsState != 5 || (next = this.mapMenuKey(key)) == -128 || next == 2) {
            return;
         }

         this.optionsState = next;
      }
   }

   private void enterScript() {
      this.tick = 0;
      // A script always starts outside a map load and with its waits active.
      this.cutscene = false;
      this.skipWait = false;
      this.gameState = 4;
   }

   private void endScript() {
      this.resetState();
   }

   /**
    * One script step per frame, with a 'P' pause counted in waitFrames. When the script is
    * finished, endScript returns to gameState 0.
    */
   private void updateScript() {
      ++this.tick;
      if (!this.skipWait) {
         if (this.waitFrames == 0) {
            // On the '#' frame executeScript returns false. The next frame finds the buffer null
            // and returns true, so play resumes one frame after the script ends.
            if (this.executeScript()) {
               this.endScript();
               return;
            }
         } else if (this.waitFrames > 0) {
            --this.waitFrames;
         }
      }

   }

   private void paintScript(Graphics graphics) {
      if (this.tick > 0) {
         this.paintHud(graphics);
      }

   }

   /**
    * Mode 0 lays the text out in two-row pages and sets both speakers to action 2 until exitText.
    * Mode 14 wraps it into lines for the scrolling screen.
    */
   private void enterText() {
      this.lineCount = 0;
      this.lineIndex = 0;
      this.lines = null;
      this.lineFlags = null;
      this.lines = new Vector();
      this.lineFlags = new Vector();
      this.currentText = null;
      // textIndex selects one of the map's texts read by readTexts.
      this.currentText = this.texts[this.textIndex];
      // Mode 1 keeps currentText whole for drawLabel. Mode 15 lays nothing out.
      switch(this.textMode) {
      case 0:
         // Rows are 4 pixels narrower than the screen.
         this.layoutText(this.currentText, screenWidth - 4);
         this.currentText = null;
         if (this.speakerA != 0) {
            getSpriteById(this.speakerA).setState(2);
         }

         if (this.speakerB != 0) {
            getSpriteById(this.speakerB).setState(2);
         }
         break;
      case 14:
         // Mode 14 starts just below the screen, at y screenHeight, and rises from there.
         this.textY = screenHeight;
         this.textFinished = false;
         int start = 0;
         int end = 0;
         boolean done = false;

         while(!done) {
            // Same greedy wrap as layoutText without markers: back off one character once the
            // width limit is passed, except at the end of the text.
            while(FONT.stringWidth(this.currentText.substring(start, end)) < textWidth) {
               ++end;
               if (end >= this.currentText.length()) {
                  done = true;
                  break;
               }
            }

            if (!done) {
               --end;
            }

            this.lines.addElement(this.currentText.substring(start, end));
            start = end;
         }

         this.currentText = null;
         break;
      default:
         break;
      }

      // The player is set to state 0 while the text shows.
      player.setState(0);
      // From now on, keys go to handleTextKey and paint draws the text box.
      this.gameState = 5;
   }

   private void exitText() {
      this.lineCount = 0;
      this.lineIndex = 0;
      this.lines = null;
      this.lineFlags = null;
      this.currentText = null;
      // Both speakers go back to state 0.
      if (this.speakerA != 0) {
         getSpriteById(this.speakerA).setState(0);
      }

      if (this.speakerB != 0) {
         getSpriteById(this.speakerB).setState(0);
      }

      // The script resumes from the rest of its buffer.
      this.enterScript();
   }

   private void paintText(Graphics graphics) {
      this.paintHud(graphics);
      this.paintTextBox(graphics, this.textMode);
   }

   private void handleTextKey(int key) {
      switch(this.textMode) {
      case 0:
         if (key != 53 && key != 5) {
            return;
         }

         // Each confirm key shows the next page. After the last page the text closes and the
         // script continues.
         ++this.lineIndex;
         if (this.lineIndex >= this.lineCount) {
            this.lineIndex = 0;
            break;
         }

         return;
      case 1:
         if (key != 53 && key != 5) {
            return;
         }
         break;
      // Mode 14 takes no keys, because its scroll ends by itself in paintTextBox.
      default:
         return;
      }

      this.exitText();
      // The key is cleared so gameplay does not take it as held.
      lastKey = 0;
   }

   /**
    * Splits text into two-row pages no wider than maxWidth, stored in lines, with one speaker flag
    * per page in lineFlags. Example: a short "AB*CD" gives the pages {"AB", null} and {"CD",
    * null}, because the '*' closes the first page after one row and is skipped.
    */
   private void layoutText(String text, int maxWidth) {
      // pairs of rows form one page; '*' ends a page early, '#' also switches the speaker
      boolean speakerToggle = false;
      boolean pageSpeaker = false;
      boolean more = true;
      int start = 0;
      int end = 0;
      // row counts rows across all pages, and row % 2 picks the slot in the current page.
      int row = -1;
      String[] page = new String[2];
      this.lineCount = 0;
      this.lineIndex = 0;
      this.lines.removeAllElements();
      this.lineFlags.removeAllElements();

      while(more) {
         boolean marker = false;

         // Grows end until the text no longer fits or a marker is met. end then points at the
         // marker, or one past the last fitting character, which the --end below undoes.
         while(FONT.stringWidth(text.substring(start, end)) < maxWidth) {
            ++end;
            // end may equal text.length(), so the last substring can include the final character.
            // Only going past it stops the loop.
            if (end > text.length()) {
               more = false;
               break;
            }

            if (end >= text.length() || text.charAt(end) != '*' && text.charAt(end) != '#') {
               continue;
            }

            marker = true;
            if (text.charAt(end) == '#') {
               speakerToggle = !speakerToggle;
            }
            break;
         }

         if (!marker) {
            --end;
         }

         ++row;
         page[row % 2] = text.substring(start, end);
         // A page is closed after its second row, at the end of the text, or at a marker.
         if (row % 2 == 1 || !more || marker) {
            // The marker character is skipped. A marker on a page's first row sets row back, so
            // the next page starts on its first row again.
            if (marker) {
               ++end;
               if (row % 2 == 0) {
                  --row;
               }
            }

            // The flag is the speaker in force when the page began; a '#' takes effect from the
            // next page.
            this.lineFlags.addElement(pageSpeaker ? "1" : "0");
            this.lines.addElement(page);
            pageSpeaker = speakerToggle;
            page = new String[2];
         }

         start = end;
      }

      // lineCount is a byte, so a text gives at most 127 pages.
      this.lineCount = (byte)this.lines.size();
   }

   private void paintTextBox(Graphics graphics, int mode) {
      // The caller's colour is restored at the end.
      int color = graphics.getColor();
      int top = layout[2];
      // Text starts 1 pixel below the box top.
      ++top;
      switch(mode) {
      case 0:
         String[] page = (String[])this.lines.elementAt(this.lineIndex);
         drawTextFrame(graphics);

         for(int row = 0; row < page.length; ++row) {
            int x = layout[1];
            if (page[row] != null) {
               int y = top + row * fontHeight;

               // Drawn one character at a time with anchor 20, top-left, advancing by each
               // character's width.
               for(int i = 0; i != page[row].length(); ++i) {
                  char ch = page[row].charAt(i);
                  graphics.setColor(16777215);
                  graphics.drawChar(ch, x, y, 20);
                  x += FONT.charWidth(ch);
               }
            }
         }
         break;
      case 1:
         // Mode 1 shows the whole text in the centred label box.
         drawLabel(graphics, this.currentText, halfWidth, halfHeight);
         break;
      case 14:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // The clip is 220 by 290 pixels from 10, 15, so lines enter at the bottom and leave at
         // the top.
         graphics.setClip(10, 15, textWidth, textHeight);
         graphics.setColor(16777215);

         for(int i = 0; i < this.lines.size(); ++i) {
            // Mode 14 scrolls the lines up 2 pixels per paint. Once the last line passes above the
            // clip top at y 15, the menu is entered.
            graphics.drawString((String)this.lines.elementAt(i), halfWidth, this.textY + i * fontHeight, 17);
            if (i == this.lines.size() - 1 && this.textY + i * fontHeight < 15) {
               this.textFinished = true;
               // When the scroll ends, the title menu is entered directly from here.
               this.enterMenu();
            }
         }

         if (!this.textFinished) {
            this.textY -= 2;
         }
         break;
      default:
         break;
      }

      graphics.setColor(color);
   }

   /**
    * At screen centre the text is framed in a box; elsewhere it is drawn plainly at x, y.
    */
   private static void drawLabel(Graphics graphics, String text, int x, int y) {
      if (x == halfWidth && y == halfHeight) {
         // At the centre, the box is x 5, y halfHeight - 10 and 230 by 20 pixels.
         int[] box = new int[]{0, 5, halfHeight - 10, screenWidth - 10, 20};
         GameTables.fillQuad(graphics, box[1], box[2], box[3], box[4], -536264124);
         graphics.setColor(16776960);
         graphics.drawRect(box[1], box[2], box[3], box[4]);
         graphics.setColor(16777215);
         if (FONT.stringWidth(text) > box[3] - (wideCharWidth << 1)) {
         }

         // The text is centred in the box on its baseline.
         graphics.drawString(text, box[1] + (box[3] >> 1), box[2] + (box[4] >> 1) + baselineOffset, 65);
      } else {
         graphics.setColor(1048575);
         graphics.drawString(text, x, y + baselineOffset, 65);
      }

   }

   private static void drawTextFrame(Graphics graphics) {
      // A translucent fill, then two outlines: a rounded one and a square one 1 pixel inside it.
      GameTables.fillQuad(graphics, layout[1], layout[2], layout[3], layout[4], -536264124);
      graphics.setColor(3764852);
      graphics.drawRoundRect(layout[1], layout[2], layout[3], layout[4], 4, 4);
      graphics.setColor(3764852);
      graphics.drawRect(layout[1] + 1, layout[2] + 1, layout[3] - 2, layout[4] - 2);
   }

   private void resetFade() {
      this.fadeReverse = false;
      this.fadeAlpha = 0;
      this.fadeCounter = 0;
   }

   private static void setFadeSpeed(int speed) {
      fadeStep = speed;
   }

   // returns 1 when the fade turns back, 2 when it is over
   private int stepFade() {
      // fadeCounter runs from 0 to 510 while alpha rises to 255 and falls back to 0. With step 40
      // the counter reaches 280 on the seventh step, alpha is 230, and 1 is returned once.
      this.fadeCounter += fadeStep;
      if (0 <= this.fadeCounter && this.fadeCounter <= 255) {
         this.fadeAlpha = this.fadeCounter;
      } else if (255 < this.fadeCounter && this.fadeCounter <= 510) {
         this.fadeAlpha = 510 - this.fadeCounter;
         if (!this.fadeReverse) {
            this.fadeReverse = true;
            return 1;
         }
      } else if (510 < this.fadeCounter) {
         return 2;
      }

      return 0;
   }

   private void paintFade(Graphics graphics) {
      // The top byte carries fadeAlpha over black, so 255 covers the screen completely.
      GameTables.fillQuad(graphics, 0, 0, screenWidth, screenHeight, this.fadeAlpha << 24 | 0);
   }

   /**
    * With no player yet one is spawned; otherwise the existing player moves to the spawn point and
    * the camera jumps there.
    */
   private void enterMapTransition() {
      System.gc();
      // A map change always builds the map new, never from save data.
      this.loadMap(mapIndex, false);
      if (player == null) {
         this.spawnPlayer(1, this.spawnX, this.spawnY, this.spawnDir);
         this.focus = player;
      } else {
         // The spawn point is already in pixels, converted by 'R'.
         player.setPosition(this.spawnX, this.spawnY);
         player.setOrigin(player.info[1], player.info[2]);
         player.setAction(this.spawnDir);
         setCamera(player.info[1], player.info[2]);
         setSpriteTile(player);
      }

      // 100 fills the cutscene bar.
      this.setProgress(100);
   }

   private void setTransition(int kind) {
      this.transition = (byte)kind;
      if (player != null) {
         // The player is set to state 0 before the fade.
         player.setState(0);
      }

      // Kind 2 restarts the fade and falls through, so both kinds use step 40. Kind 3 keeps the
      // counter and so finishes a fade that kind 2 has turned back.
      switch(this.transition) {
      case 2:
         this.resetFade();
      case 3:
         setFadeSpeed(40);
         break;
      default:
         break;
      }

      // From now on, keys are ignored and only the fade advances.
      this.gameState = 6;
   }

   private void updateTransition() {
      switch(this.transition) {
      case 2:
         // The script resumes at the turning point, while the screen is at its darkest.
         if (this.stepFade() == 1) {
            this.enterScript();
            return;
         }
         break;
      case 3:
         if (this.stepFade() == 2) {
            this.enterScript();
            // The transition and title are cleared so paintHud stops drawing both.
            this.transition = -1;
            this.iconIndex = -1;
         }
         break;
      default:
         break;
      }

   }

   private void paintTransition(Graphics graphics) {
      this.paintHud(graphics);
   }

   /**
    * Scans the current map's script lines from scriptCursor for the first whose conditions pass.
    * After a hit the cursor moves past it, wrapping to scriptStart, so lines take turns instead of
    * one matching line winning every frame. The hit line is copied into scriptBuffer and play
    * moves to gameState 4.
    */
   private void findScriptLine() {
      // This runs only from updateGameplay, so playTime counts frames of free play.
      ++this.playTime;

      // The scan runs from the cursor to the end. With no hit, the cursor goes back to the start
      // for the next frame.
      for(int line = scriptCursor; line <= scriptEnd; ++line) {
         if (this.checkScriptCondition(line)) {
            // Remembered so the hit counter is found in the right map's section when '#' is
            // reached.
            this.scriptSection = mapIndex;
            scriptCursor = scriptHit = (short)line;
            ++scriptCursor;
            if (scriptCursor > scriptEnd) {
               scriptCursor = scriptStart;
            }

            this.scriptBuffer = null;
            this.scriptBuffer = new StringBuffer(scriptLines[line]);
            // the actions start after the '@' that ends the condition part
            this.skipScriptChars(scriptLines[line].indexOf(64) + 1);
            this.enterScript();
            return;
         }

         if (line == scriptEnd) {
            scriptCursor = scriptStart;
         }
      }

   }

   /**
    * Runs the chosen script line one step at a time. The first command always runs. Later commands
    * run in the same frame only if joined by '&'; otherwise the method returns false and resumes
    * from the same buffer on a later frame. It returns true only once a '#' has cleared the
    * buffer, which hands control back to gameplay.
    */
   private boolean executeScript() {
      if (this.scriptBuffer == null) {
         return true;
      }

      boolean chained = true;

      while(true) {
         char command;
         // '#' ends every script line. Reaching it bumps the line's hit counter in scriptFlags, so
         // 'E' conditions can test how often a line has fired. It also clears conditionResult so
         // the next scan starts fresh.
         if ((command = this.scriptBuffer.charAt(0)) == '#') {
            ++scriptFlags[this.scriptOffset(scriptHit)];
            this.scriptBuffer = null;
            this.conditionResult = false;
            return false;
         }

         // only commands joined by '&' run in the same frame
         if (command != '&' && !chained) {
            return false;
         }

         // '&' is consumed and lets the next command run in this frame.
         chained = false;
         if (command == '&') {
            chained = true;
            this.skipScriptChars(1);
            continue;
         }

         int length;
         switch(command) {
         // Layout "A ii xx yy d", eight characters: sprite id, tile x and tile y in two hex digits
         // each, then direction in one. Id 0 moves or creates the player; other ids move an
         // existing sprite or spawn it. For example "A0A1B0C2" places sprite 10 at tile 27,12
         // facing 2.
         case 'A': {
            int id = parseHex(this.scriptBuffer, 1, 2);
            int tileX = parseHex(this.scriptBuffer, 3, 4);
            int tileY = parseHex(this.scriptBuffer, 5, 6);
            int direction = parseHex(this.scriptBuffer, 7, 7);
            if (id == 0) {
               if (player == null) {
                  this.spawnPlayer(1, tileX, tileY, direction);
                  this.focus = player;
               } else {
                  TileMap.setOverlayAtPixel(player.info[1], player.info[2], (byte)0);
                  // Tiles are 16 pixels and +8 puts the sprite on the tile centre, so tile 3
                  // becomes pixel 56. The old cell occupant is cleared first so the map keeps no
                  // stale entry.
                  player.setPosition((tileX << 4) + 8, (tileY << 4) + 8);
                  player.setOrigin(player.info[1], player.info[2]);
                  player.setAction(direction);
                  setCamera(player.info[1], player.info[2]);
                  setSpriteTile(player);
               }
            } else {
               Unit sprite;
               if ((sprite = getSpriteById(id)) == null) {
                  // A missing sprite is spawned through the map's key mapping, and then turned if
                  // spawning produced it.
                  placeSprite(id, tileX, tileY);
                  Unit placed;
                  if ((placed = getSpriteById(id)) != null) {
                     placed.setAction(direction);
                  }
               } else {
                  TileMap.setOverlayAtPixel(sprite.info[1], sprite.info[2], (byte)0);
                  sprite.setPosition((tileX << 4) + 8, (tileY << 4) + 8);
                  sprite.setOrigin(sprite.info[1], sprite.info[2]);
                  sprite.setAction(direction);
                  setSpriteTile(sprite);
               }
            }

            length = 8;
            break;
         }
         case 'C': {
            int id;
            Unit target;
            // Layout "C k ii v": kind, target id (0 for the player), value. When the id has no
            // live sprite nothing happens, but the five characters are still consumed.
            if ((target = (id = parseHex(this.scriptBuffer, 2, 3)) == 0 ? player : getSpriteById(id)) != null) {
               int kind = parseHex(this.scriptBuffer, 1, 1);
               int value = parseHex(this.scriptBuffer, 4, 4);
               switch(kind) {
               case 0:
                  // 15 turns the sprite to the other direction of its pair
                  if (value == 15) {
                     int current = target.info[6];
                     // Directions pair as 0/1 and 2/3: 0 becomes 1, 1 becomes 0, 2 becomes 3, 3
                     // becomes 2, and any other current direction becomes 0.
                     value = current != 0 && current != 2 ? (current != 1 && current != 3 ? 0 : current - 1) : current + 1;
                  }

                  target.setAction(value);
                  break;
               // Kind 1 sets the state, where 15 stands for state 2.
               case 1:
                  if (value == 15) {
                     value = 2;
                  }

                  target.setState(value);
                  break;
               case 2:
                  // Kind 2 sets stats[3] to 3 and ignores the value digit.
                  target.stats[3] = 3;
                  break;
               default:
                  break;
               }
            }

            length = 5;
            break;
         }
         case 'D':
            // Layout "D m aa bb tt": text mode, two speaker ids (0 for none) and an index into
            // texts. The eight characters are consumed only for modes 0, 1, 14 and 15. enterText
            // switches gameState to 5, so no further command runs until the text is closed.
            this.textMode = (byte)parseHex(this.scriptBuffer, 1, 1);
            if (this.textMode == 0 || this.textMode == 1 || this.textMode == 14 || this.textMode == 15) {
               this.speakerA = (byte)parseHex(this.scriptBuffer, 2, 3);
               this.speakerB = (byte)parseHex(this.scriptBuffer, 4, 5);
               this.textIndex = (byte)parseHex(this.scriptBuffer, 6, 7);
               this.skipScriptChars(8);
            }

            this.enterText();
            continue;
         case 'F': {
            int id;
            // 255 means no focus, and updateGameplay then stops moving the camera.
            this.focus = (id = parseHex(this.scriptBuffer, 1, 2)) == 255 ? null : (id == 0 ? player : getSpriteById(id));
            // 'F' and a two-digit id take three characters.
            length = 3;
            break;
         }
         case 'L': {
            int id = parseHex(this.scriptBuffer, 1, 2);
            // Removes the sprite and records the removal in saveValues, so it stays gone after a
            // save and reload.
            resolveTile(0, mapIndex, id);
            length = 3;
            break;
         }
         case 'P':
            // Frames updateScript waits before the next command. With two hex digits this is at
            // most 255.
            this.waitFrames = parseHex(this.scriptBuffer, 1, 2);
            length = 3;
            break;
         case 'R':
            // Map change "R mm xx yy d". cutscene stays true while the new map loads, so
            // paintHud skips the tile map and shows the progress bar instead. prevMapIndex must be
            // set before mapIndex changes, because prepareImages compares the two maps' image
            // lists.
            this.cutscene = true;
            prevMapIndex = mapIndex;
            mapIndex = (byte)parseHex(this.scriptBuffer, 1, 2);
            this.spawnX = parseHex(this.scriptBuffer, 3, 4);
            this.spawnY = parseHex(this.scriptBuffer, 5, 6);
            this.spawnDir = parseHex(this.scriptBuffer, 7, 7);
            // Tile to pixel centre, as in 'A': tile 10 becomes pixel 168.
            this.spawnX = (this.spawnX << 4) + 8;
            this.spawnY = (this.spawnY << 4) + 8;
            this.enterMapTransition();
            // The eight characters are consumed only after the map has loaded.
            this.skipScriptChars(8);
            this.cutscene = false;
            continue;
         case 'S':
            // setTransition moves to gameState 6. updateTransition then re-enters the script at
            // the fade's turning point or its end.
            this.setTransition(parseHex(this.scriptBuffer, 1, 2));
            length = 3;
            break;
         case 'X':
            switch(parseHex(this.scriptBuffer, 1, 1)) {
            case 1:
               // Index into GameTables.mapNames, drawn by paintHud during a fade.
               this.iconIndex = parseHex(this.scriptBuffer, 2, 3);
               break;
            default:
               break;
            }

            // The fixed four characters are consumed whatever the sub-command.
            length = 4;
            break;
         case 'Y': {
            // "Y nn" opens a screen: 00 the equipment shop, 01 the consumables shop, 02 the
            // premium list, 03 the gate, which a bought pass lets through.
            int screen = parseHex(this.scriptBuffer, 1, 2);
            this.skipScriptChars(3);
            if (screen < 2) {
               // The shop pages belong to InventoryScreen and are shown through gameState 2.
               inventoryScreen.setState(101, screen);
               this.optionsMode = false;
               this.gameState = 2;
            } else if (screen == 2 || SmsMenu.flags[0] == 0) {
               this.startDialog(screen == 2 ? 3 : 0);
            }

            continue;
         }
         default:
            continue;
         }

         // Commands that break out of the switch consume their fixed length here. 'D', 'R' and 'Y'
         // consume their own.
         this.skipScriptChars(length);
      }
   }

   /**
    * Evaluates the condition part of a script line, everything before '@'. Each test overwrites
    * conditionResult. '&' stops with false unless the previous test passed, so "C...&E..."
    * requires both, and the last test decides the result.
    */
   private boolean checkScriptCondition(int line) {
      // The method works on a copy, so the line in scriptLines keeps its conditions.
      StringBuffer buffer = new StringBuffer(scriptLines[line]);
      char condition;

      while((condition = buffer.charAt(0)) != '@') {
         switch(condition) {
         case '&':
            if (this.conditionResult) {
               buffer.deleteCharAt(0);
               continue;
            }

            return false;
         case 'C':
            // Layout "C ? x1 y1 x2 y2" in tiles; the second character is not read. The corners
            // become pixels and the far corner gets +16 to include its whole tile, so tiles 2..4
            // give pixels 32..80.
            this.conditionResult = GameTables.isInside(player.info[1], player.info[2], parseHex(buffer, 2, 3) << 4, parseHex(buffer, 4, 5) << 4, (parseHex(buffer, 6, 7) << 4) + 16, (parseHex(buffer, 8, 9) << 4) + 16);
            // The ten characters of this test are consumed.
            buffer.delete(0, 10);
            continue;
         case 'E':
            // "E ff v": the flag at a two-digit index must equal a one-digit value, so a flag
            // counter can only be tested up to 15.
            this.conditionResult = scriptFlags[parseHex(buffer, 1, 2)] == parseHex(buffer, 3, 3);
            buffer.delete(0, 4);
            continue;
         case 'L':
            // Layout "L n ii": the sprite id is in hex digits 2 and 3.
            this.conditionResult = getSpriteById(parseHex(buffer, 2, 3)) != null;
            // A 1 in the second character inverts the test, so it passes when the sprite is gone.
            if (parseHex(buffer, 1, 1) == 1) {
               this.conditionResult = !this.conditionResult;
            }

            buffer.delete(0, 4);
            continue;
         case 'T':
            // playTime counts gameplay frames since the last fresh start, so a two-digit value matches
            // on a single early frame.
            this.conditionResult = parseHex(buffer, 1, 2) == this.playTime;
            buffer.delete(0, 3);
            continue;
         default:
            continue;
         }
      }

      // A line with no tests returns whatever conditionResult was left, which '#' resets to false.
      return this.conditionResult;
   }

   /**
    * Creates the player. state holds the position in [1] and [2], the origin in [3] and [4] and
    * the direction in [6]. stats[5] and stats[7] are the health and maximum the HUD shows.
    */
   private void spawnPlayer(int type, int tileX, int tileY, int direction) {
      // Tile to pixel centre: tile 26,18 becomes pixel 424,296.
      int x = (tileX << 4) + 8;
      int y = (tileY << 4) + 8;
      int[] state;
      (state = new int[9])[0] = 0;
      state[1] = x;
      state[2] = y;
      state[3] = x;
      state[4] = y;
      state[5] = 0;
      state[6] = direction;
      // state[7] starts at 3, and restorePlayer sets it to 0.
      state[7] = 3;
      state[8] = 0;
      // The program's layout: level [2], speed [3], HP [5]/[7], MP [6]/[8], attack [9], defence
      // [10], money [12], exp needed [21], empty equipment slots [22] to [26].
      int[] stats = new int[37];
      // The key -1 is what setSpriteTile writes into the overlay for the player.
      stats[0] = -1;
      stats[2] = 1;
      stats[3] = 5;
      stats[5] = stats[7] = 100;
      stats[6] = stats[8] = 50;
      stats[9] = 10;
      stats[10] = 5;
      stats[12] = 100;
      stats[21] = Hero.xpForLevel(1);
      stats[22] = stats[23] = stats[24] = stats[25] = stats[26] = -1;
      player = null;
      player = new Hero();
      player.setInfo(state);
      player.setStats(stats);
      setSpriteTile(player);
      inventoryScreen = new InventoryScreen(player);
   }

   private static void placeSprite(int id, int tileX, int tileY) {
      // The script id becomes the map's sprite key.
      int key = mapSpriteId(id);
      tileMap.spawnObject((byte)key, tileX, tileY);
   }

   private static void setTileAt(int key, int tileX, int tileY) {
      // Takes a sprite key directly, as stored in a save.
      tileMap.spawnObject((byte)key, tileX, tileY);
   }

   private static int resolveTile(int mode, int map, int id) {
      // Script id to key. Mode 0, used by 'L', removes the sprite.
      return spriteRecord(mode, map, mapSpriteId(id));
   }

   /**
    * Mode 0 deletes the sprite with this key and stores "0" under its record key. Mode 1 returns 0
    * when nothing is stored, 2 when "1" is stored and 1 for any other value. The record key joins
    * the map and the sprite key, each padded by GameTables.padNumber.
    */
   public static int spriteRecord(int mode, int map, int key) {
      String recordKey = (new StringBuffer()).append(GameTables.padNumber(map, 10, 2, '0')).append(GameTables.padNumber(key, 10, 3, '0')).toString();
      switch(mode) {
      case 0:
         Unit sprite;
         if ((sprite = getSpriteByKey(key)) != null) {
            // Storing "0" makes mode 1 later report 1, a removed sprite.
            saveValues.put(recordKey, String.valueOf(0));
            sprites.remove(String.valueOf(key));
            TileMap.setOverlayAtPixel(sprite.info[1], sprite.info[2], (byte)0);
         }

         return 0;
      case 1:
         // Mode 1 answers from the table alone, whether or not the sprite exists.
         if (saveValues.containsKey(recordKey)) {
            if (Integer.parseInt((String)saveValues.get(recordKey)) == 1) {
               return 2;
            }

            return 1;
         }

         return 0;
      default:
         return 0;
      }
   }

   private static Unit getSpriteById(int id) {
      return getSpriteByKey(mapSpriteId(id));
   }

   private static Unit getSpriteByKey(int key) {
      // Keys are stored as strings.
      return (Unit)sprites.get(String.valueOf(key));
   }

   /**
    * Each spriteIdMap row holds sprite keys in its first half and script ids at the same positions
    * in its second half. The result is the matching key negated, or 0 when the id is not listed;
    * for the row {5, 9, 1, 2}, id 2 gives -9.
    */
   private static int mapSpriteId(int id) {
      // The lookup uses the current mapIndex's row.
      int half = GameTables.actionIds[mapIndex].length >> 1;

      for(int i = half; i < half << 1; ++i) {
         if (GameTables.actionIds[mapIndex][i] == id) {
            return -GameTables.actionIds[mapIndex][i - half];
         }
      }

      // With 0, getSpriteById then looks up key "0".
      return 0;
   }

   /**
    * Parses the inclusive range from..to as hexadecimal, so parseHex(b, 3, 4) reads two
    * characters. A non-hex character throws NumberFormatException.
    */
   private static int parseHex(StringBuffer buffer, int from, int to) {
      // to is made exclusive for getChars. Example: in "A0A1B0C2", parseHex(b, 1, 2) reads "0A",
      // which is 10.
      ++to;
      char[] digits = new char[to - from];
      buffer.getChars(from, to, digits, 0);
      return Integer.parseInt(new String(digits), 16);
   }

   private void skipScriptChars(int count) {
      // Commands are consumed from the front, so charAt(0) is always the next command.
      this.scriptBuffer.delete(0, count);
   }

   /**
    * Mode 0 stores the tile value under a key made of the map and both coordinates and writes it
    * to the map. Mode 1 returns the stored value, or -1 when none is stored.
    */
   public static byte tileRecord(int mode, int map, int tileX, int tileY, byte value) {
      // The map is padded in decimal and the coordinates in hexadecimal.
      String mapKey = GameTables.padNumber(map, 10, 2, '0');
      String xKey = GameTables.padNumber(tileX, 16, 2, '0');
      String yKey = GameTables.padNumber(tileY, 16, 2, '0');
      String recordKey = (new StringBuffer()).append(mapKey).append(xKey).append(yKey).toString();
      switch(mode) {
      case 0:
         saveValues.put(recordKey, String.valueOf(value));
         // Mode 0 writes the tile to the overlay at the same time.
         TileMap.setOverlayTile(tileX, tileY, value);
         return 0;
      case 1:
         if (saveValues.containsKey(recordKey)) {
            return (byte)Integer.parseInt((String)saveValues.get(recordKey));
         }

         return -1;
      default:
         return 0;
      }
   }

   private int scriptOffset(int line) {
      int offset = 0;

      for(int section = 0; section < this.scriptSection; ++section) {
         offset += GameTables.scriptIndex[(section << 1) + 1];
      }

      return offset + line;
   }

   public static void setSpriteTile(Unit sprite) {
      // Marks the overlay cell under the unit's pixel position with its key as a byte. Clearing a
      // cell writes 0.
      TileMap.setOverlayAtPixel(sprite.info[1], sprite.info[2], (byte)sprite.stats[0]);
   }

   private void paintHud(Graphics graphics) {
      // While a map is loading for 'R', the old frame stays and only the overlays are drawn.
      if (!this.cutscene) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         tileMap.render(graphics, cameraX, cameraY, false);
      }

      // The status bar and messages are drawn over the map in every play state.
      inventoryScreen.paintHud(graphics);
      paintMessages(graphics);
      switch(this.transition) {
      case 2:
      case 3:
         this.paintFade(graphics);
         // The title is drawn only near the dark peak of the fade, with the counter above 235.
         if (this.iconIndex != -1 && this.fadeCounter > 235) {
            graphics.setFont(LARGE_FONT);
            GameTables.drawOutlinedString(graphics, GameTables.mapNames[this.iconIndex], halfWidth, halfHeight, 33, 16777215, 8947848);
            if (this.cutscene) {
               int barTop = screenHeight - 15;
               int barLength = screenWidth - 30;
               graphics.setColor(16777215);
               // Bar width grows with progress: at 95 it is 95 * 210 / 100 = 199 pixels.
               graphics.drawRoundRect(13, barTop - 2, barLength + 4, 9, 4, 4);
               graphics.setColor(16770658);
               graphics.fillRoundRect(15, barTop, this.progress * barLength / 100, 6, 4, 4);
            }

            graphics.setFont(FONT);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Each message is {colour digit followed by text, y as a string}. Every paint moves it up 2
    * pixels, removes it and puts it back at the same index. It is dropped once it reaches the top
    * of the HUD's message box above the shortcut bar (Hero.addMessage starts it at the bottom).
    */
   private static void paintMessages(Graphics graphics) {
      if (messages != null && messages.size() > 0) {
         // Rectangle 5 of the HUD is the message area: [1] is x, [2] the top and [4] the height.
         int[] area = inventoryScreen.getRects(3, 0, 0)[5];
         graphics.setClip(area[1], area[2], screenWidth, area[4]);

         for(int i = 0; i < messages.size(); ++i) {
            // each message is {colour digit + text, y}; it rises until it leaves the area
            String[] message = (String[])messages.elementAt(i);
            int y = Integer.parseInt(message[1]);
            y -= 2;
            switch(message[0].charAt(0)) {
            case '0':
               graphics.setColor(16711680);
               break;
            case '1':
               graphics.setColor(16777215);
               break;
            case '2':
               graphics.setColor(65280);
               break;
            case '3':
               graphics.setColor(16776960);
               break;
            default:
               break;
            }

            graphics.drawString(message[0].substring(1), area[1], y, 36);
            messages.removeElementAt(i);
            // Example: with the top at 200, a message at y 204 is drawn at 202 and kept. On the
            // next paint it is drawn at 200 and dropped.
            if (y > area[2]) {
               message[1] = String.valueOf(y);
               messages.insertElementAt(message, i);
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

   }

   private void setProgress(int progress) {
      // The repaint is forced at once, because loading blocks the loop thread.
      this.progress = progress;
      this.repaint();
      this.serviceRepaints();
   }

   private void centerCamera() {
      if (this.focus != null) {
         setCamera(this.focus.info[1], this.focus.info[2]);
      }

   }

   public static void setCamera(int x, int y) {
      cameraX = x;
      cameraY = y;
   }

   /**
    * Progress values 2, 3, 5 and 95 drive the cutscene bar in paintHud, and enterMapTransition
    * finishes at 100. Messages from the old map are dropped first.
    */
   private void loadMap(int map, boolean restoring) {
      messages.removeAllElements();
      this.setProgress(2);
      // The tile map comes first, because the script, images and progress steps follow it.
      tileMap.loadMap(map, restoring);
      this.loadScript(map);
      this.setProgress(3);
      this.prepareImages(map);
      this.setProgress(5);
      this.loadImages();
      this.setProgress(95);
   }

   private void loadScript(int map) {
      try {
         this.readScriptFile(map);
         // The whole map's lines are in play, and the cursor restarts at the first one.
         scriptStart = 0;
         scriptEnd = (short)(scriptLines.length - 1);
         scriptCursor = scriptStart;
         this.texts = this.readTexts(map);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * script.bin starts with a short entry count and that many ints: a {byte offset, line count}
    * pair per map. The header is parsed once, and later calls skip it (2 bytes plus 4 per entry).
    * Each script line is read up to and including its terminating '#'.
    */
   private void readScriptFile(int map) throws Exception {
      StringBuffer buffer = new StringBuffer();

      try {
         InputStream input = this.getClass().getResourceAsStream("/res/script.bin");
         DataInputStream stream = new DataInputStream(input);
         if (GameTables.scriptIndex == null) {
            // The header starts with a short holding the number of ints, two per map.
            GameTables.scriptIndex = new int[stream.readShort()];

            for(int i = 0; i < GameTables.scriptIndex.length; ++i) {
               GameTables.scriptIndex[i] = stream.readInt();
            }
         } else {
            stream.skip(2 + (GameTables.scriptIndex.length << 2));
         }

         // The offset counts from the end of the header, which has just been read or skipped.
         stream.skip(GameTables.scriptIndex[map << 1]);
         scriptLines = new String[GameTables.scriptIndex[(map << 1) + 1]];

         for(int i = 0; i < scriptLines.length; ++i) {
            char ch;
            do {
               // Each byte becomes one char, so script lines are single-byte text.
               buffer.append(ch = (char)stream.read());
            } while(ch != '#');

            scriptLines[i] = buffer.toString();
            // The buffer is emptied for the next line.
            buffer.delete(0, buffer.length());
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * textOffsets[map*2] is the number of strings for the map and textOffsets[map*2 - 1] the byte
    * offset of its first string; map 0 starts at offset 0. Strings are in DataOutput UTF form.
    */
   private String[] readTexts(int map) throws Exception {
      String[] result = new String[GameTables.textOffsets[map << 1]];
      long offset = 0L;
      if (map > 0) {
         offset = GameTables.textOffsets[(map << 1) - 1];
      }

      InputStream input = this.getClass().getResourceAsStream("/res/mapdata.text.bin");
      DataInputStream stream = new DataInputStream(input);
      // The stream is moved to the map's first string before reading.
      stream.skip(offset);

      for(int i = 0; i < result.length; ++i) {
         result[i] = stream.readUTF();
      }

      stream.close();
      return result;
   }

   /**
    * Record layout, read back in the same order by load: map byte; stats count and ints; state
    * count and ints written last to first; flag count and bytes; sprite count, then for each
    * sprite its key as UTF and position, action and direction as shorts; loadedImageCount;
    * saveValues count and key/value UTF pairs; saveCount. Positions are written as shorts, so they
    * must stay within -32768..32767. A header of play time and map, which InventoryScreen shows,
    * comes first, so the level stat lies at byte 16.
    */
   public static boolean save(int slot) {
      boolean saved = false;
      RecordStore store = null;

      try {
         store = openStore();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         System.out.println("-----------save-------------");
         out.writeInt(playTime);
         out.writeByte(mapIndex);
         // load skips the first of these two bytes and keeps the second.
         out.writeByte(mapIndex);
         out.writeShort(player.stats.length);

         for(int i = 0; i < player.stats.length; ++i) {
            out.writeInt(player.stats[i]);
         }

         out.writeShort(player.info.length);

         // Written in reverse. load also fills levelData from the end, so the order is restored.
         for(int i = player.info.length - 1; i >= 0; --i) {
            out.writeInt(player.info[i]);
         }

         out.writeShort(scriptFlags.length);
         out.write(scriptFlags, 0, scriptFlags.length);
         // Every sprite's record begins with its key as UTF.
         out.writeShort(sprites.size());
         Enumeration spriteKeys = sprites.keys();

         while(spriteKeys.hasMoreElements()) {
            String key = (String)spriteKeys.nextElement();
            out.writeUTF(key);
            out.writeShort(((Unit)sprites.get(key)).info[1]);
            out.writeShort(((Unit)sprites.get(key)).info[2]);
            out.writeShort(((Unit)sprites.get(key)).info[5]);
            out.writeShort(((Unit)sprites.get(key)).info[6]);
         }

         // load reads this value into imageCount, where it becomes the divisor of the loading bar.
         out.writeShort(loadedImageCount);
         out.writeShort(saveValues.size());
         Enumeration valueKeys = saveValues.keys();

         while(valueKeys.hasMoreElements()) {
            String key = (String)valueKeys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String)saveValues.get(key));
         }

         out.writeInt(saveCount);
         // The mount flag comes straight after saveCount, in the same order load reads them.
         out.writeBoolean(mountUnlocked);
         // The hero's bag after the old layout: equipment (key, type, element, 10x3 effects),
         // stones (key, 11 ints), task ids, the next keys and kills; then shortcuts, skill levels,
         // item counts and task states from GameTables.
         out.writeShort(player.slots.size());
         Enumeration slotKeys = player.slots.keys();

         while(slotKeys.hasMoreElements()) {
            String key = (String)slotKeys.nextElement();
            Item item = (Item)player.slots.get(key);
            out.writeUTF(key);
            out.writeInt(item.type);
            out.writeInt(item.element);

            // 30 effect ints, written as 10 rows of 3.
            for(int i = 0; i < 30; ++i) {
               out.writeInt(item.effects[i / 3][i % 3]);
            }
         }

         out.writeShort(player.recipes.size());
         Enumeration recipeKeys = player.recipes.keys();

         while(recipeKeys.hasMoreElements()) {
            String key = (String)recipeKeys.nextElement();
            out.writeUTF(key);

            for(int i = 0; i < 11; ++i) {
               out.writeInt(((int[])player.recipes.get(key))[i]);
            }
         }

         out.writeShort(player.quests.size());

         for(int i = 0; i < player.quests.size(); ++i) {
            out.writeUTF((String)player.quests.elementAt(i));
         }

         out.writeInt(player.nextSlotKey);
         out.writeInt(player.nextRecipeKey);
         out.writeInt(player.killCount);

         // Nine shortcut values, seven counters, then five flags, each with five task-state bytes.
         for(int i = 0; i < 9; ++i) {
            out.writeShort(GameTables.stats[0][i][1]);
         }

         for(int i = 0; i < 7; ++i) {
            out.writeInt(GameTables.counters[i][0]);
         }

         for(int i = 0; i < 5; ++i) {
            out.writeInt(GameTables.flags[i]);
            out.write(GameTables.questStates[i], 0, 5);
         }

         System.out.println("-----------end-------------");
         byte[] record = bytes.toByteArray();
         // This overwrites record 1 or 2 of the store.
         store.setRecord(slot, record, 0, record.length);
         saved = true;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      // The temporary byte arrays can be reclaimed.
      System.gc();
      return saved;
   }

   /**
    * Reads the layout written by save into levelConfig, levelData, spriteTable and saveValues.
    * loadLevel builds the world from them and then drops them. Any read error leaves loaded false
    * and the caller starts a new game; fields read before the error stay assigned.
    */
   public static boolean load(int slot) {
      boolean loaded = false;

      try {
         RecordStore store = openStore();
         byte[] record = store.getRecord(slot);
         // The store is closed before parsing, which works on the fetched bytes.
         store.closeRecordStore();
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in;
         playTime = (in = new DataInputStream(bytes)).readInt();
         // The first map byte is skipped.
         in.readByte();
         mapIndex = in.readByte();
         // -1 makes loadLevel queue every image of the saved map.
         prevMapIndex = -1;
         levelConfig = null;
         levelConfig = new int[in.readShort()];

         for(int i = 0; i < levelConfig.length; ++i) {
            levelConfig[i] = in.readInt();
         }

         levelData = null;
         levelData = new int[in.readShort()];

         for(int i = levelData.length - 1; i >= 0; --i) {
            levelData[i] = in.readInt();
         }

         scriptFlags = new byte[in.readShort()];
         in.read(scriptFlags, 0, scriptFlags.length);
         short spriteCount;
         // One row of five values per saved sprite.
         spriteTable = new int[spriteCount = in.readShort()][5];

         for(int i = 0; i < spriteCount; ++i) {
            // The key was written as a string of an int.
            spriteTable[i][0] = Integer.parseInt(in.readUTF());
            spriteTable[i][1] = in.readShort();
            spriteTable[i][2] = in.readShort();
            spriteTable[i][3] = in.readShort();
            spriteTable[i][4] = in.readShort();
         }

         imageCount = in.readShort();
         saveValues = null;
         // A new table replaces the old one, so records from the previous game are gone.
         saveValues = new Hashtable();
         short valueCount;

         for(int i = (valueCount = in.readShort()) - 1; i >= 0; --i) {
            String key = in.readUTF();
            saveValues.put(key, in.readUTF());
         }

         saveCount = in.readInt();
         mountUnlocked = in.readBoolean();
         // restorePlayer gives this hero the saved info and stats.
         player = new Hero();

         for(int i = in.readShort(); i > 0; --i) {
            String key = in.readUTF();
            Item item = new Item();
            item.type = in.readInt();
            item.element = in.readInt();

            for(int j = 0; j < 30; ++j) {
               item.effects[j / 3][j % 3] = in.readInt();
            }

            player.slots.put(key, item);
         }

         for(int i = in.readShort(); i > 0; --i) {
            String key = in.readUTF();
            int[] recipe = new int[11];

            for(int j = 0; j < 11; ++j) {
               recipe[j] = in.readInt();
            }

            player.recipes.put(key, recipe);
         }

         for(int i = in.readShort(); i > 0; --i) {
            player.quests.addElement(in.readUTF());
         }

         player.nextSlotKey = in.readInt();
         player.nextRecipeKey = in.readInt();
         player.killCount = in.readInt();

         for(int i = 0; i < 9; ++i) {
            GameTables.stats[0][i][1] = in.readShort();
         }

         for(int i = 0; i < 7; ++i) {
            GameTables.counters[i][0] = in.readInt();
         }

         for(int i = 0; i < 5; ++i) {
            GameTables.flags[i] = in.readInt();
            in.read(GameTables.questStates[i], 0, 5);
         }

         // flags[4] equal to 1 restores the hero as mounted.
         player.mounted = GameTables.flags[4] == 1;
         loaded = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return loaded;
   }

   /**
    * Records 1 and 2 are the save slots and record 3 the settings; a one-byte record is empty.
    */
   private static RecordStore openStore() throws Exception {
      RecordStore store = RecordStore.openRecordStore("RMS_ZY2_MC650", true);

      // Missing records are filled with one zero byte each until three exist, so records 1 to 3
      // can be read and set.
      while(store.getNumRecords() < 3) {
         store.addRecord(new byte[]{0}, 0, 1);
      }

      return store;
   }

   public static boolean[] loadSaveFlags() {
      boolean[] used = new boolean[2];

      try {
         RecordStore store = openStore();

         for(int i = 0; i < 2; ++i) {
            saveData[i] = store.getRecord(i + 1);
            // Only a record longer than one byte counts as a used slot.
            used[i] = saveData[i] != null && saveData[i].length > 1;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return used;
   }

   public static void saveSettings() {
      try {
         RecordStore store = openStore();
         // Two bytes: a 1, then the music flag. loadSettings accepts only two-byte records.
         store.setRecord(3, new byte[]{1, (byte)(InventoryScreen.musicOn ? 1 : 0)}, 0, 2);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void loadSettings() {
      try {
         RecordStore store = openStore();
         byte[] record = store.getRecord(3);
         store.closeRecordStore();
         // The one-byte placeholder from openStore is ignored, which leaves musicOn as it was.
         if (record != null && record.length == 2) {
            InventoryScreen.musicOn = record[1] == 1;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static boolean containsByte(byte value, byte[] values) {
      // A linear search. The rows are at most five entries long.
      for(int i = values.length - 1; i >= 0; --i) {
         if (value == values[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * mapdata.spg holds the images back to back; image i lies between imageOffsets[i] and
    * imageOffsets[i+1]. The file is read once in order, images not pending are skipped, and
    * reading stops when the pending list is empty. Each image adds 10 to progress and 1 to
    * loadProgress.
    */
   private void loadImages() {
      if (this.pendingLoads.size() == 0) {
         return;
      }

      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/mapdata.spg"));

      try {
         int index = 0;
         // remaining bounds the loop by the image count.
         int remaining = mapImages.length;

         while(remaining >= 0 && this.pendingLoads.size() != 0) {
            int found;
            // pendingLoads holds image indexes as strings, so the lookup must use String.valueOf.
            if ((found = this.pendingLoads.indexOf(String.valueOf(index))) == -1) {
               // Bytes of images that are not wanted are read and discarded, to keep the stream in
               // step with imageOffsets.
               stream.readFully(new byte[(int)(GameTables.imageOffsets[index + 1] - GameTables.imageOffsets[index])]);
            } else {
               this.pendingLoads.removeElementAt(found);
               byte[] data = new byte[(int)(GameTables.imageOffsets[index + 1] - GameTables.imageOffsets[index])];
               stream.readFully(data);
               mapImages[index] = Image.createImage(data, 0, data.length);
               ++loadedImageCount;
               ++this.loadProgress;
               // Example: going from map 3 to map 4 loads two images, so progress goes from 5 to
               // 25 before loadMap sets 95.
               this.progress += 10;
               this.repaint();
            }

            --remaining;
            ++index;
         }
      } catch (Exception e) {
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Decides which map images to drop and which to read, from the imageDeps rows of the previous
    * and the new map. The first call only allocates mapImages and queues nothing. With no previous
    * map every image of the map is queued; otherwise only the difference is. Going from map 3 to
    * map 4 drops image 4, loads 5 and 6, and keeps 0, 1 and 3.
    */
   private void prepareImages(int map) {
      this.pendingLoads = null;
      this.pendingUnloads = null;
      this.pendingLoads = new Vector();
      this.pendingUnloads = new Vector();
      if (mapImages == null) {
         // One slot per image, because imageOffsets has one more entry than there are images.
         mapImages = new Image[GameTables.imageOffsets.length - 1];
         return;
      }

      if (prevMapIndex != -1) {
         for(int i = 0; i < imageDeps[prevMapIndex].length; ++i) {
            if (imageDeps[prevMapIndex][i] > -1 && !containsByte(imageDeps[prevMapIndex][i], imageDeps[map]) && !this.pendingUnloads.contains(String.valueOf(imageDeps[prevMapIndex][i]))) {
               this.pendingUnloads.addElement(String.valueOf(imageDeps[prevMapIndex][i]));
            }
         }
      }

      for(int i = 0; i < imageDeps[map].length; ++i) {
         // With no previous map the whole row is queued. Otherwise only images that the previous
         // map lacked are queued.
         if (prevMapIndex == -1 || imageDeps[map][i] > -1 && !containsByte(imageDeps[map][i], imageDeps[prevMapIndex]) && !this.pendingLoads.contains(String.valueOf(imageDeps[map][i]))) {
            this.pendingLoads.addElement(String.valueOf(imageDeps[map][i]));
         }
      }

      // Unloads are applied now, before loadImages reads, so dropped images are freed first.
      for(int i = this.pendingUnloads.size() - 1; i >= 0; --i) {
         mapImages[Integer.parseInt((String)this.pendingUnloads.elementAt(i))] = null;
         --loadedImageCount;
      }

      System.gc();
   }

   /**
    * Keys go to updateDialog while gameState is 127; mode 2 takes soft-key input.
    */
   private void startDialog(int mode) {
      // The dialog is created on first use and shared with the title menu.
      if (dialog == null) {
         dialog = new SmsMenu(this);
      }

      this.dialogMode = mode;
      dialog.setMode((byte)this.dialogMode);
      this.gameState = 127;
   }

   private void updateDialog(int key) {
      if (dialog == null) {
         return;
      }

      // Mode 0 uses handleKey, 2 onKey and 3 onMenuKey. Mode 1 ignores keys.
      switch(this.dialogMode) {
      case 0:
         dialog.handleKey(key);
         return;
      case 1:
         return;
      case 2:
         dialog.onKey(key);
         break;
      case 3:
         dialog.onMenuKey(key);
         break;
      default:
         break;
      }
   }

   /**
    * SmsMenu's confirm key: the message goes out on the sender's thread, which answers through
    * onSmsResult.
    */
   public final void confirmSms(String number, String text, int count) {
      if (this.sender == null) {
         // One sender is created and reused for later messages.
         this.sender = new SmsSender(this);
      }

      this.sender.schedule(number, text, count);
   }

   /**
    * Finishes the purchase of the dialog's mode: 1 refills the save chances, 2 revives the hero or
    * ends the game, 3 hands the premium row over.
    */
   public final void onSmsResult(boolean sent) {
      switch(SmsMenu.mode) {
      case 1:
         if (sent) {
            // A sent message sets saveCount to 5.
            saveCount = 5;
         }
         break;
      case 2:
         if (sent) {
            player.setState(0);
            // HP is restored to its maximum, and play resumes.
            player.stats[5] = player.stats[7];
            this.resetState();
         } else {
            // An unsent message ends the game through the exit screen.
            this.enterExitScreen();
         }
         break;
      case 3:
         // Row 1, the horse, has no item id: it unlocks the mount.
         if (sent && dialog.offset == 1) {
            mountUnlocked = true;
         } else if (sent) {
            dialog.applySelection();
         }
         break;
      default:
         break;
      }
   }

   private static void paintDialog(Graphics graphics) {
      // Nothing is drawn before a dialog exists.
      if (dialog != null) {
         dialog.paint(graphics);
      }
   }

   static {
      // Titles of the help list. helpTexts holds the matching body texts, with "/r" as forced line
      // breaks.
      menuItems = new String[]{"1. 游戏简介", "2. 玩法介绍", "3. 关于战斗"};
      helpTexts = new String[]{"　　东汉建安十三年秋，曹操率五十万大军南征，刘备自新野沿沮水南下江陵，在当阳长坂坡一带为曹军包围。刘备在混战中脱逃，其妻小陷入曹军重围。刘备部将赵云七次杀进重围，救出幼主。从此，赵子龙单骑救主的故事成为千古美谈。而本款游戏则用华丽写实的画面，超爽快的动作角色扮演游戏模式，体现赵云冲锋陷阵、血染征袍的军旅生涯。", "　主菜单操作/r方向键：移动选项/r左软键：确定/r右软键：返回/r　　游戏操作/r2,4,6,8键及方向键：四方向移动/r5键及中间键：攻击和对话/r左软键：游戏菜单/r右软键：游戏帮助/r　　为救幼主赵云孤身来战，通过玩家控制经由长坂东、长坂坡、长坂南、虎卫营北前往虎卫营救出幼主并杀死张颌即可取得最终的胜利。", "　　本游戏采用即时制战斗系统，画面的左上方有表示赵云的生命值。被杀死的每个敌人都会掉一个药瓶，碰到药瓶最低可获得5点血。"};
      // Credits for info page 1, with the first entry as a centred title.
      creditTexts = new String[]{"制作人员", "策划：王明", "美术：王明", "程序：张华", "测试：刘强"};
      // The five main items, one per subState from 0 to 4.
      mainMenuItems = new String[]{"初入江湖", "再征沙场", "帮  助", "关  于", "卸甲归田"};
      arrowMarks = new String[]{"<", ">"};
      // initMetrics replaces this array with the real geometry.
      layout = new int[5];
      fadeStep = 20;
      messages = new Vector();
      // One row per map of the image indexes that map needs. Maps 0 to 3 share a row, map 4 swaps
      // image 4 for 5 and 6, and the rest need only 0, 1 and 3.
      imageDeps = new byte[][]{{0, 1, 3, 4}, {0, 1, 3, 4}, {0, 1, 3, 4}, {0, 1, 3, 4}, {0, 1, 3, 5, 6}, {0, 1, 3}, {0, 1, 3}, {0, 1, 3}, {0, 1, 3}, {0, 1, 3}, {0, 1, 3}, {0, 1, 3}};
      (new int[1][][])[0] = new int[][]{{640, 576, 448, 608}};
   }
}
