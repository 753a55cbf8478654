/*
 * Runs a block-pushing puzzle game as a MIDlet that keeps nearly all of its state in this one
 * class. lcdui Lists and Forms act as menus, while play is drawn on a GameCanvas through paint and
 * advanced through updateGame. updateGame dispatches first on screenState (splash, play, high
 * scores, tutorial demo) and then, during play, on subState, which enterMode switches between
 * intro text, level title, live play, clear animation, bonus tally, map and game end. In live
 * play, updatePhysics turns key flags into player actions on a 16×16×8 cell grid, lets
 * processEvents move falling, pushed and riding blocks one cell at a time, and leaves a camera
 * matrix that render3D draws through. Levels arrive bit-packed from a resource, readLevelData
 * rebuilds them into gridCells, models and sprites, and they are saved back in the same packed
 * form to a record store alongside options and high scores.
 */
import com.nokia.mid.m3d.M3D;
import com.nokia.mid.m3d.M3DException;
import com.nokia.mid.m3d.Texture;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class KKM extends MIDlet implements CommandListener, ItemStateListener {
   public Font[] fonts = new Font[3];
   public String[] strings;
   /**
    * One flag per key slot. In play, 2 and 8 move forward and back, 4 and 6 turn, 5 pushes, 0
    * pulls and 10 toggles free look; 2 and 8 also scroll text, paintGame turns 11 into 12, and 12
    * opens a menu. A flag stays set until consumeKeys, or the code that acts on it, clears it.
    */
   public boolean[] keysPressed;
   public Display display;
   public GameCanvas gameCanvas;
   /**
    * screenState is -1 while a menu is up, 0 on the splash, 2 in play, 3 on the high scores, 4 on
    * tutorial text and 5 in a tutorial demo; setGameState and showScreen set it.
    */
   public byte screenState = -1;
   /**
    * menuState is 0 while the game canvas is current; otherwise it holds the showScreen code of
    * the lcdui screen on show: 24 pause, 25 main menu, 26 tutorial text, 27 settings, 28 level
    * choice.
    */
   public byte menuState = 0;
   public Image[] images = new Image[4];
   public int levelStep;
   public boolean hasSaveRecord = false;
   public boolean needRedraw;
   /**
    * A per-mode frame counter that is also used as the text scroll offset in subStates 0 and 1.
    * Just before setGameState(2 or 5) it acts as a flag, where 1 means start a new game rather
    * than load the saved one.
    */
   public int animFrame;
   public boolean demoLoaded = false;
   /**
    * The play phase set by enterMode: 0 intro text, 1 level title, 2 live play, 3 clear animation,
    * 4 bonus tally, 5 map, 7 game end.
    */
   public int subState;
   public boolean paused = false;
   public Timer timer;
   /**
    * The level a new game may start from. It is stored as the third OPT byte and offered in the
    * level choice, and enterMode(4) raises it to the level after the one just cleared, capped at
    * 30.
    */
   public int savedLevel = 1;
   public boolean exiting = false;
   public Command backCommand = new Command("", Command.BACK, 1);
   public Command nextCommand = new Command("", Command.OK, 1);
   public int moveBonus;
   /**
    * Points for a warp item, later 100 for each level skipped by it, and -100 as the marker that
    * skipping is still going on.
    */
   public int warpBonus;
   public int finalBonus;
   public int keyBonus;
   public int highScore;
   public int secondScore;
   public Sound[] sounds;
   public boolean sfxOn = true;
   public boolean lightsOn = true;
   public ChoiceGroup sfxChoice = null;
   public ChoiceGroup lightsChoice = null;
   /**
    * The lcdui screen now on show, or null while the canvas is current; resetScreen strips its
    * commands before another screen replaces it.
    */
   public Screen currentScreen;
   // tutorial steps: positive entries are help text indices, negative entries are demo levels
   public static byte[] levelSequence = new byte[]{7, 8, 9, -90, 10, -91, 11, -92, 12, -93, 13, -94, 14, -95, 15, 16};
   public boolean gameActive;
   /**
    * Set up in loadResources with a 96×65 buffer. updatePhysics multiplies the camera into its
    * current matrix, and render3D draws the scene through that matrix and blits it onto the
    * canvas.
    */
   public M3D m3d;
   /**
    * Advanced once per render3D call. Only its low four or five bits are read, so wrapping from
    * 127 to -128 keeps the bob and spin cycles continuous.
    */
   public byte frameCount;
   public boolean showPlayer;
   /**
    * True while the cell under the player holds a type 2 block; render3D then bobs the whole
    * scene.
    */
   public boolean onSpringboard;
   /**
    * Free-look pitch copied here so that clearScene can stretch or move the shadow triangle to
    * match.
    */
   public int viewPitch;
   public static byte[] playerPixels;
   public static byte[] playerMask;
   public static Image fontImage;
   public static Image iconImage;
   public static Image cursorImage;
   /**
    * 23 one-bit bitmaps read in loadResources; render3D draws bitmap i with bitmap i + 11 as its
    * mask, for example 5 with 16.
    */
   public static byte[][] spriteData;
   /**
    * A byte from the current animation row: its low 6 bits pick the frame, bit 6 picks a
    * half-width mirrored frame and bit 7 flips a full frame.
    */
   public int playerFrame;
   /**
    * Pixel offsets of the player sprite from its rest place at (28, 22). scrollY starts at -64 and
    * rises by 8 per update while a level opens.
    */
   public int scrollX;
   public int scrollY;
   public int modelCount;
   /**
    * Eight ints per model: x, y and z in 16.16 cells, the block type (0 means not drawn), and the
    * box size in cells along x, y and z.
    */
   public int[] modelData;
   public int spriteCount;
   /**
    * Four ints per sprite: x, y and z in 16.16 cells, then the item kind, where 0 means removed.
    */
   public int[] spriteInfo;
   public static Texture[] textures;
   /**
    * -1 when idle. removeModel sets it to 0, and render3D then draws flying debris for 20 frames
    * before setting it back to -1.
    */
   public int flashTimer;
   /**
    * -1 until the first frame of a fatal fall. updatePhysics raises it during action -111, and
    * render3D draws falling drops from its value.
    */
   public int shakeTimer;
   /**
    * fadeLevel counts up during the end-of-run clear animation, and once it reaches 16 the 3D
    * scene is replaced by white; fadeMode 1 or 2 picks the overlay drawn over it.
    */
   public int fadeLevel;
   public int fadeMode;
   /**
    * One grey level per block type 1 to 6, indexed by type - 1 for the body shade in render3D.
    */
   public static byte[] colorTable;
   public static byte[] bodyVertices;
   public static byte[] bodyIndices;
   public static byte[] wallVertices;
   public static byte[] wallIndices;
   public static byte[] flagVertices;
   public static byte[] flagIndices;
   public static byte[] tileVertices;
   public static byte[] tileIndices;
   public static byte[] spriteVertices;
   public static byte[] spriteUvs;
   public static byte[] spriteIndices;
   public static byte[] capVertices;
   public static byte[] capUvs;
   public static byte[] capIndices;
   public static byte[] shadowVertices;
   /**
    * True while saveLevelData settles pending moves; processEvents then leaves finished events at
    * zero frames and chains no new moves.
    */
   public boolean saving;
   /**
    * hasHint shows the keypad icon during tutorial demos. hintIndex is the highest key index
    * pressed in the first update that saw any key, or -1 before that.
    */
   public boolean hasHint;
   public int hintIndex;
   public int moveCount;
   /**
    * Lives lost on the current level; each one cuts the move bonus to three quarters when the
    * level is cleared.
    */
   public int retries;
   public int gemsLeft;
   /**
    * 1 to 30 in normal play, 90 to 95 for the demo levels that levelSequence names.
    */
   public int currentLevel;
   /**
    * Goes to -1 when a life is lost with none left, which ends the game.
    */
   public int lives;
   public int score;
   /**
    * Extra levels beyond 25 that are open for play; each kind 16 item raises it by one.
    */
   public int unlockedLevels;
   /**
    * 0 while the level runs, 1 after a fall out of the grid, 2 when the last gem is taken, and 16
    * or 24 when that item kind ends the level.
    */
   public int endState;
   /**
    * -1 while the player drops in at level start, 0 for the normal following view, 1 for free
    * look.
    */
   public int cameraMode;
   /**
    * Free-look angles, changed in steps of 5 << 16 and kept between -45 << 16 and 45 << 16.
    */
   public int cameraYaw;
   public int cameraPitch;
   /**
    * Player position in 16.16 cells; the current cell is the value rounded to the nearest whole
    * cell, (v + 32768) >> 16.
    */
   public int playerX;
   public int playerY;
   public int playerZ;
   /**
    * Quarter turns in 16.16, from 0 up to just under 4 << 16. Turning adds rotSpeed every frame,
    * and the value snaps to a whole quarter when an action ends.
    */
   public int playerRot;
   /**
    * Per-frame deltas. updatePhysics first stores the whole-move totals in them and then divides
    * them by the animation length.
    */
   public int rotSpeed;
   public int stepY;
   public int stepLength;
   public int stepX;
   public int stepZ;
   /**
    * Frames left in the current action; a new action is chosen only once this reaches 0.
    */
   public int animLength;
   /**
    * The current action code: 0 idle, small positive values for player moves, negative values for
    * falls, and 82 for the idle animation, whose bit 6 lets any key cut it short.
    */
   public int nextAction = 0;
   public long idleTimer;
   public int animPos;
   public int animIndex;
   public static byte[][] animations;
   /**
    * One byte per cell at x + (z << 4) + (y << 8), covering 16×16 cells on 8 layers. Bits 0–2 hold
    * the block type, bits 3–5 the item kind (40 marks the player), both top bits mark a moving
    * platform and bit 7 alone marks a track cell.
    */
   public static byte[] gridCells;
   /**
    * The low 11 bits hold 1 + the index of the cell's model or sprite, with 0 meaning none; 2048
    * marks content in motion and 4096 says the index names a sprite.
    */
   public static short[] gridFlags;
   /**
    * The player marker's cell and facing as read from level data; loadLevel and loadProgress place
    * the player there.
    */
   public byte startX;
   public byte startY;
   public byte startZ;
   public byte startRot;
   /**
    * The cell that currently carries the player marker 40 in gridCells; updateCursor moves it.
    */
   public byte cursorX;
   public byte cursorY;
   public byte cursorZ;
   /**
    * Number of cells with block bits set; readLevelData sizes modelData and events from it.
    */
   public static int blockCount;
   public int itemCount;
   public int gemCount;
   /**
    * The reference move count from level data, used for the move bonus.
    */
   public short par;
   public boolean onPlatform = false;
   /**
    * 1 + the model index of the platform that the player stands on or is heading for.
    */
   public int platformIndex;
   /**
    * The landing cell found by findPath; chooseAction may replace it with 1 + a model index before
    * action 15 reads it.
    */
   public int lastIndex;
   /**
    * The shared cursor of readBits and writeBits; both callers reset it before starting a new
    * stream.
    */
   public byte bitPos;
   public byte bitBuffer;
   /**
    * 13 grid masks, one per object kind in the level data; kinds 5 to 8 are single placed objects,
    * the rest are per-layer bitmaps.
    */
   public static byte[] bitMasks;
   /**
    * One entry per level record, giving its length in bytes including the leading level-number
    * byte.
    */
   public static short[] skipTable;
   /**
    * Eight ints per queued move, in the layout described at processEvents; readLevelData sizes it
    * and eventCount counts the entries in use.
    */
   public int[] events;
   public int eventCount;
   /**
    * True when this level's extra life has already been taken, either because the KLP store lists
    * the level or because it was picked up in this attempt; readLevelData then leaves out kind 32.
    */
   public boolean lifeTaken = false;
   public static byte[] levelData;

   public KKM() {
      // Thirteen key slots, 0 to 12, matching the loops in consumeKeys.
      this.keysPressed = new boolean[13];

      for(int key = 0; key < 13; key++) {
         this.keysPressed[key] = false;
      }
   }

   /**
    * Restores the options, loads sounds, builds the canvas and shows the splash. Every call,
    * including a resume after pauseApp, repeats all of this and schedules a GameTickTask on a new
    * Timer every 100 ms, because pauseApp cancels the old Timer and a cancelled Timer cannot take
    * new tasks.
    */
   public void startApp() throws MIDletStateChangeException {
      try {
         try {
            RecordStore store = RecordStore.openRecordStore("OPT", false);
            // The OPT record holds three bytes: sound on, lights on, and savedLevel. If the store
            // is missing, the catch below restores the defaults.
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            if (record[0] == 1) {
               this.sfxOn = true;
            } else {
               this.sfxOn = false;
            }

            if (record[1] == 1) {
               this.lightsOn = true;
            } else {
               this.lightsOn = false;
            }

            this.savedLevel = record[2];
         } catch (Exception e) {
            this.sfxOn = true;
            this.lightsOn = true;
            this.savedLevel = 1;
         }

         DeviceControl.setLights(0, this.lightsOn ? 100 : 0);
         InputStream stream = this.openDataStream(0);
         this.sounds = new Sound[12];

         for(int index = 0; index < this.sounds.length; index++) {
            // Each clip has a 16-bit little-endian length in front of it; for example, bytes 0x10
            // then 0x02 give 0x0210 = 528 bytes.
            byte[] data = new byte[(short)(stream.read() | (stream.read() & 255) << 8)];
            stream.read(data);
            this.sounds[index] = new Sound(data, 1);
            this.sounds[index].setGain(100);
         }

         stream.close();
         this.display = Display.getDisplay(this);
         this.gameCanvas = new GameCanvas(this);
         this.setGameState((byte)0);
         // On the first start, paused is false and the canvas is shown at once; after a pause the
         // display is left as it was, and paused is cleared only afterwards.
         if (!this.paused) {
            this.display.setCurrent(this.gameCanvas);
         }

         this.gameCanvas.releaseKeys();
         this.paused = false;
         this.timer = new Timer();
         this.timer.schedule(new GameTickTask(this), 0L, 100L);
      } catch (Exception e) {
      }
   }

   /**
    * Runs on the first splash update. It reads the texts, animations, level data, player frames,
    * mesh arrays and bitmaps, sets up the 3D context and fonts, and restores the high scores. Each
    * block swallows its own errors, so a missing part leaves its fields null or zero.
    */
   public void loadResources() {
      try {
         Class type = this.getClass();
         InputStream textSource;

         try {
            // Looks for a text resource named after the full locale, then after its first two
            // letters, then falls back to /en; for example, a locale of five characters tries both
            // forms before /en.
            String locale = System.getProperty("microedition.locale");
            textSource = type.getResourceAsStream("/" + locale);
            if (textSource == null && locale.length() > 2) {
               textSource = type.getResourceAsStream("/" + locale.substring(0, 2));
            }

            if (textSource == null) {
               textSource = type.getResourceAsStream("/en");
            }
         } catch (Exception e) {
            textSource = type.getResourceAsStream("/en");
         }

         DataInputStream textStream = new DataInputStream(textSource);
         this.strings = new String[27];

         for(int index = 0; index < 27; index++) {
            this.strings[index] = textStream.readUTF();
         }

         textStream.close();

         try {
            InputStream animStream = this.openDataStream(1972);
            // A count byte, then for each animation a length byte followed by that many frame
            // bytes, which become playerFrame values.
            animations = new byte[animStream.read()][];

            for(int index = 0; index < animations.length; index++) {
               animations[index] = new byte[animStream.read()];
               animStream.read(animations[index]);
            }

            animStream.close();
         } catch (Exception e) {
         }

         gridCells = new byte[2048];
         gridFlags = new short[2048];

         try {
            InputStream levelStream = type.getResourceAsStream("/MBF");
            // The MBF resource holds 13 masks, a level count, one skip byte per level, and then
            // the level records. The record area is sized 1314 - (13 + 1 + count) bytes, so the
            // resource is taken to be 1314 bytes long.
            bitMasks = new byte[13];
            levelStream.read(bitMasks);
            int levelTotal = levelStream.read();
            skipTable = new short[levelTotal];

            for(int index = 0; index < skipTable.length; index++) {
               // Skip lengths are single bytes, so no record can be longer than 255 bytes.
               skipTable[index] = (short)levelStream.read();
            }

            levelData = new byte[1314 - (14 + levelTotal)];
            levelStream.read(levelData);
            levelStream.close();
         } catch (Exception e) {
         }

         InputStream pixelStream = type.getResourceAsStream("/i");
         // Frame sheet and alpha sheet for drawPlayer, each read as 8200 bytes.
         playerPixels = new byte[8200];
         pixelStream.read(playerPixels);
         pixelStream.close();
         InputStream alphaStream = type.getResourceAsStream("/a");
         playerMask = new byte[8200];
         alphaStream.read(playerMask);
         alphaStream.close();
         // Fixed-size mesh arrays are read back to back from the same stream, so these reads must
         // keep both their order and their lengths.
         InputStream meshStream = this.openDataStream(554);
         colorTable = new byte[6];
         meshStream.read(colorTable);
         spriteIndices = new byte[12];
         meshStream.read(spriteIndices);
         spriteUvs = new byte[8];
         meshStream.read(spriteUvs);
         spriteVertices = new byte[12];
         meshStream.read(spriteVertices);
         capIndices = new byte[12];
         meshStream.read(capIndices);
         bodyIndices = new byte[36];
         meshStream.read(bodyIndices);
         flagIndices = new byte[6];
         meshStream.read(flagIndices);
         bodyVertices = new byte[24];
         meshStream.read(bodyVertices);
         flagVertices = new byte[12];
         meshStream.read(flagVertices);
         wallIndices = new byte[72];
         meshStream.read(wallIndices);
         tileIndices = new byte[12];
         meshStream.read(tileIndices);
         wallVertices = new byte[60];
         meshStream.read(wallVertices);
         tileVertices = new byte[18];
         meshStream.read(tileVertices);
         capUvs = new byte[8];
         meshStream.read(capUvs);
         capVertices = new byte[12];
         meshStream.read(capVertices);
         shadowVertices = new byte[9];
         meshStream.read(shadowVertices);
         fontImage = this.readImage(meshStream);
         spriteData = new byte[23][];

         // Each bitmap starts with a 16-bit width and height, of which only the low bytes are
         // kept, followed by (width >> 3) * height bytes; a 16×14 bitmap, for example, takes 2 *
         // 14 = 28 bytes.
         for(int index = 0; index < 23; index++) {
            byte width = (byte)meshStream.read();
            meshStream.read();
            byte height = (byte)meshStream.read();
            meshStream.read();
            meshStream.read(spriteData[index] = new byte[(width >> 3) * height]);
         }

         iconImage = this.readImage(meshStream);
         cursorImage = this.readImage(meshStream);
         meshStream.close();
         // The buffer and viewport are 96×65, the same area that paintGame clears and clips to.
         this.m3d = M3D.createInstance();
         this.m3d.setupBuffers(1 | 32, 96, 65);
         this.m3d.clearColor4ub((byte)-1, (byte)-1, (byte)-1, (byte)-1);
         this.m3d.enable(2929);
         this.m3d.enable(2884);
         this.m3d.cullFace(1029);
         this.m3d.viewport(0, 0, 96, 65);
         this.m3d.matrixMode(5889);
         this.m3d.frustumxi(-196608, 196608, -133120, 133120, 196608, 65536000);
         this.m3d.enableClientState(32888);
         this.m3d.matrixMode(5888);
         this.m3d.enableClientState(32884);

         try {
            RecordStore store = RecordStore.openRecordStore("MKK", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream scoreStream = new ByteArrayInputStream(record);
            // Two 16-bit big-endian scores. If the store is missing, both stay 0, and paintGame
            // then hides the second box.
            this.highScore = (scoreStream.read() << 8) + scoreStream.read();
            this.secondScore = (scoreStream.read() << 8) + scoreStream.read();
         } catch (Exception e) {
         }

         this.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         this.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         // Four textures; render3D picks one by item kind, using (kind >> 3) - 1 for kinds 8, 16,
         // 24 and 32.
         textures = new Texture[4];
         InputStream textureStream = this.openDataStream(4095);

         try {
            textures[0] = new Texture(3553, 32832, this.readImage(textureStream));
            textures[1] = new Texture(3553, 32832, this.readImage(textureStream));
            textures[2] = new Texture(3553, 32832, this.readImage(textureStream));
            textures[3] = new Texture(3553, 32832, this.readImage(textureStream));
         } catch (Exception e) {
         }

         textureStream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Detaches the current lcdui screen. It must run before another screen or the canvas is shown,
    * so that the back and next commands are never attached twice, and when the canvas is current
    * it forces a full repaint and drops held keys.
    */
   public void resetScreen() {
      this.sfxChoice = null;
      this.lightsChoice = null;
      if (this.currentScreen != null) {
         try {
            this.currentScreen.removeCommand(this.backCommand);
         } catch (Exception e) {
         }

         try {
            this.currentScreen.removeCommand(this.nextCommand);
         } catch (Exception e) {
         }
      }

      if (this.display.getCurrent() == this.gameCanvas) {
         this.needRedraw = true;
         this.gameCanvas.releaseKeys();
      }

      this.currentScreen = null;
   }

   /**
    * Builds and shows the lcdui screen for a menu code. Settings are written when leaving screen
    * 27 and progress when opening the pause menu, both before menuState changes, since the check
    * depends on the old value.
    */
   public synchronized void showScreen(byte state) {
      if (this.menuState == 27) {
         this.saveSettings();
      }

      if (state == 24) {
         this.saveProgress();
      }

      this.menuState = state;
      this.resetScreen();
      switch(state) {
         case 24: {
            // The pause title fills %N with the lives left.
            List list = new List(this.formatString(this.strings[17], String.valueOf(this.lives)), List.IMPLICIT);
            list.append(this.strings[18], null);
            // With no lives left the second entry shows string 21 instead of 19, but choosing it
            // still calls loseLife, which then ends the game.
            list.append(this.strings[this.lives == 0 ? 21 : 19], null);
            list.append(this.strings[20], null);
            this.currentScreen = list;
            break;
         }
         case 26: {
            this.animFrame = 0;
            ++this.levelStep;
            this.demoLoaded = false;
            // levelStep counts from 1, so once it passes the last step of levelSequence the
            // tutorial returns to the main menu.
            if (this.levelStep > levelSequence.length) {
               this.showScreen((byte)25);
               break;
            }

            byte step;
            // A negative step loads demo level -step in state 5; for example, -92 loads level 92
            // with a scripted key press.
            if ((step = levelSequence[this.levelStep - 1]) < 0) {
               this.animFrame = 1;
               this.setGameState((byte)5);
               this.enterMode((byte)2);
               this.loadLevel(-step);
               this.demoLoaded = true;
               // Every demo except the last one shows the keypad hint.
               if (step != -95) {
                  this.hasHint = true;
               }
               break;
            }

            this.menuState = 26;
            this.screenState = 4;
            Form form = new Form(this.strings[3]);
            form.append(this.strings[step]);
            this.currentScreen = form;
            this.currentScreen.addCommand(this.nextCommand);
            break;
         }
         case 27: {
            this.screenState = -1;
            Form form = new Form(this.strings[22]);
            this.sfxChoice = new ChoiceGroup(this.strings[24], ChoiceGroup.EXCLUSIVE);
            this.sfxChoice.append(this.strings[25], null);
            this.sfxChoice.append(this.strings[26], null);
            // Index 1 of each group means on, which is how itemStateChanged reads it.
            this.sfxChoice.setSelectedIndex(this.sfxOn ? 1 : 0, true);
            form.append(this.sfxChoice);
            this.lightsChoice = new ChoiceGroup(this.strings[23], ChoiceGroup.EXCLUSIVE);
            this.lightsChoice.append(this.strings[25], null);
            this.lightsChoice.append(this.strings[26], null);
            this.lightsChoice.setSelectedIndex(this.lightsOn ? 1 : 0, true);
            form.append(this.lightsChoice);
            form.setItemStateListener(this);
            this.currentScreen = form;
            break;
         }
         case 28: {
            List list = new List(this.strings[1], List.IMPLICIT);
            list.append(this.formatString(this.strings[4], "1"), null);
            list.append(this.formatString(this.strings[4], String.valueOf(this.savedLevel)), null);
            this.currentScreen = list;
            break;
         }
         default: {
            this.screenState = -1;
            List list = new List("Munkiki's Castles", List.IMPLICIT);

            try {
               // The continue entry comes first only when the KKM store exists, and hasSaveRecord
               // tells commandAction to shift the chosen index by one.
               RecordStore.openRecordStore("KKM", false).closeRecordStore();
               list.append(this.strings[0], null);
               this.hasSaveRecord = true;
            } catch (Exception e) {
               this.hasSaveRecord = false;
            }

            list.append(this.strings[1], null);
            list.append(this.strings[2], null);
            list.append(this.strings[3], null);
            list.append(this.strings[22], null);
            this.currentScreen = list;
            break;
         }
      }

      if (this.currentScreen != null) {
         // Every menu gets the back command, which returns to the main menu or exits from it.
         this.currentScreen.addCommand(this.backCommand);
         this.currentScreen.setCommandListener(this);
         this.display.setCurrent(this.currentScreen);
      }
   }

   public void itemStateChanged(Item item) {
      // Both groups offer two entries, and index 1 stands for on.
      ChoiceGroup group = (ChoiceGroup)item;
      boolean enabled = false;
      if (group.isSelected(1)) {
         enabled = true;
      }

      if (item == this.sfxChoice) {
         this.sfxOn = enabled;
         if (this.sfxOn) {
            // Turning sound on plays clip 0 as a preview.
            this.playSound(0);
         }
      }

      if (item == this.lightsChoice) {
         this.lightsOn = enabled;
         DeviceControl.setLights(0, this.lightsOn ? 100 : 0);
      }
   }

   /**
    * Back exits from the main menu and returns to the main menu from anywhere else. Next advances
    * the tutorial. A list selection is handled according to the menu now shown.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command == this.backCommand) {
         if (this.menuState == 25) {
            this.exiting = true;
            this.resetBoard(false, false);
            this.destroyApp(true);
            this.notifyDestroyed();
         } else {
            this.showScreen((byte)25);
         }
      }

      if (command == this.nextCommand) {
         this.showScreen((byte)26);
      }

      if (command == List.SELECT_COMMAND) {
         int selected = ((List)displayable).getSelectedIndex();
         switch(this.menuState) {
            case 24:
               switch(selected) {
                  // Pause menu: 0 resumes play, 1 gives up a life and restarts the level, 2 goes
                  // to the main menu.
                  case 0:
                     this.enterMode((byte)2);
                     break;
                  case 1:
                     this.loseLife();
                     break;
                  case 2:
                     this.showScreen((byte)25);
                     break;
                  default:
                     break;
               }
               break;
            case 25:
               // the "continue" entry is only present when a saved game exists
               if (this.hasSaveRecord) {
                  --selected;
               }

               // After the shift, -1 is continue, 0 new game, 1 high scores, 2 tutorial and 3
               // settings.
               switch(selected) {
                  case -1:
                     // An animFrame of 0 makes setGameState load the saved game rather than start
                     // a new one.
                     this.animFrame = 0;
                     this.setGameState((byte)2);
                     this.enterMode((byte)2);
                     break;
                  case 0:
                     // The level choice appears only when a later level has been reached before;
                     // otherwise the new game starts at once from level 1.
                     if (this.savedLevel > 1) {
                        this.showScreen((byte)28);
                        break;
                     }

                     this.animFrame = 1;
                     this.setGameState((byte)2);
                     this.enterMode((byte)0);
                     break;
                  case 1:
                     this.setGameState((byte)3);
                     break;
                  case 2:
                     this.levelStep = 0;
                     this.showScreen((byte)26);
                     break;
                  case 3:
                     this.showScreen((byte)27);
                     break;
                  default:
                     break;
               }
               break;
            case 28:
               // Entry 0 restarts from level 1, and entry 1 keeps savedLevel.
               if (selected == 0) {
                  this.savedLevel = 1;
               }

               this.animFrame = 1;
               this.setGameState((byte)2);
               this.enterMode((byte)0);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Leaving during play saves progress, and if live play was running the pause menu is shown for
    * the return. The timer is cancelled in every case, and startApp schedules a new one.
    */
   public void pauseApp() {
      if (!this.paused && this.screenState == 2) {
         this.saveProgress();
         if (this.subState == 2) {
            this.showScreen((byte)24);
         }
      }

      this.paused = true;
      this.timer.cancel();
   }

   /**
    * Saves through pauseApp, then frees the 3D buffers.
    */
   public void destroyApp(boolean unconditional) {
      this.pauseApp();
      this.resetBoard(false, true);
      this.timer.cancel();
   }

   /**
    * Switches the play phase and prepares the images or values that phase paints; it also brings
    * the canvas back if a menu is on show.
    */
   public synchronized void enterMode(byte mode) {
      if (this.menuState != 0) {
         this.menuState = 0;
         this.resetScreen();
         this.display.setCurrent(this.gameCanvas);
      }

      this.subState = mode;
      switch(mode) {
         case 0:
            this.needRedraw = true;
            this.images[0] = this.createTextImage("(" + this.strings[15] + ")", 0);
            // Centres the text vertically. A 40-pixel-high image gives -((65 - 40) >> 1) = -12, so
            // it is drawn at y 12; a 100-pixel image gives +18, which is clamped to 0 so that
            // scrolling starts at the top.
            this.animFrame = -(65 - this.images[0].getHeight() >> 1);
            if (this.animFrame > 0) {
               this.animFrame = 0;
            }

            // One less than the level to play, because the map phase increments currentLevel
            // before loading.
            this.currentLevel = this.savedLevel - 1;
            break;
         case 1:
            this.needRedraw = true;
            this.images[1] = this.createTextImage(this.formatString(this.strings[4], String.valueOf(this.currentLevel)), 1);
            // Every fifth level below 25 uses string 6 instead of 5 for the gem line; level 10
            // uses 6, while level 25 uses 5.
            this.images[0] = this.createTextImage(this.formatString(this.strings[this.currentLevel % 5 == 0 && this.currentLevel < 25 ? 6 : 5], String.valueOf(this.gemsLeft)), 0);
            // The extra 14 pixels leave room for the title bar above the text.
            this.animFrame = -(65 - this.images[0].getHeight() - 14 >> 1);
            if (this.animFrame > 0) {
               this.animFrame = 0;
            }
            break;
         case 4:
            // Clearing a level makes the following one the saved start level, at most 30, and
            // writes it to OPT at once.
            this.savedLevel = this.currentLevel + 1;
            if (this.savedLevel > 30) {
               this.savedLevel = 30;
            }

            this.saveSettings();
            this.images[0] = this.readImage(2143);
            this.needRedraw = true;
            this.animFrame = 0;
            break;
         case 5:
            try {
               // The last playable level: 25 plus every extra level unlocked so far.
               int lastLevel = 25 + this.unlockedLevels;
               this.images[0] = this.readImage(2143);
               this.images[1] = Image.createImage(96, 65);
               Graphics map = this.images[1].getGraphics();
               map.drawLine(3, 51, 6, 54);
               map.drawLine(7, 54, 10, 51);
               int arches = lastLevel > 25 ? 3 : 2;
               // The top arches are clipped to 65 pixels wide when exactly one extra level is open
               // and run the full width otherwise.
               map.setClip(0, 0, lastLevel == 26 ? 65 : 96, 9);

               for(int arch = 0; arch < arches; ++arch) {
                  map.drawArc(3 + 26 * arch, 1, 21, 21, 0, 180);
                  map.drawArc(10 + 26 * arch, 6, 7, 7, 0, 180);
               }

               map.setClip(0, 42, 96, 51);

               for(int arch = 0; arch < 2; ++arch) {
                  map.drawArc(16 + 26 * arch, 29, 21, 21, 180, 180);
                  map.drawArc(23 + 26 * arch, 38, 7, 7, 180, 180);
               }

               map.setClip(0, 0, 96, 65);

               for(int column = 0; column < 5; ++column) {
                  int bottom = column == 0 ? 51 : 41;
                  map.drawLine(3 + column * 13, 9, 3 + column * 13, bottom);
                  map.drawLine(10 + column * 13, 9, 10 + column * 13, bottom);
               }

               if (lastLevel == 25) {
                  map.drawLine(55, 9, 55, 1);
                  map.drawLine(62, 9, 62, 1);
                  map.drawLine(55, 1, 62, 1);
               } else if (lastLevel == 26) {
                  map.drawLine(64, 1, 75, 1);
                  map.drawLine(64, 6, 75, 6);
                  map.drawLine(75, 1, 75, 6);
               } else {
                  // The open column is drawn taller as more levels unlock; for example, lastLevel
                  // 27 gives a top at 270 - 251 = 19.
                  int top = lastLevel * 10 - 251;
                  map.drawLine(68, 9, 68, top);
                  map.drawLine(75, 9, 75, top);
                  map.drawLine(68, top, 75, top);
               }

               // Marks every completed level along a path of five-level columns 13 pixels apart,
               // going up in even groups and down in odd ones. Level 6, for example, has row 1 and
               // x 15, and y 32 is mirrored to 44 - 32 = 12.
               for(int level = this.currentLevel - 1; level >= 0; --level) {
                  int row = level % 5;
                  int x = level / 5 * 13 + 2;
                  int y = 42 - row * 10;
                  if (level % 10 > 4) {
                     y = 44 - y;
                  }

                  if (row == 4 && row != 29) {
                     ++x;
                  } else if (row == 0 && level != 0) {
                     --x;
                  }

                  map.setClip(x, y, 11, 9);
                  map.drawImage(this.images[0], x, y - 53, Graphics.TOP | Graphics.LEFT);
               }

               for(int extra = 0; extra < this.unlockedLevels; ++extra) {
                  int y = 1 + extra * 10;
                  map.setClip(80, y, 14, 10);
                  // Extra levels share a column at x 80, each drawn from one of two image offsets
                  // according to whether currentLevel has reached that extra level.
                  map.drawImage(this.images[0], 80 - (this.currentLevel < 26 + extra ? 0 : 13), y - 13, Graphics.TOP | Graphics.LEFT);
               }
            } catch (Exception e) {
            }

            this.needRedraw = true;
            this.animFrame = 0;
            break;
         case 7: {
            this.savedLevel = this.currentLevel;
            this.saveSettings();
            this.playSound(6);
            // A game lost on lives starts its animation at 0 with the slide-in, while a finished
            // run starts at 20 and goes straight to the totals.
            this.animFrame = this.lives < 0 ? 0 : 20;
            int completed = this.currentLevel;
            if (this.lives < 0) {
               --completed;
            }

            // Completed levels are scaled so that 30 give 90, with one point added per 1000 score;
            // finishing level 30 with 12345 points gives 90 + 12 = 102.
            int percent = completed * 90 / 30 + this.score / 1000;
            this.images[0] = this.readImage(2659);
            this.images[1] = this.createTextImage(String.valueOf(percent) + "%", 2);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Switches the top-level canvas state. Leaving play or a demo first drops the model and sprite
    * tables, and entering play or a demo builds the level through startLevel.
    */
   public synchronized void setGameState(byte state) {
      if (this.screenState == 2 || this.screenState == 5) {
         this.resetBoard(false, false);
      }

      if (this.menuState != 0) {
         this.menuState = 0;
         this.resetScreen();
         this.display.setCurrent(this.gameCanvas);
      }

      this.screenState = state;
      this.needRedraw = true;
      switch(this.screenState) {
         case 0:
            this.images[0] = this.readImage(3311);
            this.playSound(10);
            break;
         case 2:
         case 5:
            // An animFrame of 1 means a new game or a demo start, which also clears the retry
            // count.
            this.startLevel(this.animFrame == 1);
            if (this.animFrame == 1) {
               this.retries = 0;
            }

            this.clearScene();
            break;
         case 3:
            this.animFrame = 0;
            this.images[0] = this.readImage(2143);
            break;
         default:
            break;
      }
   }

   /**
    * Clears every key flag and reports whether any was set; callers use it both as "any key
    * pressed" and to discard input.
    */
   public boolean consumeKeys() {
      boolean anyKey = false;

      for(int key = 0; key < 13; key++) {
         anyKey |= this.keysPressed[key];
         this.keysPressed[key] = false;
      }

      return anyKey;
   }

   /**
    * With lives left, restarts the current level and records in KLP any extra life taken in this
    * attempt, so the life does not come back. With none left, lives drops to -1 and the end screen
    * follows.
    */
   public void loseLife() {
      if (this.lives > 0) {
         --this.lives;
         ++this.retries;
         if (this.lifeTaken) {
            try {
               RecordStore store = RecordStore.openRecordStore("KLP", true);
               byte[] record = new byte[1];
               record[0] = (byte)this.currentLevel;
               store.addRecord(record, 0, record.length);
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

         this.loadLevel(this.currentLevel);
         this.enterMode((byte)1);
      } else {
         --this.lives;
         this.enterMode((byte)7);
      }
   }

   /**
    * Advances the game by one step unless it is exiting, paused or behind a menu. It runs the
    * splash, high-score and demo timers, then the current play phase, and finally releases the
    * canvas keys so that each press counts once.
    */
   public synchronized void updateGame() {
      if (this.exiting) {
         return;
      }

      if (this.paused) {
         return;
      }

      if (this.menuState != 0) {
         return;
      }

      // Key 12 opens the main menu outside play and the pause menu during live play; in the other
      // play phases it is left for later code to clear.
      if (this.keysPressed[12]) {
         if (this.screenState != 2) {
            this.keysPressed[12] = false;
            this.showScreen((byte)25);
            return;
         }

         if (this.subState == 2) {
            this.keysPressed[12] = false;
            this.showScreen((byte)24);
            return;
         }
      }

      update: {
         switch(this.screenState) {
            case 0:
               // The first splash update loads all resources, and the splash then lasts until a
               // key is pressed or 25 updates have passed.
               if (this.animFrame == 0) {
                  this.loadResources();
               }

               if (!this.consumeKeys() && ++this.animFrame <= 25) {
                  break update;
               }

               this.showScreen((byte)25);
               break update;
            case 2:
               break;
            case 3:
               // The high-score screen closes on a key or after 64 updates.
               if (!this.consumeKeys() && ++this.animFrame != 64) {
                  break update;
               }

               this.showScreen((byte)25);
               break update;
            case 5:
               // tutorial demo: the level plays with one scripted key press
               if (this.demoLoaded) {
                  this.animFrame = 1;
                  this.demoLoaded = false;
               }

               ++this.animFrame;
               // A user's key 5, or more than 50 frames, ends the demo. Until then every other key
               // except 12 is cleared each frame, so the player moves only on the scripted press.
               if (!this.keysPressed[5] && this.animFrame <= 50) {
                  for(int key = 0; key < 12; key++) {
                     this.keysPressed[key] = false;
                  }

                  // At frame 15 one key is pressed by script, picked by levelStep; for example,
                  // levelStep 6 (step -91) presses scriptedKeys[5] = 5. Only the odd positions of
                  // that array hold keys, because only those steps are demos.
                  if (this.animFrame == 15) {
                     byte[] scriptedKeys = new byte[]{-1, -1, -1, 2, -1, 5, -1, 0, -1, 2, -1, 5, -1, 3, -1, -1};
                     this.keysPressed[scriptedKeys[this.levelStep - 1]] = true;
                  }
                  break;
               }

               this.keysPressed[5] = false;
               this.showScreen((byte)26);
               break update;
            default:
               break update;
         }

         // Text longer than the screen scrolls 8 pixels per key, stopping at the top and at the
         // last full screen.
         if (this.subState == 0 || this.subState == 1) {
            int top = this.subState == 1 ? 14 : 0;
            if (this.images[0].getHeight() > 65 - top) {
               if (this.keysPressed[2]) {
                  this.needRedraw = true;
                  this.animFrame -= 8;
                  if (this.animFrame < 0) {
                     this.animFrame = 0;
                  }

                  this.keysPressed[2] = false;
               }

               if (this.keysPressed[8]) {
                  // For example, a 100-pixel image under the 14-pixel title can scroll to 100 + 14
                  // - 65 = 49.
                  int maxScroll = this.images[0].getHeight() + top - 65;
                  this.needRedraw = true;
                  this.animFrame += 8;
                  if (this.animFrame > maxScroll) {
                     this.animFrame = maxScroll;
                  }

                  this.keysPressed[8] = false;
               }
            }
         }

         switch(this.subState) {
            case 0:
               if (this.consumeKeys()) {
                  this.enterMode((byte)5);
               }
               break;
            case 1:
               if (this.consumeKeys()) {
                  // A key leaves the title and runs one physics step at once, so the press is not
                  // lost.
                  this.enterMode((byte)2);
                  this.updatePhysics();
               }
               break;
            case 2:
               this.updatePhysics();
               if (this.screenState == 5) {
                  // A scripted key 5 is cleared after use, so that the next update does not take
                  // it as the user's key for ending the demo.
                  this.keysPressed[5] = false;
               }

               if (this.endState == 1) {
                  this.loseLife();
                  break;
               }

               // Demo levels are numbered 90 and up and skip the bonus tally.
               if (this.endState != 0 && this.currentLevel < 90) {
                  this.animFrame = 0;
                  this.enterMode((byte)3);
                  // A key item gives 500. A warp gives 400 for each level up to the next multiple
                  // of five; at level 12, for example, (5 - 2) * 400 = 1200.
                  this.keyBonus = this.endState == 16 ? 500 : 0;
                  this.warpBonus = this.endState == 24 ? (5 - this.currentLevel % 5) * 400 : 0;
                  if (this.warpBonus + this.keyBonus == 0 && this.par < this.moveCount) {
                     // When no other bonus applies, the move bonus scales from 200 down toward 10
                     // as moves exceed the par. For example, par 10 with 20 moves
                     // gives 190*10/30 + 10 = 73.
                     this.moveBonus = 190 * this.par / (2 * this.moveCount - this.par) + 10;
                  } else {
                     this.moveBonus = 200;
                  }

                  // Each retry cuts the move bonus to three quarters with integer truncation; for
                  // example, 200 becomes 150 and then 112.
                  while(this.retries > 0) {
                     this.moveBonus = this.moveBonus * 3 >> 2;
                     --this.retries;
                  }

                  if (this.currentLevel < 26) {
                     this.moveBonus >>= 1;
                  }

                  // Only clearing level 30 adds the final 400.
                  this.finalBonus = this.currentLevel == 30 ? 400 : 0;
               }
               break;
            case 3: {
               int duration = 38;
               // Clearing the last open level runs the longer animation with the fade overlay,
               // which becomes fadeMode 2 on level 30.
               if (25 + this.unlockedLevels == this.currentLevel) {
                  this.fadeLevel = this.animFrame;
                  this.fadeMode = this.currentLevel == 30 ? 2 : 1;
                  duration = 58;
               }

               this.animIndex = 11;
               this.updatePhysics();
               if (this.lightsOn) {
                  // While lights are enabled, the backlight blinks between 0 and 20 every four
                  // frames.
                  DeviceControl.setLights(0, (this.animFrame & 4) * 5);
               }

               if (++this.animFrame > duration) {
                  this.enterMode((byte)4);
               }
               break;
            }
            case 4:
               this.needRedraw = true;
               // After an 8-frame pause, bonuses move into the score one at a time through
               // takeScore, and emptying one resets animFrame to give another pause.
               if (++this.animFrame > 8) {
                  if (this.moveBonus > 0) {
                     if ((this.moveBonus = this.takeScore(this.moveBonus)) == 0) {
                        this.animFrame = 0;
                     }
                     break;
                  }

                  if (this.keyBonus > 0) {
                     if ((this.keyBonus = this.takeScore(this.keyBonus)) == 0) {
                        this.animFrame = 0;
                     }
                     break;
                  }

                  if (this.warpBonus > 0) {
                     if ((this.warpBonus = this.takeScore(this.warpBonus)) == 0) {
                        this.animFrame = 0;
                        // Marks an ongoing warp, so that the map phase skips levels until the next
                        // multiple of five.
                        this.warpBonus = -100;
                     }
                     break;
                  }

                  if (this.finalBonus > 0) {
                     if ((this.finalBonus = this.takeScore(this.finalBonus)) == 0) {
                        this.animFrame = 0;
                     }
                     break;
                  }

                  if (this.animFrame > 20) {
                     // Twenty frames after the last bonus, the map follows if more levels are
                     // open; otherwise the run ends.
                     if (this.currentLevel < 25 + this.unlockedLevels) {
                        this.enterMode((byte)5);
                        break;
                     }

                     this.enterMode((byte)7);
                  }
               }
               break;
            case 5:
               // The map runs for 50 frames or until a key, and then the next level begins.
               if (!this.consumeKeys() && ++this.animFrame <= 50) {
                  break;
               }

               ++this.currentLevel;
               // After a warp, each level before the next fifth one is skipped with a bonus of
               // 100.
               if (this.warpBonus == -100 && this.currentLevel % 5 != 0) {
                  // For example, a warp taken on level 12 pays 100 for level 13 and 100 for 14,
                  // then loads 15; each tally turns warpBonus back into -100 until a fifth level
                  // is reached.
                  this.warpBonus = 100;
                  this.enterMode((byte)4);
                  break;
               }

               this.loadLevel(this.currentLevel);
               this.retries = 0;
               this.enterMode((byte)1);
               break;
            case 7:
               this.needRedraw = true;
               if (++this.animFrame > 50) {
                  // The new score pushes the old best into second place or replaces second place.
                  if (this.score > this.highScore) {
                     this.secondScore = this.highScore;
                     this.highScore = this.score;
                  } else if (this.score > this.secondScore) {
                     this.secondScore = this.score;
                  }

                  try {
                     try {
                        // A finished run deletes the saved game, so the continue entry disappears.
                        RecordStore.deleteRecordStore("KKM");
                     } catch (Exception e) {
                     }

                     try {
                        RecordStore.deleteRecordStore("MKK");
                     } catch (Exception e) {
                     }

                     RecordStore store = RecordStore.openRecordStore("MKK", true);
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     stream.write(this.highScore >> 8);
                     stream.write(this.highScore & 255);
                     stream.write(this.secondScore >> 8);
                     stream.write(this.secondScore & 255);
                     stream.close();
                     byte[] record = stream.toByteArray();
                     store.addRecord(record, 0, record.length);
                     store.closeRecordStore();
                  } catch (Exception e) {
                  }

                  this.showScreen((byte)25);
               }
               break;
            default:
               break;
         }
      }

      if (this.menuState == 0) {
         this.gameCanvas.releaseKeys();
      }
   }

   /**
    * Moves up to one step of the remaining bonus into score, 100, 10 or 1 depending on size, and
    * returns the rest; 250 takes seven calls: 100, 100, then five of 10.
    */
   public int takeScore(int remaining) {
      int amount = 1;
      if (remaining >= 100) {
         amount = 100;
      } else if (remaining >= 10) {
         amount = 10;
      }

      this.score += amount;
      return remaining - amount;
   }

   /**
    * Draws digits right to left, 10 pixels apart, ending at x. With showZero, all five digits are
    * drawn with leading zeros; without it, the loop stops after the last significant digit and 0
    * draws nothing. For example, 42 draws 2 at x and 4 at x - 10.
    */
   public void drawNumber(Graphics graphics, int value, int x, int y, boolean showZero) {
      if (value != 0 || showZero) {
         graphics.setFont(this.fonts[2]);

         for(int digit = 0; digit < 5; ++digit) {
            graphics.drawString(String.valueOf(value % 10), x - digit * 10, y, Graphics.TOP | Graphics.LEFT);
            value /= 10;
            if (value == 0 && !showZero) {
               return;
            }
         }
      }
   }

   public void paintGame(Graphics graphics) {
      graphics.setClip(0, 0, 96, 65);
      // A full white clear happens only when needRedraw is set, so phases that draw over their own
      // last frame must ask for it.
      if (this.needRedraw) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 96, 65);
         this.needRedraw = false;
      }

      graphics.setColor(0);
      if (this.menuState != 0) {
         return;
      }

      switch(this.screenState) {
         case 0:
            graphics.drawImage(this.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
         case 2:
            switch(this.subState) {
               case 0:
               case 1:
                  // animFrame is the scroll offset, and the level title takes the top 14 pixels in
                  // phase 1.
                  graphics.drawImage(this.images[0], 0, (this.subState == 1 ? 14 : 0) - this.animFrame, Graphics.TOP | Graphics.LEFT);
                  if (this.subState == 1) {
                     graphics.setColor(16777215);
                     graphics.fillRect(0, 0, 96, 13);
                     graphics.drawImage(this.images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                     graphics.setColor(0);
                     graphics.drawLine(0, 12, 100, 12);
                  }
                  break;
               case 2:
                  if (this.keysPressed[11]) {
                     this.keysPressed[11] = false;
                     // Paint runs while updateGame waits for it, so star is handed on as the right
                     // soft key and the next tick opens the pause menu.
                     this.keysPressed[12] = true;
                  }
                  break;
               case 4: {
                  // The tally screen shows the level title, the running score and the bonus now
                  // being paid, with its icon cut from images[0] by a clip.
                  Image title = this.createTextImage(this.formatString(this.strings[4], String.valueOf(this.currentLevel)), 1);
                  graphics.drawImage(title, 0, 96 - title.getWidth() >> 1, Graphics.TOP | Graphics.LEFT);
                  graphics.drawLine(0, 12, 100, 12);
                  graphics.drawRect(20, 48, 53, 16);
                  this.drawNumber(graphics, this.score, 63, 50, true);
                  int bonus;
                  if (this.moveBonus > 0) {
                     bonus = this.moveBonus;
                     graphics.setClip(3, 20, 28, 22);
                     graphics.drawImage(this.images[0], -23, 2, Graphics.TOP | Graphics.LEFT);
                  } else if (this.keyBonus > 0) {
                     bonus = this.keyBonus;
                     graphics.setClip(16, 23, 15, 16);
                     graphics.drawImage(this.images[0], -34, -26, Graphics.TOP | Graphics.LEFT);
                  } else if (this.warpBonus > 0) {
                     bonus = this.warpBonus;
                     graphics.setClip(9, 20, 22, 22);
                     graphics.drawImage(this.images[0], -17, -20, Graphics.TOP | Graphics.LEFT);
                  } else if ((bonus = this.finalBonus) != 0) {
                     graphics.setClip(5, 22, 26, 18);
                     graphics.drawImage(this.images[0], -21, 22, Graphics.TOP | Graphics.LEFT);
                  }

                  graphics.setClip(0, 0, 96, 65);
                  this.drawNumber(graphics, bonus, 63, 24, false);
                  break;
               }
               case 5: {
                  // Same path as the map marks: level 7, for example, has row 2 and x 13, y 39 -
                  // 20 = 19, and in an odd group it mirrors to y 20 and x 12.
                  int level = this.currentLevel;
                  int row = level % 5;
                  int x = level / 5 * 13;
                  int y = 39 - row * 10;
                  if (level % 10 > 4) {
                     y = 39 - y;
                     --x;
                  }

                  if (this.animFrame < 19) {
                     // During frames 9 to 18 the marker slides from the previous level's spot to
                     // this one in tenths of the distance.
                     int progress = this.animFrame > 8 ? this.animFrame - 8 : 0;
                     graphics.drawImage(this.images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                     --level;
                     int previousRow = level % 5;
                     int previousX = level / 5 * 13;
                     int previousY = 39 - previousRow * 10;
                     if (level % 10 > 4) {
                        previousY = 39 - previousY;
                        --previousX;
                     }

                     int drawX = (x - previousX) * progress / 10 + previousX;
                     int drawY = (y - previousY) * progress / 10 + previousY;
                     graphics.setClip(drawX, drawY, 16, 14);
                     graphics.drawImage(this.images[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                     break;
                  }

                  // From level 25 on, frames 19 to 38 animate the path into the extra-level
                  // column, cutting from one part of images[0] to another as animFrame passes 26
                  // and 35.
                  if (this.animFrame < 39 && this.currentLevel > 24) {
                     if (this.animFrame < 35) {
                        graphics.setClip(x, y, 16, 14);
                        graphics.drawImage(this.images[0], x, y, Graphics.TOP | Graphics.LEFT);
                     }

                     if (this.animFrame < 26) {
                        graphics.setClip(this.animFrame + 51, y + 4, 34 - this.animFrame, 7);
                        graphics.drawImage(this.images[0], this.animFrame + 37, y + 1, Graphics.TOP | Graphics.LEFT);
                     } else {
                        int frame = this.animFrame < 35 ? (this.animFrame - 1) % 3 : 0;
                        if (this.animFrame > 34) {
                           int step = this.animFrame - 35;
                           graphics.setClip(80, y + 1, 14, 5);
                           graphics.drawImage(this.images[0], 80 - (step == 3 ? 13 : 0), y - 12 - (step + 1 & 3) * 10, Graphics.TOP | Graphics.LEFT);
                        }

                        graphics.setClip(78, y + 4, 7, 7);
                        graphics.drawImage(this.images[0], 65, y - 22 - frame * 10, Graphics.TOP | Graphics.LEFT);
                     }
                  }
                  break;
               }
               case 7:
                  if (this.animFrame < 20) {
                     // The image drops from y -55 to 5 during the first ten frames and then holds
                     // until frame 20.
                     graphics.drawImage(this.images[0], 0, 5 - (this.animFrame < 10 ? (10 - this.animFrame) * 6 : 0), Graphics.TOP | Graphics.LEFT);
                     break;
                  }

                  graphics.drawRect(20, 10, 53, 16);
                  this.drawNumber(graphics, this.score, 63, 12, true);
                  graphics.drawImage(this.images[1], 0, 40, Graphics.TOP | Graphics.LEFT);
                  break;
               default:
                  break;
            }
            break;
         case 3: {
            graphics.drawRect(20, 0, 53, 16);
            this.drawNumber(graphics, this.highScore, 63, 2, true);
            this.needRedraw = true;
            if (this.secondScore != 0) {
               graphics.drawRect(20, 48, 53, 16);
               this.drawNumber(graphics, this.secondScore, 63, 50, true);
            }

            // The walker enters from x -24 and moves 2 pixels per frame.
            int x = (this.animFrame << 1) - 24;
            graphics.setClip(x, 25, 16, 14);
            graphics.drawImage(this.images[0], x, 25, Graphics.TOP | Graphics.LEFT);
            break;
         }
         default:
            break;
      }
   }

   public void playSound(int index) {
      if (this.sfxOn) {
         this.sounds[index].play(1);
      }
   }

   /**
    * Rewrites the three-byte OPT record. The store is deleted first so that the new record becomes
    * record 1, which is what startApp reads.
    */
   private void saveSettings() {
      try {
         try {
            RecordStore.deleteRecordStore("OPT");
         } catch (Exception e) {
         }

         RecordStore store = RecordStore.openRecordStore("OPT", true);
         byte[] record = new byte[3];
         if (this.sfxOn) {
            record[0] = 1;
         } else {
            record[0] = 0;
         }

         if (this.lightsOn) {
            record[1] = 1;
         } else {
            record[1] = 0;
         }

         record[2] = (byte)this.savedLevel;
         store.addRecord(record, 0, record.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Opens a fresh stream on /d at the given byte offset; callers close it, and the method returns
    * null if the resource cannot be opened.
    */
   public InputStream openDataStream(int offset) {
      try {
         InputStream stream = this.getClass().getResourceAsStream("/d");
         stream.skip(offset);
         return stream;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Draws the 3D scene only in live play and in the clear animation, followed by the gem counter
    * and the demo keypad hint, and then the 2D phase drawing on top.
    */
   public void paint(Graphics graphics) {
      try {
         if (this.gameActive && (this.subState == 2 || this.subState == 3)) {
            this.render3D(graphics);
            if (this.gemsLeft != 0 && this.endState == 0) {
               graphics.setClip(0, 0, 25, 14);
               graphics.drawImage(fontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               // Gem counts are drawn digit by digit from a strip in fontImage, starting at pixel
               // 24 with glyphs 4 pixels apart. For 12, the 2 is clipped at x 16 from offset 16 -
               // 24 - 8, then the 1 at x 11.
               int x = this.gemsLeft < 10 ? 11 : 16;
               int y = 3;
               int remaining = this.gemsLeft;
               int digit = 0;

               do {
                  int digitX = x - digit++ * 5;
                  graphics.setClip(digitX, y, 5, 7);
                  graphics.drawImage(fontImage, digitX - 24 - remaining % 10 * 4, y, Graphics.TOP | Graphics.LEFT);
                  remaining /= 10;
               } while (remaining > 0);
            }

            if (this.hasHint) {
               graphics.drawImage(iconImage, 73, 2, Graphics.TOP | Graphics.LEFT);
               if (this.hintIndex != -1) {
                  // Maps the key index to a 3×4 keypad grid: 1 to 9 fill the first three rows, 0
                  // sits in the middle of the fourth row and 11 at its right end.
                  int key = this.hintIndex;
                  if (key == 11) {
                     key = 12;
                  }

                  if (key == 0) {
                     key = 11;
                  }

                  --key;
                  int column = key % 3;
                  int row = key / 3;
                  graphics.drawImage(cursorImage, 75 + 6 * column, 4 + 5 * row, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         this.paintGame(graphics);
      } catch (Exception e) {
      }
   }

   /**
    * Word-wraps text into a 94-pixel column and renders it centred in a 96-pixel-wide image, with
    * one pixel between lines. Words are never split, so a single word wider than 94 pixels
    * overflows its line.
    */
   public Image createTextImage(String text, int fontIndex) {
      int length = text.length();
      Font font = this.fonts[fontIndex];
      // Estimated line count from the widest glyph; for example, 50 characters with a 9-pixel 'W'
      // give 450 / 94 + 1 = 5 slots.
      String[] lines = new String[length * font.charWidth('W') / 94 + 1];
      int lastLine = 0;
      if (font.stringWidth(text) > 94) {
         int spaceWidth = font.charWidth(' ');
         char[] chars = text.toCharArray();
         int lineWidth = 0;
         int wordWidth = 0;
         int wordStart = 0;

         for(int index = 0; index < length; ++index) {
            if (chars[index] != ' ') {
               wordWidth += font.charWidth(chars[index]);
            }

            if (index == length - 1 || chars[index] == ' ') {
               if (lineWidth == 0) {
                  lines[lastLine] = new String();
               } else if (lineWidth + wordWidth + spaceWidth <= 94) {
                  lines[lastLine] = lines[lastLine] + " ";
                  lineWidth += spaceWidth;
               } else {
                  ++lastLine;
                  lineWidth = 0;
                  lines[lastLine] = new String();
               }

               lines[lastLine] = lines[lastLine] + text.substring(wordStart, index == length - 1 ? index + 1 : index);
               lineWidth += wordWidth;
               wordStart = index + 1;
               wordWidth = 0;
            }
         }
      } else {
         lines[0] = text;
      }

      int height = font.getHeight();
      Image image = Image.createImage(96, (height + 1) * (lastLine + 1) + 1);
      Graphics graphics = image.getGraphics();
      graphics.setFont(font);

      for(int line = 0; line <= lastLine; ++line) {
         graphics.drawString(lines[line], 96 - font.stringWidth(lines[line]) >> 1, line * (height + 1), Graphics.TOP | Graphics.LEFT);
      }

      return image;
   }

   public String formatString(String pattern, String value) {
      int index = pattern.indexOf("%N");
      // Replaces the first %N with value; for example, "A%NB" with "7" gives "A7B".
      String result = pattern.substring(0, index) + value;
      if (index != pattern.length() - 2) {
         result = result + pattern.substring(index + 2);
      }

      return result;
   }

   /**
    * Turns 3D drawing on or off. Turning it off drops the model and sprite tables, and also frees
    * the 3D buffers when asked, which only destroyApp does.
    */
   public void resetBoard(boolean active, boolean releaseBuffers) {
      this.gameActive = active;
      if (!active) {
         this.modelData = null;
         this.spriteInfo = null;
         if (releaseBuffers) {
            this.m3d.removeBuffers();
         }
      }
   }

   public Image readImage(int offset) {
      Image image = null;

      try {
         InputStream stream = this.openDataStream(offset);
         image = this.readImage(stream);
         stream.close();
      } catch (Exception e) {
      }

      return image;
   }

   public Image readImage(InputStream stream) {
      Image image = null;

      try {
         // Width and height are little-endian 16-bit, followed by one-bit rows padded to a
         // multiple of 8 pixels; width 13 and height 10 read 2 * 10 = 20 bytes.
         int width = stream.read() + (stream.read() << 8);
         int height = stream.read() + (stream.read() << 8);
         byte[] pixels;
         stream.read(pixels = new byte[((width + 7 & ~7) >> 3) * height]);
         Image mutable = Image.createImage(width, height);
         DirectUtils.getDirectGraphics(mutable.getGraphics()).drawPixels(pixels, (byte[])null, 0, width + 7 & ~7, 0, 0, width, height, 0, 1);
         // The mutable drawing is copied into an immutable image before it is returned.
         image = Image.createImage(mutable);
      } catch (Exception e) {
      }

      return image;
   }

   /**
    * Resets the matrix, clears the 3D buffers and draws the player's shadow triangle, scaled by 10
    * cells and stretched or shifted by viewPitch. It ends on the identity matrix, which the next
    * updatePhysics builds the camera on.
    */
   public void clearScene() {
      try {
         this.m3d.loadIdentity();
         this.m3d.clear(16384 | 256);
         if (this.fadeLevel < 16) {
            this.m3d.color4ub((byte)-32, (byte)-32, (byte)-32, (byte)-1);
            if (this.viewPitch > 0) {
               this.m3d.scalexi(655360, 655360 + this.viewPitch, 655360);
            } else {
               this.m3d.scalexi(655360, 655360, 655360);
               this.m3d.translatexi(0, this.viewPitch << 1, 0);
            }

            this.m3d.vertexPointerub(3, 0, shadowVertices);
            this.m3d.drawArrays(4, 0, 3);
            this.m3d.loadIdentity();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Sizes the model and sprite tables for a level and resets every view effect; readLevelData
    * must call it before addModel or addSprite.
    */
   public void initModels(int models, int sprites) {
      this.modelData = null;
      this.spriteInfo = null;
      this.modelData = new int[models << 3];
      this.spriteInfo = new int[sprites << 2];
      this.onSpringboard = false;
      this.modelCount = 0;
      this.spriteCount = 0;
      this.viewPitch = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      this.fadeMode = 0;
      this.fadeLevel = 0;
      this.flashTimer = -1;
      this.shakeTimer = -1;
      this.showPlayer = true;
   }

   public void addSpriteOffset(int index, int dx, int dy, int dz) {
      this.spriteInfo[index << 2] += dx;
      this.spriteInfo[(index << 2) + 1] += dy;
      this.spriteInfo[(index << 2) + 2] += dz;
   }

   public void addModelOffset(int index, int dx, int dy, int dz) {
      this.modelData[index << 3] += dx;
      this.modelData[(index << 3) + 1] += dy;
      this.modelData[(index << 3) + 2] += dz;
   }

   public int getModelX(int index) {
      return this.modelData[index << 3];
   }

   public int getModelY(int index) {
      return this.modelData[(index << 3) + 1];
   }

   public int getModelZ(int index) {
      return this.modelData[(index << 3) + 2];
   }

   public void removeModel(int index) {
      // Type 0 stops the model from being drawn or merged; the debris effect starts at the same
      // time.
      this.modelData[(index << 3) + 3] = 0;
      this.flashTimer = 0;
   }

   /**
    * Appends a unit-size model and returns its index. When the table becomes full, neighbouring
    * type 5 models are merged into boxes, so every model must be added before this last call.
    */
   public int addModel(int x, int y, int z, int type) {
      int base = this.modelCount << 3;
      this.modelData[base++] = x;
      this.modelData[base++] = y;
      this.modelData[base++] = z;
      this.modelData[base++] = type;
      this.modelData[base++] = 1;
      this.modelData[base++] = 1;
      this.modelData[base] = 1;
      ++this.modelCount;
      // once all models are added, merge neighbouring type 5 blocks into larger boxes
      if (this.modelCount == this.modelData.length >> 3) {
         int offset = 0;

         for(int model = 0; model < this.modelCount; ++model) {
            if (this.modelData[offset + 3] == 5) {
               int originX = this.modelData[offset];
               int originY = this.modelData[offset + 1];
               int originZ = this.modelData[offset + 2];
               int sizeX = this.modelData[offset + 4];
               int sizeY = this.modelData[offset + 5];
               int sizeZ = this.modelData[offset + 6];
               int axis = 0;

               // The box grows one cell at a time along x, then y, then z, and moves to the next
               // axis once the growth fails.
               while(axis != 3) {
                  if (axis == 0) {
                     ++sizeX;
                  } else if (axis == 1) {
                     ++sizeY;
                  } else {
                     ++sizeZ;
                  }

                  int inside = 0;
                  int other = model + 1;
                  int otherOffset = other << 3;

                  for(; other < this.modelCount; ++other) {
                     if (this.modelData[otherOffset + 3] == 5 && this.modelData[otherOffset] < originX + (sizeX << 16) && this.modelData[otherOffset] >= originX && this.modelData[otherOffset + 1] < originY + (sizeY << 16) && this.modelData[otherOffset + 1] >= originY && this.modelData[otherOffset + 2] < originZ + (sizeZ << 16) && this.modelData[otherOffset + 2] >= originZ) {
                        ++inside;
                     }

                     otherOffset += 8;
                  }

                  // Growth is kept only if every new cell holds a later type 5 model. For three
                  // blocks in a row along x, sizeX reaches 3, the step to 4 finds only 2 of the 3
                  // cells it needs, and the axis moves on.
                  if (inside != sizeX * sizeY * sizeZ - 1) {
                     if (axis == 0) {
                        --sizeX;
                     } else if (axis == 1) {
                        --sizeY;
                     } else {
                        --sizeZ;
                     }

                     ++axis;
                  }
               }

               // Absorbed models are hidden with type 0, and the first model takes the box size.
               if (sizeX != 1 || sizeY != 1 || sizeZ != 1) {
                  int other = model + 1;
                  int otherOffset = other << 3;

                  for(; other < this.modelCount; ++other) {
                     if (this.modelData[otherOffset + 3] == 5 && this.modelData[otherOffset] < originX + (sizeX << 16) && this.modelData[otherOffset] >= originX && this.modelData[otherOffset + 1] < originY + (sizeY << 16) && this.modelData[otherOffset + 1] >= originY && this.modelData[otherOffset + 2] < originZ + (sizeZ << 16) && this.modelData[otherOffset + 2] >= originZ) {
                        this.modelData[otherOffset + 3] = 0;
                     }

                     otherOffset += 8;
                  }

                  this.modelData[offset + 4] = sizeX;
                  this.modelData[offset + 5] = sizeY;
                  this.modelData[offset + 6] = sizeZ;
               }

               // Centres the box on x and z by half its extra size; for sizeX 3 the origin moves
               // by 2 << 15 = one cell. The y origin stays at the bottom layer.
               this.modelData[offset] += sizeX - 1 << 15;
               this.modelData[offset + 2] += sizeZ - 1 << 15;
            }

            offset += 8;
         }
      }

      return this.modelCount - 1;
   }

   public int addSprite(int x, int y, int z, int type) {
      this.spriteInfo[this.spriteCount << 2] = x;
      this.spriteInfo[(this.spriteCount << 2) + 1] = y;
      this.spriteInfo[(this.spriteCount << 2) + 2] = z;
      this.spriteInfo[(this.spriteCount << 2) + 3] = type;
      ++this.spriteCount;
      return this.spriteCount - 1;
   }

   /**
    * Kind 0 hides the sprite without freeing its slot.
    */
   public void removeSprite(int index) {
      this.spriteInfo[(index << 2) + 3] = 0;
   }

   /**
    * Draws every model and sprite through the camera matrix from updatePhysics, blits the 3D
    * buffer, and then overlays the debris, drops and fade sprites and the player, drawing the
    * player exactly once. It finishes with clearScene, which prepares the buffer for the next
    * frame.
    */
   public void render3D(Graphics graphics) throws M3DException {
      // Bob is sin(k·π/8) >> 3 for k = frameCount & 15, a 16-frame cycle peaking near 7738.
      int bob = sinFixed((this.frameCount & 15) * 205887 >> 3) >> 3;
      DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
      boolean playerPending = this.showPlayer;
      ++this.frameCount;
      if (this.fadeLevel < 16) {
         if (this.onSpringboard) {
            this.m3d.translatexi(0, -bob * 20, 0);
         }

         for(int model = 0; model < this.modelCount; ++model) {
            byte type = (byte)this.modelData[(model << 3) + 3];
            if (type != 0) {
               this.m3d.pushMatrix();
               // Cell units are scaled by 20 into world space, so one cell is 20 << 16 = 1310720.
               this.m3d.translatexi(this.modelData[model << 3] * 20, this.modelData[(model << 3) + 1] * 20, this.modelData[(model << 3) + 2] * 20);
               boolean onFloor = this.modelData[(model << 3) + 1] == 0;
               boolean flat = onFloor;
               // Models on layer 0 are normally drawn as a flat tile; a type 2 during its upward
               // bob and a type 5 box taller than one cell are drawn as full blocks instead,
               // raised by one cell.
               if (flat) {
                  if (type == 2 && bob > 0) {
                     flat = false;
                  } else if (type == 5 && this.modelData[(model << 3) + 5] > 1) {
                     flat = false;
                  }

                  if (!flat) {
                     this.m3d.translatexi(0, 1310720, 0);
                  }
               }

               if (type == 2 && !flat) {
                  this.m3d.scalexi(65536, (onFloor ? 0 : 65536) + bob, 65536);
               } else if (type == 5) {
                  this.m3d.scalexi(this.modelData[(model << 3) + 4] << 16, flat ? 65536 : (this.modelData[(model << 3) + 5] << 16) - (onFloor ? 65536 : 0), this.modelData[(model << 3) + 6] << 16);
               } else if (this.modelData[(model << 3) + 1] < 65536 && !flat) {
                  // A block partway between layers 0 and 1 is squashed to its height; at y 32768
                  // it is drawn at half height, with its top one cell up.
                  this.m3d.translatexi(0, 1310720 - this.modelData[(model << 3) + 1] * 20, 0);
                  this.m3d.scalexi(65536, this.modelData[(model << 3) + 1], 65536);
               }

               this.m3d.color4ub((byte)0, (byte)0, (byte)0, (byte)-1);
               byte shade = colorTable[type - 1];
               // Each model gets an edge mesh in black and then a body mesh in its type's grey.
               if (flat) {
                  this.m3d.vertexPointerub(3, 0, tileVertices);
                  this.m3d.drawElementsub(4, 12, tileIndices);
                  this.m3d.color4ub(shade, shade, shade, (byte)-1);
                  this.m3d.vertexPointerub(3, 0, flagVertices);
                  this.m3d.drawElementsub(4, 6, flagIndices);
               } else {
                  this.m3d.vertexPointerub(3, 0, wallVertices);
                  this.m3d.drawElementsub(4, 72, wallIndices);
                  this.m3d.color4ub(shade, shade, shade, (byte)-1);
                  this.m3d.vertexPointerub(3, 0, bodyVertices);
                  this.m3d.drawElementsub(4, 36, bodyIndices);
               }

               this.m3d.popMatrix();
            }
         }

         this.m3d.color4ub((byte)-1, (byte)-1, (byte)-1, (byte)-1);
         this.m3d.enable(3553);
         this.m3d.enableClientState(32888);

         for(int sprite = 0; sprite < this.spriteCount; ++sprite) {
            int kind = this.spriteInfo[(sprite << 2) + 3];
            if (kind != 0) {
               this.m3d.pushMatrix();
               this.m3d.translatexi(this.spriteInfo[sprite << 2] * 20, this.spriteInfo[(sprite << 2) + 1] * 20, this.spriteInfo[(sprite << 2) + 2] * 20);
               // (frameCount & 31) * 45 << 14 is 11.25 × 65536 per frame, so the angle reaches 360
               // × 65536 and wraps every 32 frames.
               this.m3d.rotatexi((this.frameCount & 31) * 45 << 14, 0, 65536, 0);
               this.m3d.bindTexture(3553, textures[(kind >> 3) - 1]);
               // Kind 24 uses the cap mesh, raised half a cell and also spun about z.
               if (kind == 24) {
                  this.m3d.translatexi(0, 655360, 0);
                  this.m3d.rotatexi((this.frameCount & 15) * 45 << 15, 0, 0, 65536);
                  this.m3d.vertexPointerub(3, 0, capVertices);
                  this.m3d.texCoordPointerub(2, 0, capUvs);
                  this.m3d.drawElementsub(4, 12, capIndices);
               } else {
                  this.m3d.vertexPointerub(3, 0, spriteVertices);
                  this.m3d.texCoordPointerub(2, 0, spriteUvs);
                  this.m3d.drawElementsub(4, 12, spriteIndices);
               }

               this.m3d.popMatrix();
            }
         }

         this.m3d.disableClientState(32888);
         this.m3d.disable(3553);
         // Everything after the blit is 2D drawing over the finished 3D frame.
         this.m3d.blit(graphics, 0, 0, 96, 65);
         if (this.flashTimer != -1) {
            for(int piece = 0; piece < 9; piece++) {
               int column = piece % 3 - 1;
               int row = piece / 3 - 1;
               // Nine debris pieces spread from the centre while their y falls quadratically;
               // pieces at y 40 or below are not drawn.
               int x = 40 + (column << 1) * (6 + (this.flashTimer * (row == 0 ? 3 : 2) >> 1));
               int y = 20 + row * (12 + (this.flashTimer * (column == 0 ? 15 : 10) >> 3)) + (this.flashTimer * this.flashTimer >> 2);
               if (y < 40) {
                  direct.drawPixels(spriteData[5], spriteData[16], 0, 16, x, y, 16, 14, 0, 1);
               }
            }

            if (++this.flashTimer == 20) {
               this.flashTimer = -1;
            }
         }

         if (this.shakeTimer != -1) {
            for(int drop = 0; drop < 8; drop++) {
               boolean small = drop % 3 != 0;
               // Eight drops, some small and some large, each drawn only inside a band that moves
               // down as shakeTimer grows.
               int height = ((this.shakeTimer + drop) % 5 << 1) + (small ? 8 - (drop * 5 & 7) : 0);
               if (height < this.shakeTimer << 1 && height > (this.shakeTimer << 2) - 28) {
                  direct.drawPixels(spriteData[small ? 1 : 2], spriteData[small ? 12 : 13], 0, small ? 8 : 16, 26 + drop * 5, 48 - height, small ? 8 : 16, small ? 8 : 16, 0, 1);
               }

               if (drop == 3) {
                  // The player is drawn partway through the drops so that it is layered between
                  // them. playerPending then stops it from being drawn twice.
                  this.drawPlayer(graphics, direct);
                  playerPending = false;
               }
            }
         }
      } else {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 96, 65);
      }

      if (this.fadeMode != 0) {
         // fadeLevel can pass 16, but the side layers use at most 16; three layers slide in from
         // both sides at different speeds, and the right copy is mirrored with 8192.
         int level = this.fadeLevel > 16 ? 16 : this.fadeLevel;
         graphics.setColor(16777215);
         graphics.fillRect(0, 65 - this.fadeLevel, 96, 65);

         for(int layer = 0; layer < 3; ++layer) {
            int offset;
            if (layer == 2) {
               offset = level < 8 ? level << 1 : 16;
            } else if (layer == 1) {
               offset = level < 12 ? level * 8 / 3 : 32;
            } else {
               offset = level * 3;
            }

            direct.drawPixels(spriteData[0], (byte[])null, 0, 16, offset - 16, layer == 0 ? -1 : 0, 16, 53, 0, 1);
            direct.drawPixels(spriteData[0], (byte[])null, 0, 16, 96 - offset, layer == 0 ? -1 : 0, 16, 53, 8192, 1);
         }

         if (this.fadeMode == 1) {
            for(int piece = 0; piece < 8; ++piece) {
               int x = piece * 17 % 80 + 4;
               int y = (piece * 29 + this.fadeLevel * 3) % (76 + (piece << 1)) - 20;
               int frame = (this.fadeLevel + piece) % 12;
               if (frame > 6) {
                  frame = 12 - frame;
               }

               // fadeMode 1 draws eight falling pieces with a six-step frame cycle, each shown
               // once it is above y 45 and within reach of the fade.
               if (y < 45 && y < this.fadeLevel * 3) {
                  direct.drawPixels(spriteData[5 + frame], spriteData[16 + frame], 0, 16, x, y, 16, 14, 0, 1);
               }
            }
         } else {
            for(int piece = 0; piece < 8; ++piece) {
               int slot = piece;
               if (slot == 2 || slot == 4) {
                  slot = 6 - slot;
               }

               int x = slot * 17 % 80 + 4;
               int y = (slot * 29 + this.fadeLevel * 2) % (76 + (slot << 1)) - 20;
               // The first three of the eight pieces rise from the bottom, and the others are
               // drawn only within the fade reach; slots 2 and 4 swap places, and the player is
               // layered in after the third piece.
               if (piece < 3) {
                  if (this.fadeLevel > 20 && y < this.fadeLevel * 2 - 40) {
                     y = (this.fadeLevel + slot) * (this.fadeLevel + slot) * (this.fadeLevel + slot) % 3 + 63;
                  }

                  direct.drawPixels(spriteData[3], spriteData[14], 0, 24, x, 65 - y, 24, 26, 0, 1);
               } else if (y < 53 && y < this.fadeLevel * 3) {
                  int drawX;
                  if (x < 38) {
                     drawX = (x - 4 >> 1) + 4;
                  } else {
                     drawX = 84 - (84 - x >> 1);
                  }

                  graphics.setClip(drawX, y, 25, 15);
                  direct.drawPixels(spriteData[4], spriteData[15], 0, 24, drawX, y / 14 * 14, 24, 14, 0, 1);
                  direct.drawPixels(spriteData[4], spriteData[15], 0, 24, drawX, (y / 14 + 1) * 14, 24, 14, 0, 1);
               }

               if (piece == 2) {
                  this.drawPlayer(graphics, direct);
                  playerPending = false;
               }
            }
         }
      }

      // The player is drawn here only if no overlay layered it in already.
      if (playerPending) {
         this.drawPlayer(graphics, direct);
      }

      this.clearScene();
   }

   /**
    * Draws the 40×40 player frame at its scroll offset, cutting rows off the top when it is above
    * the screen and off the bottom when scrolled down. Full frames use a scan length of 40; half
    * frames start at offset 43200 with width 20 and are drawn twice, the second mirrored.
    */
   public void drawPlayer(Graphics graphics, DirectGraphics direct) {
      int x = 28 + this.scrollX;
      int y = 22 + this.scrollY;
      // At the level start, scrollY -64 gives y = -42, so 42 rows are cut and nothing is drawn; at
      // -24 it gives y = -2, so 38 rows are drawn from row 2.
      int cutBottom = this.scrollY > 0 ? 2 + this.scrollY : 0;
      int cutTop = y < 0 ? -y : 0;
      int cut = cutBottom + cutTop;
      if (y < 0) {
         y = 0;
      }

      if (40 - cut < 0) {
         return;
      }

      // bit 6 selects a symmetric half-width frame, bit 7 mirrors a full frame
      if ((this.playerFrame & 64) == 0) {
         direct.drawPixels(playerPixels, playerMask, (this.playerFrame & 63) * 40 * 40 + cutTop * 40, 40, x, y, 40, 40 - cut, (this.playerFrame & ~127) != 0 ? 8192 : 0, -1);
      } else {
         direct.drawPixels(playerPixels, playerMask, 43200 + (this.playerFrame & 63) * 20 * 40 + cutTop * 20, 20, x, y, 20, 40 - cut, 0, -1);
         direct.drawPixels(playerPixels, playerMask, 43200 + (this.playerFrame & 63) * 20 * 40 + cutTop * 20, 20, x + 20, y, 20, 40 - cut, 8192, -1);
      }

      graphics.setClip(0, 0, 96, 65);
   }

   // 16.16 fixed-point sine approximation, 205887 being pi
   public static int sinFixed(int angle) {
      // The angle is folded into 0 to π/2 using 2π = 411774, 3π/2 = 308830 and π/2 = 102943, and
      // the sign is restored afterwards; the caller must pass 0 to 2π.
      int sign = 1;
      if (angle > 308830) {
         angle = 411774 - angle;
         sign = -1;
      } else if (angle > 205887) {
         angle -= 205887;
         sign = -1;
      } else if (angle > 102943) {
         angle = 205887 - angle;
      }

      int square = (angle >> 8) * (angle >> 8);
      // An odd polynomial close to x − x³/6, worked on 8.8 inputs; sinFixed(102943) gives 61908,
      // about 0.94.
      return sign * ((1 * (square >> 8) - 10882 >> 8) * (square >> 8) + 65536 >> 8) * (angle >> 8);
   }

   /**
    * A new game clears the KLP list and resets lives, score and unlocked levels, reopening any
    * levels past 25 that savedLevel reaches. Otherwise the saved game is loaded.
    */
   public void startLevel(boolean newGame) {
      this.hasHint = false;
      this.hintIndex = -1;
      this.resetBoard(true, false);
      if (newGame) {
         try {
            RecordStore.deleteRecordStore("KLP");
         } catch (Exception e) {
         }

         this.lives = 3;
         this.unlockedLevels = 0;
         this.score = 0;
         if (this.savedLevel > 25) {
            this.unlockedLevels = this.savedLevel - 25;
         }
      } else {
         this.loadProgress();
      }

      this.resetLevelState();
   }

   /**
    * Cancels any motion and starts the drop-in: animation 15 with the camera in mode -1 and the
    * sprite 64 pixels up.
    */
   public void resetLevelState() {
      this.consumeKeys();
      this.stepZ = 0;
      this.stepX = 0;
      this.stepLength = 0;
      this.stepY = 0;
      this.rotSpeed = 0;
      this.animLength = 0;
      this.endState = 0;
      this.cameraMode = -1;
      this.scrollY = -64;
      this.animPos = 0;
      this.nextAction = 17;
      this.animIndex = 15;
      this.animLength = animations[this.animIndex].length;
   }

   /**
    * Reads the KKM record, made of nine header bytes followed by bit-packed level data, and puts
    * the player at the saved marker. If that fails it loads currentLevel fresh.
    */
   public boolean loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("KKM", false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         ByteArrayInputStream stream = new ByteArrayInputStream(record);
         this.moveCount = stream.read();
         this.moveCount |= stream.read() << 8;
         this.retries = stream.read();
         this.gemsLeft = stream.read();
         this.currentLevel = stream.read();
         this.lives = stream.read();
         this.score = stream.read();
         this.score |= stream.read() << 8;
         this.unlockedLevels = stream.read();
         this.readLevelData(stream);
         stream.close();
         // The start bytes are masked to 0–255 before the shift, so a byte value of 200 gives 200
         // << 16.
         this.playerX = (this.startX & 255) << 16;
         this.playerY = (this.startY & 255) << 16;
         this.playerZ = (this.startZ & 255) << 16;
         this.playerRot = (this.startRot & 255) << 16;
         return true;
      } catch (Exception e) {
         try {
            this.loadLevel(this.currentLevel);
            return true;
         } catch (Exception retryError) {
            return false;
         }
      }
   }

   /**
    * Writes the header and the current grid to KKM, except during tutorial demos. saveLevelData
    * may first run updatePhysics until every pending move has finished.
    */
   public void saveProgress() {
      if (this.screenState == 5) {
         return;
      }

      try {
         try {
            RecordStore.deleteRecordStore("KKM");
         } catch (Exception e) {
         }

         RecordStore store = RecordStore.openRecordStore("KKM", true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(this.moveCount & 255);
         stream.write(this.moveCount >> 8 & 255);
         stream.write(this.retries & 255);
         stream.write(this.gemsLeft);
         stream.write(this.currentLevel);
         stream.write(this.lives);
         stream.write(this.score & 255);
         stream.write(this.score >> 8 & 255);
         stream.write(this.unlockedLevels);
         // Stores the facing in whole quarter turns for the packed level data.
         this.startRot = (byte)(this.playerRot >> 16);
         this.saveLevelData(stream);
         stream.close();
         byte[] record = stream.toByteArray();
         store.addRecord(record, 0, record.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Loads a level from the resource, puts the player at its start with every gem to collect, and
    * saves at once, so that continue resumes from here.
    */
   public void loadLevel(int level) {
      this.currentLevel = level;
      this.lifeTaken = false;

      try {
         RecordStore store = RecordStore.openRecordStore("KLP", true);
         int count = store.getNumRecords();

         for(int index = 0; index < count; ++index) {
            // Each KLP record is one level-number byte; a match marks the extra life as already
            // taken.
            if (store.getRecord(index + 1)[0] == this.currentLevel) {
               this.lifeTaken = true;
               break;
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      this.loadLevelData(this.currentLevel);
      this.playerX = this.startX << 16;
      this.playerY = this.startY << 16;
      this.playerZ = this.startZ << 16;
      this.playerRot = this.startRot << 16;
      this.gemsLeft = this.gemCount;
      this.moveCount = 0;
      this.endState = 0;
      this.saveProgress();
      this.resetLevelState();
      System.gc();
   }

   /**
    * One game step. It advances queued moves, runs the drop-in or free look, and, when idle, picks
    * the next action from items, the ground below and the keys. It then applies a frame of motion
    * and rebuilds the camera. The camera is written into the identity matrix that clearScene left,
    * so clearScene must come before the next call.
    */
   public synchronized void updatePhysics() {
      this.processEvents();
      if (this.cameraMode == -1) {
         // The drop-in raises scrollY by 8 per step; from -64 it takes 8 steps.
         this.scrollY += 8;
         if (this.scrollY >= 0) {
            this.scrollY = 0;
            this.cameraMode = 0;
         }
      }

      if (this.cameraMode == 1) {
         if (this.keysPressed[10]) {
            this.cameraMode = 0;
            this.showPlayer = true;
            this.viewPitch = 0;
            this.clearScene();
            this.keysPressed[10] = false;
         } else {
            boolean moved = true;
            // Free look: 6 and 4 change the yaw, 8 and 2 the pitch, each by 5 << 16 up to 45 <<
            // 16; keys 0 and 5 are dropped meanwhile.
            if (this.keysPressed[6] && this.cameraYaw < 2949120) {
               this.cameraYaw += 327680;
            } else if (this.keysPressed[4] && this.cameraYaw > -2949120) {
               this.cameraYaw -= 327680;
            }

            if (this.keysPressed[8] && this.cameraPitch < 2949120) {
               this.cameraPitch += 327680;
            } else if (this.keysPressed[2] && this.cameraPitch > -2949120) {
               this.cameraPitch -= 327680;
            } else {
               moved = false;
            }

            this.viewPitch = this.cameraPitch;
            if (moved) {
               this.clearScene();
            }
         }

         this.keysPressed[0] = false;
         this.keysPressed[5] = false;
      } else {
         this.viewPitch = 0;
      }

      if (this.hasHint && this.hintIndex == -1) {
         // Keeps the highest pressed key index for the hint cursor.
         for(int key = 0; key < this.keysPressed.length; key++) {
            if (this.keysPressed[key]) {
               this.hintIndex = key;
            }
         }
      }

      int direction = this.playerRot >> 16;
      // Facing 0 to 3 gives a unit step: 0 is −z, 1 is +x, 2 is +z and 3 is −x.
      int dx = (direction & 1) == 1 ? 2 - direction : 0;
      int dz = (direction & 1) == 0 ? direction - 1 : 0;
      int cellX = this.playerX + 32768 >> 16;
      int cellY = this.playerY + 32768 >> 16;
      int cellZ = this.playerZ + 32768 >> 16;
      boolean anyKey = false;

      for(int key = 0; key < 12; key++) {
         anyKey |= this.keysPressed[key];
      }

      // actions with bit 6 set (idle animations) are interrupted by any key
      if (anyKey && (this.nextAction & 64) != 0) {
         this.animLength = 0;
      }

      // A new action is chosen only when the last has finished, the normal camera is on and the
      // level has not ended.
      if (this.animLength == 0 && this.cameraMode == 0 && this.endState == 0) {
         int previous = this.nextAction;
         this.nextAction = 0;
         this.stepZ = 0;
         this.stepX = 0;
         this.stepLength = 0;
         this.stepY = 0;
         this.rotSpeed = 0;
         int item = this.takeItem(cellX, cellY, cellZ);
         // Kind 8 items count down gemsLeft, and the level is cleared when the count reaches
         // zero.
         if (item == 8) {
            --this.gemsLeft;
            // endState 2 marks a normal clear. Kinds 16 and 24 instead set their own bonus
            // states.
            if (this.gemsLeft == 0) {
               this.playSound(8);
               this.endState = 2;
            } else {
               this.playSound(0);
            }
         } else if (item == 32) {
            this.lifeTaken = true;
            this.playSound(9);
            ++this.lives;
         } else if (item == 16) {
            ++this.unlockedLevels;
            this.playSound(1);
            this.endState = item;
         } else if (item == 24) {
            this.playSound(2);
            this.endState = item;
         }

         this.updateCursor(cellX, cellY, cellZ);
         this.nextAction = this.checkAction(cellX, cellY, cellZ);
         // Keys are read only when checkAction found firm ground, since negative fall codes set
         // the high bits.
         if ((this.nextAction & ~127) == 0 && this.endState == 0) {
            if (this.keysPressed[10]) {
               this.cameraMode = 1;
               this.showPlayer = false;
               this.clearScene();
               this.cameraPitch = 0;
               this.cameraYaw = 0;
               this.keysPressed[10] = false;
            } else if (this.keysPressed[2]) {
               this.nextAction = this.chooseAction(cellX, cellY, cellZ, dx, dz);
            } else if (this.keysPressed[6]) {
               this.nextAction = 6;
            } else if (this.keysPressed[4]) {
               this.nextAction = 7;
            } else if (this.keysPressed[5]) {
               byte pushed = this.tryPush(cellX + dx, cellY, cellZ + dz, dx, dz);
               if (pushed == 1) {
                  this.nextAction = 8;
               }

               if (pushed == 2) {
                  this.nextAction = 16;
               }
            } else if (this.keysPressed[0]) {
               this.nextAction = 9;
            } else if (this.keysPressed[8] && !this.isSolid(cellX - dx + (cellZ - dz << 4) + (cellY << 8))) {
               if (this.onPlatform) {
                  this.nextAction = this.chooseAction(cellX, cellY, cellZ, -dx, -dz);
               } else {
                  this.nextAction = 10;
               }
            }
         }

         // Idle snaps the facing to a quarter turn and, off platforms, the position to the nearest
         // cell.
         if (this.nextAction == 0) {
            this.animIndex = 0;
            this.playerRot = this.playerRot + 32768 & 196608;
            if (!this.onPlatform) {
               this.playerX = this.playerX + 32768 & ~65535;
               this.playerY = this.playerY + 32768 & ~65535;
               this.playerZ = this.playerZ + 32768 & ~65535;
            }
         } else if (this.nextAction == 1) {
            ++this.moveCount;
            this.animIndex = 1;
            this.stepLength = 65536;
         } else if (this.nextAction == 2) {
            this.playSound(5);
            ++this.moveCount;
            this.animIndex = 4;
            this.stepLength = 65536;
            this.stepY = 65536;
         } else if (this.nextAction == 3) {
            this.playSound(5);
            this.stepLength = 131072;
            ++this.moveCount;
            this.animIndex = 4;
         } else if (this.nextAction == 14) {
            ++this.moveCount;
            this.animIndex = 4;
         } else if (this.nextAction == 15) {
            this.playSound(5);
            // Action 15 leaves a platform: it aims at the target model's top when lastIndex names
            // one, and otherwise jumps two cells forward.
            if (this.lastIndex > 0) {
               this.stepX = this.getModelX(this.lastIndex - 1) - this.playerX;
               this.stepZ = this.getModelZ(this.lastIndex - 1) - this.playerZ;
               this.stepY = 65536 + this.getModelY(this.lastIndex - 1) - this.playerY;
            } else {
               this.stepLength = 131072;
               this.stepY = -1;
            }

            if (this.stepY < 0 && this.lastIndex > 0) {
               int rise = 65536 + this.getModelY(this.lastIndex - 1) - this.playerY;
               if (rise >= 0) {
                  // When the target lies lower, only the fraction below a whole cell is kept; a
                  // rise of -16384 gives 49152.
                  this.stepY = 65536 - (rise & 65535);
               } else {
                  this.stepY = rise & 65535;
               }
            }

            ++this.moveCount;
            this.animIndex = 4;
         } else if (this.nextAction == 4) {
            this.playSound(5);
            ++this.moveCount;
            this.animIndex = 4;
            this.stepLength = 65536;
            this.stepY = 131072;
         } else if (this.nextAction == 5) {
            this.playSound(5);
            ++this.moveCount;
            this.animIndex = 4;
            this.stepLength = 131072;
            this.stepY = 65536;
         } else if (this.nextAction == 6) {
            this.animIndex = 3;
            this.rotSpeed = 65536;
         } else if (this.nextAction == 7) {
            this.animIndex = 2;
            this.rotSpeed = -65536;
         } else if (this.nextAction == 8) {
            ++this.moveCount;
            this.animIndex = 5;
            this.stepLength = 65536;
            this.playSound(4);
         } else if (this.nextAction == 16) {
            ++this.moveCount;
            this.animIndex = 14;
            this.stepLength = 65536;
            this.playSound(4);
         } else if (this.nextAction == 9) {
            ++this.moveCount;
            this.animIndex = 6;
         } else if (this.nextAction == 10) {
            ++this.moveCount;
            this.animIndex = 13;
            this.stepLength = -65536;
         } else if (this.nextAction == -117) {
            this.animIndex = 12;
            this.stepY = -98304;
         } else if (this.nextAction == -111) {
            if (previous == -117) {
               this.stepY = -65536;
               this.animIndex = 16;
            } else {
               this.stepY = -98304;
               this.animIndex = 16;
            }

            this.playSound(11);
         } else if (this.nextAction == -115) {
            if (previous != -115) {
               this.playSound(7);
            }

            this.animIndex = 8;
            this.stepY = -65536;
         } else if (this.nextAction == -116) {
            if (previous == -115) {
               this.animIndex = 9;
            } else {
               this.animIndex = 7;
            }

            this.stepY = -65536;
         }

         if (this.nextAction != 0) {
            this.idleTimer = 0L;
            this.animLength = animations[this.animIndex].length;
            // Totals become per-frame steps; for example, a one-cell walk over an 8-frame
            // animation moves 65536 / 8 = 8192 per frame.
            if (this.stepLength != 0) {
               this.stepX = dx * this.stepLength;
               this.stepZ = dz * this.stepLength;
            }

            this.stepY /= this.animLength;
            this.rotSpeed /= this.animLength;
            this.stepX /= this.animLength;
            this.stepZ /= this.animLength;
         } else if (this.idleTimer++ >= 40L) {
            this.idleTimer = 0L;
            this.animIndex = 10;
            this.animLength = animations[this.animIndex].length;
            this.nextAction = 82;
         }

         // A repeated action continues its animation from the current frame.
         if (previous != this.nextAction) {
            this.animPos = 0;
         }
      }

      // While idle, turning or pulling on a platform, the player is pinned one cell above the
      // platform's model.
      if (this.onPlatform && (this.nextAction == 6 || this.nextAction == 7 || this.nextAction == 0 || this.nextAction == 82 || this.nextAction == 9)) {
         this.playerX = this.getModelX(this.platformIndex - 1);
         this.playerY = 65536 + this.getModelY(this.platformIndex - 1);
         this.playerZ = this.getModelZ(this.platformIndex - 1);
      }

      if (this.animLength > 0) {
         // Action 14 aims again at the moving platform on every frame, and when the platform lies
         // lower in a straight line the descent is dropped.
         if (this.nextAction == 14) {
            this.stepX = this.getModelX(this.platformIndex - 1) - this.playerX;
            this.stepY = 65536 + this.getModelY(this.platformIndex - 1) - this.playerY;
            this.stepZ = this.getModelZ(this.platformIndex - 1) - this.playerZ;
            if (this.stepY < 0 && (this.stepX == 0 && this.stepZ != 0 || this.stepX != 0 && this.stepZ == 0)) {
               this.stepY = 0;
            }

            this.stepX /= this.animLength;
            this.stepY /= this.animLength;
            this.stepZ /= this.animLength;
         }

         // The pull happens with two frames of the animation left.
         if (this.nextAction == 9 && this.animLength == 2 && this.tryPull(cellX + dx, cellY, cellZ + dz)) {
            this.playSound(3);
         }

         if (this.nextAction == -111) {
            ++this.shakeTimer;
         }

         this.playerX += this.stepX;
         this.playerY += this.stepY;
         this.playerZ += this.stepZ;
         if (this.playerY < 65536) {
            // Below layer 1 the sprite scrolls down with the fall; a step of -8192 adds 4 pixels.
            this.scrollY += -this.stepY >> 11;
         }

         // Adding 4 << 16 before masking keeps the angle in 0 to 4 << 16 when it turns backwards
         // past 0.
         this.playerRot = this.playerRot + this.rotSpeed + 262144 & 262143;
         --this.animLength;
         if (this.animLength == 0) {
            this.playerRot = this.playerRot + 32768 & 196608;
            if (this.nextAction == -111) {
               // A fatal fall ends with endState 1, and updateGame then takes a life.
               this.endState = 1;
               this.animIndex = 0;
            }
         }
      }

      if (this.animPos >= animations[this.animIndex].length) {
         this.animPos = 0;
      }

      this.playerFrame = animations[this.animIndex][this.animPos++];
      // Looks at the cell under the player for the scene bob.
      this.onSpringboard = this.isSpringboard(cellX, cellY - 1, cellZ);
      // The camera is rebuilt every tick and clearScene resets the matrix first, so this order has
      // to stay the same.
      this.m3d.translatexi(0, -32768, -(this.cameraMode != 1 ? 1310720 : 131072));
      if (this.cameraMode != 1) {
         this.m3d.rotatexi(1310720, 65536, 0, 0);
      } else {
         this.m3d.rotatexi(this.cameraPitch, 65536, 0, 0);
         this.m3d.rotatexi(this.cameraYaw, 0, 65536, 0);
         this.m3d.translatexi(0, 0, this.cameraPitch >> 3);
      }

      if (this.playerY < 65536) {
         // The position is never kept below layer 1; checkAction reports the fall before that
         // matters.
         this.playerY = 65536;
      }

      this.m3d.rotatexi(this.playerRot * 90, 0, 65536, 0);
      this.m3d.translatexi(-this.playerX * 20, (-this.playerY - 32768) * 20, -this.playerZ * 20);
   }

   // reads bits least significant first
   public int readBits(InputStream stream, int count) throws IOException {
      int value = 0;

      for(int bit = 0; bit < count; ++bit) {
         // The next byte is fetched only when the ninth bit is needed, so the caller primes
         // bitBuffer with the first byte.
         if (this.bitPos == 8) {
            this.bitBuffer = (byte)stream.read();
            this.bitPos = 0;
         }

         if ((this.bitBuffer & 1 << this.bitPos) != 0) {
            value |= 1 << bit;
         }

         ++this.bitPos;
      }

      return value;
   }

   /**
    * Writes bits least significant first. A full byte is flushed only when the next bit arrives,
    * so the caller must write the last partial byte itself.
    */
   public void writeBits(OutputStream stream, int value, int count) throws IOException {
      for(int bit = 0; bit < count; ++bit) {
         if (this.bitPos == 8) {
            stream.write(this.bitBuffer);
            this.bitBuffer = 0;
            this.bitPos = 0;
         }

         this.bitBuffer |= (value & 1) << this.bitPos;
         value >>= 1;
         ++this.bitPos;
      }
   }

   /**
    * Finds the record whose first byte equals level and loads it. For example, with skip lengths
    * 40 and 35, a search for level 2 reads 1 at byte 0, skips 39 bytes, reads 2 at byte 40 and
    * loads from byte 41. Returns false when no record matches.
    */
   public boolean loadLevelData(int level) {
      try {
         ByteArrayInputStream stream = new ByteArrayInputStream(levelData);
         int index;
         for(index = 0; index < skipTable.length && level != stream.read(); ++index) {
            stream.skip(skipTable[index] - 1);
         }

         if (index == skipTable.length) {
            return false;
         }

         this.readLevelData(stream);
         stream.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Writes the grid in the level format: facing, par, then for each of the 13 kinds a presence
    * bit followed by either per-layer bitmaps or one position.
    */
   public void saveLevelData(OutputStream stream) throws IOException {
      this.saving = true;

      boolean pending;
      // Pending moves are first run to completion with saving set, so no cell is stored halfway;
      // afterwards every event gets one more frame.
      do {
         pending = false;

         for(int index = 0; index < this.eventCount; ++index) {
            if (this.events[(index << 3) + 4] != 0) {
               pending = true;
            }
         }

         if (pending) {
            this.updatePhysics();
         }
      } while(pending);

      for(int index = 0; index < this.eventCount; ++index) {
         this.events[(index << 3) + 4] = 1;
      }

      this.saving = false;
      this.bitPos = 0;
      this.bitBuffer = 0;
      this.writeBits(stream, this.startRot, 2);
      this.writeBits(stream, this.par, 16);

      for(int kind = 0; kind < 13; ++kind) {
         short count = 0;
         byte mask = bitMasks[kind];

         for(int cell = 0; cell < 2048; ++cell) {
            if ((gridCells[cell] & mask) == mask) {
               ++count;
            }
         }

         if (count == 0) {
            this.writeBits(stream, 0, 1);
         } else {
            this.writeBits(stream, 1, 1);
            // kinds 5 to 8 are single objects stored by position, the rest as per-layer bitmaps
            if ((480 & 1 << kind) == 0) {
               for(int layer = 0; layer < 8; ++layer) {
                  boolean found = false;
                  int minRow = 10000;
                  int maxRow = 0;
                  int minColumn = 10000;
                  int maxColumn = 0;

                  for(int row = 0; row < 16; ++row) {
                     for(int column = 0; column < 16; ++column) {
                        if ((gridCells[column + (row << 4) + (layer << 8)] & mask) == mask) {
                           found = true;
                           minRow = Math.min(minRow, row);
                           maxRow = Math.max(maxRow, row);
                           minColumn = Math.min(minColumn, column);
                           maxColumn = Math.max(maxColumn, column);
                        }
                     }
                  }

                  if (found) {
                     this.writeBits(stream, 1, 1);
                     this.writeBits(stream, minColumn, 4);
                     this.writeBits(stream, maxColumn - minColumn, 4);
                     this.writeBits(stream, minRow, 4);
                     this.writeBits(stream, maxRow - minRow, 4);
                     // A box whose width and height offsets add up to less than 2 is 1×1, 1×2 or
                     // 2×1, and its corner cells are both set, so readLevelData fills it without
                     // bits. Larger boxes store one bit per cell.
                     if (maxColumn - minColumn + (maxRow - minRow) >= 2) {
                        for(int row = minRow; row <= maxRow; ++row) {
                           for(int column = minColumn; column <= maxColumn; ++column) {
                              if ((gridCells[column + (row << 4) + (layer << 8)] & mask) == mask) {
                                 this.writeBits(stream, 1, 1);
                              } else {
                                 this.writeBits(stream, 0, 1);
                              }
                           }
                        }
                     }
                  } else {
                     this.writeBits(stream, 0, 1);
                  }
               }
               continue;
            }

            boolean written = false;
            int cell = 0;

            for(int layer = 0; !written && layer < 8; ++layer) {
               for(int row = 0; !written && row < 16; ++row) {
                  int column = 0;

                  while(!written && column < 16) {
                     if ((gridCells[cell] & mask) == mask) {
                        // When saved while the player stands on a platform, the marker's layer is
                        // written one higher.
                        if (this.onPlatform && mask == 40) {
                           ++layer;
                        }

                        this.writeBits(stream, column, 4);
                        this.writeBits(stream, layer, 3);
                        this.writeBits(stream, row, 4);
                        written = true;
                     }

                     ++column;
                     ++cell;
                  }
               }
            }
         }
      }

      // Flushes the final partial byte.
      stream.write(this.bitBuffer);
   }

   /**
    * Moves the player marker 40 to the player's cell. Leaving a cell clears its item bits, and a
    * loose block resting on that cell starts to fall into it.
    */
   public void updateCursor(int x, int y, int z) {
      if (this.cursorX == x && this.cursorY == y && this.cursorZ == z) {
         return;
      }

      int cell = this.cursorX + (this.cursorY << 8) + (this.cursorZ << 4);
      gridCells[cell] &= ~56;
      if (this.isSolid(cell + 256)) {
         this.unlinkCell(cell + 256, x, y, z);
      }

      this.cursorX = (byte)x;
      this.cursorY = (byte)y;
      this.cursorZ = (byte)z;
      gridCells[this.cursorX + (this.cursorY << 8) + (this.cursorZ << 4)] |= 40;
   }

   /**
    * Clears the grid, decodes a level and rebuilds the model, sprite and event tables from it.
    * gemCount grows only for bitmap kinds with mask 8, and the player marker cell gets no model or
    * sprite.
    */
   public synchronized void readLevelData(InputStream stream) throws IOException {
      for(int cell = 0; cell < gridCells.length; ++cell) {
         gridCells[cell] = 0;
         gridFlags[cell] = 0;
      }

      this.events = null;
      blockCount = 0;
      this.itemCount = 0;
      this.gemCount = 0;
      this.eventCount = 0;
      this.bitPos = 0;
      this.bitBuffer = 0;
      // The first byte is read here because readBits fetches a new one only after bitPos reaches
      // 8.
      this.bitBuffer = (byte)stream.read();
      this.startRot = (byte)this.readBits(stream, 2);
      this.par = (short)this.readBits(stream, 16);

      for(int kind = 0; kind < 13; ++kind) {
         if (this.readBits(stream, 1) != 0) {
            byte mask = bitMasks[kind];
            if ((480 & 1 << kind) == 0) {
               for(int layer = 0; layer < 8; ++layer) {
                  if (this.readBits(stream, 1) != 0) {
                     int minColumn = this.readBits(stream, 4);
                     int maxColumn = minColumn + this.readBits(stream, 4);
                     int minRow = this.readBits(stream, 4);
                     int maxRow = minRow + this.readBits(stream, 4);
                     int layerBase = layer << 8;
                     boolean filled = false;
                     // As in saveLevelData, a small box is filled whole without per-cell bits.
                     if (maxColumn - minColumn + (maxRow - minRow) < 2) {
                        filled = true;
                     }

                     for(int row = minRow; row <= maxRow; ++row) {
                        int rowBase = layerBase + (row << 4);

                        for(int column = minColumn; column <= maxColumn; ++column) {
                           if (filled || this.readBits(stream, 1) == 1) {
                              gridCells[rowBase + column] |= mask;
                              if ((mask & 7) != 0) {
                                 ++blockCount;
                              }

                              if ((mask & 56) != 0) {
                                 ++this.itemCount;
                                 if (mask == 8) {
                                    ++this.gemCount;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
               continue;
            }

            int x = this.readBits(stream, 4);
            int y = this.readBits(stream, 3);
            int z = this.readBits(stream, 4);
            // Kind 32 is skipped once the level's extra life is taken. That keeps a collected extra
            // life from reappearing when the level is replayed.
            if (!this.lifeTaken || mask != 32) {
               gridCells[x + (y << 8) + (z << 4)] |= mask;
               if (mask == 40) {
                  // The marker gives the player start, and it also becomes the cursor.
                  this.cursorX = this.startX = (byte)x;
                  this.cursorY = this.startY = (byte)y;
                  this.cursorZ = this.startZ = (byte)z;
               } else {
                  if ((mask & 7) != 0) {
                     ++blockCount;
                  }

                  if ((mask & 56) != 0) {
                     ++this.itemCount;
                  }
               }
            }
         }
      }

      // Each event takes 8 ints, and there is at most one event per block. Events are sized from
      // blockCount and are never grown.
      this.events = new int[blockCount << 3];
      this.initModels(blockCount, this.itemCount);
      int cell = 0;

      for(int layer = 0; layer < 8; ++layer) {
         for(int row = 0; row < 16; ++row) {
            int column = 0;

            while(column < 16) {
               byte value = gridCells[cell];
               // Cells are scanned layer, row, column, so models are added in index order from the
               // lowest corner, which the box merge in addModel relies on.
               if ((value & 56) != 40) {
                  if ((value & 7) != 0) {
                     // gridFlags stores 1 + the index so that 0 can mean empty; sprites also carry
                     // 4096.
                     gridFlags[cell] = (short)(1 + this.addModel(column << 16, layer << 16, row << 16, value & 7));
                  } else if ((value & 56) != 0) {
                     gridFlags[cell] = (short)(1 + this.addSprite(column << 16, layer << 16, row << 16, value & 56) | 4096);
                  }

                  // cells with both high bits set are moving platforms
                  if ((value & ~63) == -64) {
                     int base = this.eventCount << 3;
                     this.events[base] = gridFlags[cell];
                     // A platform starts as an event with no step and one frame left, so the first
                     // processEvents call picks its direction.
                     this.events[base + 4] = 1;
                     this.events[base + 5] = column;
                     this.events[base + 6] = layer;
                     this.events[base + 7] = row;
                     ++this.eventCount;
                  }
               }

               ++column;
               ++cell;
            }
         }
      }
   }

   /**
    * Removes and returns the item kind in a cell, ignoring the player marker; the sprite, when
    * there is one, is hidden.
    */
   public int takeItem(int x, int y, int z) {
      int cell = (y << 8) + (z << 4) + x;
      int item = gridCells[cell] & 56;
      if (item == 40) {
         item = 0;
      }

      if (item != 0) {
         if ((gridFlags[cell] & 4096) != 0) {
            this.removeSprite((gridFlags[cell] & 2047) - 1);
         }

         gridCells[cell] &= ~56;
         gridFlags[cell] = 0;
      }

      return item;
   }

   /**
    * Reports whether an in-range cell holds a type 2 block; cells outside the grid give false.
    */
   public boolean isSpringboard(int x, int y, int z) {
      if (x >= 0 && x < 16 && y >= 0 && y < 8 && z >= 0 && z < 16) {
         return (gridCells[(y << 8) + (z << 4) + x] & 7) == 2;
      } else {
         return false;
      }
   }

   public boolean isSolid(int cell) {
      return (gridCells[cell] & 7) != 0;
   }

   /**
    * Starts moving the block ahead by one cell and returns 1 for a normal push or 2 for a slide,
    * or 0 when nothing moves. Types 5 and 6, moving blocks, a blocked or item-holding destination,
    * an item above, and a block above that is neither type 5 nor a platform all prevent it.
    */
   public byte tryPush(int x, int y, int z, int dx, int dz) {
      int cell = x + (z << 4) + (y << 8);
      if (!this.isSolid(cell)) {
         return 0;
      }

      if ((gridCells[cell] & 7) == 6) {
         return 0;
      }

      if ((gridCells[cell] & 7) == 5) {
         return 0;
      }

      if ((gridFlags[cell] & 2048) != 0) {
         return 0;
      }

      int offset = dx + 16 * dz;
      if (this.isSolid(cell + offset)) {
         return 0;
      }

      if ((gridCells[cell + offset] & 56) != 0) {
         return 0;
      }

      if ((gridCells[cell + 256] & 56) != 0) {
         return 0;
      }

      if (this.isSolid(cell + 256) && (gridCells[cell + 256] & 7) != 5 && (gridCells[cell + 256] & ~63) != -64) {
         return 0;
      }

      // The block's bits are copied to the destination now, and its source is cleared when the
      // move finishes.
      gridCells[cell + offset] |= gridCells[cell] & 127;
      gridFlags[cell + offset] = (short)(gridFlags[cell] | 2048);
      int base = this.eventCount << 3;
      this.events[base++] = gridFlags[cell + offset] & 2047;
      int result;
      // Type 4 slides at 8192 for 8 frames per cell and keeps going in processEvents; others move
      // at 4096 for 16 frames, one cell in both cases.
      if ((gridCells[cell] & 7) == 4) {
         this.events[base++] = dx << 13;
         this.events[base++] = 0;
         this.events[base++] = dz << 13;
         this.events[base++] = 8;
         result = 2;
      } else {
         this.events[base++] = dx << 12;
         this.events[base++] = 0;
         this.events[base++] = dz << 12;
         this.events[base++] = 16;
         result = 1;
      }

      this.events[base++] = x + dx;
      this.events[base++] = y;
      this.events[base] = z + dz;
      ++this.eventCount;
      return (byte)result;
   }

   /**
    * Makes the contents of a cell fall, except for types 5 and 6 and platforms, which stay put.
    */
   public void unlinkCell(int cell, int x, int y, int z) {
      int type = gridCells[cell] & 7;
      if (type == 5) {
         return;
      }

      if (type == 6) {
         return;
      }

      if ((gridCells[cell] & ~63) == -64) {
         return;
      }

      this.addEvent(cell, x, y, z, 0);
   }

   // starts a one-cell fall of the content of the given cell
   public void addEvent(int cell, int x, int y, int z, int flags) {
      int base = this.eventCount << 3;
      ++this.eventCount;
      this.events[base++] = gridFlags[cell] & 2047 | flags;
      this.events[base++] = 0;
      this.events[base++] = -16384;
      this.events[base++] = 0;
      this.events[base++] = 4;
      this.events[base++] = x;
      this.events[base++] = y;
      this.events[base] = z;
      // The contents move down in the grid at once, so processEvents later skips clearing the
      // source; bit 7 stays in the old cell.
      gridCells[cell - 256] &= ~127;
      gridCells[cell - 256] |= gridCells[cell] & 127;
      gridFlags[cell - 256] = (short)(gridFlags[cell] | 2048 | flags);
      gridFlags[cell - 256] = (short)(gridFlags[cell] | 2048);
      gridCells[cell] &= ~127;
      gridFlags[cell] = 0;
   }

   /**
    * Removes an idle type 3 block ahead and returns true. Cells above it drop one layer, or the
    * item inside the block becomes a sprite. removeModel starts the debris effect.
    */
   public boolean tryPull(int x, int y, int z) {
      int cell = x + (z << 4) + (y << 8);
      if ((gridCells[cell] & 7) != 3) {
         return false;
      }

      // A type 3 block that is still moving cannot be pulled.
      if ((gridFlags[cell] & ~2047) == 2048) {
         return false;
      }

      int model = (gridFlags[cell] & 2047) - 1;
      gridFlags[cell] = 0;
      gridCells[cell] &= ~7;
      int item = gridCells[cell] & 56;
      if (item == 0) {
         for(int layer = y + 1; layer < 8; ++layer) {
            cell += 256;
            if (this.isSolid(cell)) {
               this.unlinkCell(cell, x, layer - 1, z);
            } else if ((gridCells[cell] & 56) != 0) {
               this.addEvent(cell, x, layer - 1, z, 4096);
            }
         }
      } else {
         gridFlags[cell] = (short)(1 + this.addSprite(x << 16, y << 16, z << 16, item) | 4096);
      }

      this.removeModel(model);
      return true;
   }

   /**
    * Decides whether the player falls and how far: -111 falls out of the grid, -117 drops from
    * layer 2 onto nothing, -115 is an open drop higher up, and -116 is a one-layer drop onto
    * something. It returns 0 on firm ground and notes a platform underneath.
    */
   public int checkAction(int x, int y, int z) {
      this.onPlatform = false;
      if (y <= 0) {
         return -111;
      }

      int below = x + (z << 4) + (y - 1 << 8);
      if (!this.isSolid(below)) {
         if (y <= 1) {
            return -111;
         }

         if (y == 2 && !this.isSolid(below - 256)) {
            return -117;
         }

         if (y > 2 && !this.isSolid(below - 256)) {
            return -115;
         }

         return -116;
      }

      if ((gridCells[below] & ~63) == -64) {
         this.platformIndex = gridFlags[below] & 2047;
         this.onPlatform = true;
      }

      return 0;
   }

   /**
    * Searches forward from the player and returns a move code, with lastIndex set to the landing
    * cell: 0 blocked, 1 walk or drop, 2 step up, 3 jump over a gap, and 4 or 5 the longer springs
    * from a type 2 block.
    */
   private int findPath(int x, int y, int z, int dx, int dz) {
      int cell = x + (z << 4) + (y << 8);
      int offset = dx + dz * 16;
      int ahead = cell + offset;
      int beyond = cell + offset + offset;
      if (y > 0 && (gridCells[cell - 256] & 7) == 2) {
         if (this.isSolid(ahead) && this.isSolid(ahead + 256) && !this.isSolid(ahead + 256 + 256)) {
            this.lastIndex = ahead + 256;
            return 4;
         }

         if (this.isSolid(beyond) && !this.isSolid(ahead - 256) && !this.isSolid(beyond + 256)) {
            this.lastIndex = beyond;
            return 5;
         }
      }

      if (!this.isSolid(ahead)) {
         if (y > 0) {
            if (this.isSolid(beyond)) {
               this.lastIndex = ahead - 256;
               return 1;
            }

            // Each column is followed down to its first solid cell; a column that empties past
            // layer 0 ends negative.
            for(; beyond > 0 && !this.isSolid(beyond); beyond -= 256) {
            }

            for(; ahead > 0 && !this.isSolid(ahead); ahead -= 256) {
            }

            if (beyond < 0 && ahead < 0) {
               this.lastIndex = -1;
               return 1;
            }

            int beyondLayer = beyond >> 8;
            int aheadLayer = ahead >> 8;
            // If the near landing is no lower than the far one, the player walks off ahead, except
            // on a platform whose own top lies ahead, which is jumped over.
            if (aheadLayer >= beyondLayer) {
               if (this.onPlatform && (gridFlags[ahead] & 2047) == (gridFlags[cell - 256] & 2047)) {
                  this.lastIndex = beyond;
                  return 3;
               }

               this.lastIndex = ahead;
               return 1;
            }

            // A far landing one layer down, with the near one two layers down, still counts as a
            // walk.
            if (y > 1 && beyondLayer == y - 1 && aheadLayer == y - 2) {
               this.lastIndex = ahead;
               return 1;
            }

            this.lastIndex = beyond;
            return 3;
         }

         this.lastIndex = ahead - 256;
         return 1;
      }

      if (!this.isSolid(ahead + 256) && !this.isSolid(cell + 256)) {
         this.lastIndex = ahead;
         return 2;
      }

      this.lastIndex = cell - 256;
      return 0;
   }

   /**
    * Wraps findPath with platform rules: landing on a platform becomes action 14, and leaving one
    * becomes action 15 with lastIndex turned into 1 + the target's model index.
    */
   public int chooseAction(int x, int y, int z, int dx, int dz) {
      int action = this.findPath(x, y, z, dx, dz);
      boolean wasOnPlatform = this.onPlatform;
      this.onPlatform = false;
      if (this.lastIndex > 0 && (gridCells[this.lastIndex] & ~63) == -64) {
         this.onPlatform = true;
         this.platformIndex = gridFlags[this.lastIndex] & 2047;
         action = 14;
      }

      if (wasOnPlatform && action != 14) {
         if (this.lastIndex > 0) {
            this.lastIndex = gridFlags[this.lastIndex] & 2047;
         }

         action = 15;
      }

      return action;
   }

   // each event: model/sprite index, step x/y/z, frames left, target cell x/y/z
   public synchronized void processEvents() {
      // Advances every queued move by one frame; platforms choose their next track cell, falling
      // contents continue while nothing is below, and slides continue until blocked.
      for(int index = 0; index < this.eventCount; index++) {
         int base = index << 3;
         // While saving, an event that has finished waits at zero frames until the others finish.
         if (this.saving && this.events[base + 4] == 0) {
            continue;
         }

         // Slot 0 names the model or sprite to move; the step is added to its position on every
         // frame.
         int moveX = this.events[base + 1];
         int moveY = this.events[base + 2];
         int moveZ = this.events[base + 3];
         int target = (this.events[base] & 2047) - 1;
         if ((this.events[base] & 4096) == 0) {
            this.addModelOffset(target, moveX, moveY, moveZ);
         } else {
            this.addSpriteOffset(target, moveX, moveY, moveZ);
         }

         this.events[base + 4]--;
         if (this.events[base + 4] == 0) {
            int x = this.events[base + 5];
            int y = this.events[base + 6];
            int z = this.events[base + 7];
            int cell = x + (z << 4) + (y << 8);
            gridFlags[cell] &= ~2048;
            boolean clearSource = true;
            if (moveX != 0) {
               if (moveX > 0) {
                  moveX = 1;
               } else {
                  moveX = -1;
               }
            }

            if (moveY != 0) {
               if (moveY > 0) {
                  moveY = 1;
               } else {
                  // -16384 marks a fall, whose grid bits moved when it began, so the source is not
                  // cleared again.
                  if (moveY == -16384) {
                     clearSource = false;
                  }

                  moveY = -1;
               }
            }

            if (moveZ != 0) {
               if (moveZ > 0) {
                  moveZ = 1;
               } else {
                  moveZ = -1;
               }
            }

            // Turns the step into a unit cell offset; a push step of 4096 along x gives +1.
            int step = moveX + moveZ * 16 + moveY * 256;
            if (clearSource && step != 0) {
               // Pushes, slides and platform moves copied their bits to the target when they
               // began, so the source is cleared now; bit 7 remains, keeping the track under a
               // platform.
               gridFlags[cell - step] = 0;
               gridCells[cell - step] &= ~127;
            }

            if (!this.saving) {
               if ((gridCells[cell] & ~63) == -64) {
                  // moving platform: follow the track to a free neighbouring track cell
                  int open = 0;
                  int from = 0;
                  // Open directions are bit-coded as +x 1, −x 2, +y 4, −y 8, +z 16 and −z 32;
                  // above, a track cell that carries the player marker (-128 | 40 = -88) also
                  // counts.
                  if (gridCells[cell + 1] == -128) {
                     open |= 1;
                  }

                  if (gridCells[cell - 1] == -128) {
                     open |= 2;
                  }

                  if (gridCells[cell + 16] == -128) {
                     open |= 16;
                  }

                  if (gridCells[cell - 16] == -128) {
                     open |= 32;
                  }

                  if (gridCells[cell + 256] == -128 || gridCells[cell + 256] == -88) {
                     open |= 4;
                  }

                  if (y > 0 && gridCells[cell - 256] == -128) {
                     open |= 8;
                  }

                  if (open == 0) {
                     // With no track around, the platform waits one frame and checks again.
                     this.events[base + 1] = 0;
                     this.events[base + 2] = 0;
                     this.events[base + 3] = 0;
                     this.events[base + 4] = 1;
                  } else {
                     // from holds the bit of the side the platform came from, and axis holds both
                     // bits of its current line of travel.
                     if (moveX == -1) {
                        from = 1;
                     }

                     if (moveX == 1) {
                        from = 2;
                     }

                     if (moveY == -1) {
                        from = 4;
                     }

                     if (moveY == 1) {
                        from = 8;
                     }

                     if (moveZ == -1) {
                        from = 16;
                     }

                     if (moveZ == 1) {
                        from = 32;
                     }

                     int axis = 3;
                     if (moveY != 0) {
                        axis = 12;
                     }

                     if (moveZ != 0) {
                        axis = 48;
                     }

                     int nextZ = 0;
                     int nextY = 0;
                     int nextX = 0;
                     int choices = open & ~from;
                     int chosen;
                     // The platform goes straight ahead when possible, turns otherwise, and
                     // reverses only at a dead end. Moving +x with track open at +x and +z gives
                     // choices 17 and axis 3, so it continues in +x.
                     if (choices == 0) {
                        chosen = from;
                     } else {
                        chosen = choices & axis;
                        if (chosen == 0) {
                           chosen = choices & ~axis;
                        }
                     }

                     if ((chosen & 1) != 0) {
                        nextX = 1;
                     } else if ((chosen & 2) != 0) {
                        nextX = -1;
                     } else if ((chosen & 16) != 0) {
                        nextZ = 1;
                     } else if ((chosen & 32) != 0) {
                        nextZ = -1;
                     } else if ((chosen & 4) != 0) {
                        nextY = 1;
                     } else if ((chosen & 8) != 0) {
                        nextY = -1;
                     }

                     int nextStep = nextX + nextZ * 16 + nextY * 256;
                     if (nextStep != 0) {
                        // The next cell is reserved and both cells are flagged as moving; 8 frames
                        // of 8192 make one cell.
                        gridCells[cell + nextStep] |= gridCells[cell] & 127;
                        gridFlags[cell + nextStep] = (short)(gridFlags[cell] | 2048);
                        gridFlags[cell] = (short)(gridFlags[cell] | 2048);
                     }

                     this.events[base + 1] = nextX << 13;
                     this.events[base + 2] = nextY << 13;
                     this.events[base + 3] = nextZ << 13;
                     this.events[base + 4] = 8;
                     this.events[base + 5] = x + nextX;
                     this.events[base + 6] = y + nextY;
                     this.events[base + 7] = z + nextZ;
                  }
               } else if (y > 0 && (gridCells[x + (z << 4) + (y - 1 << 8)] & 63) == 0) {
                  // nothing below: keep falling
                  gridCells[cell - 256] |= gridCells[cell] & 127;
                  gridCells[cell] &= ~127;
                  gridFlags[cell - 256] = (short)(this.events[base] | 2048);
                  gridFlags[cell] = 0;
                  this.events[base + 1] = 0;
                  this.events[base + 2] = -16384;
                  this.events[base + 3] = 0;
                  this.events[base + 4] = 4;
                  this.events[base + 6]--;
               } else {
                  // The move ends here unless a type 4 block is sliding sideways and the cell
                  // ahead is free; ended events are removed by shifting later ones down, and the
                  // same slot is checked again.
                  if ((gridCells[cell] & 7) != 4 || moveZ == 0 && moveX == 0 || this.isSolid(cell + step)) {
                     --this.eventCount;

                     for(int later = index; later < this.eventCount; ++later) {
                        System.arraycopy(this.events, later + 1 << 3, this.events, later << 3, 8);
                     }

                     --index;
                     continue;
                  }

                  // sliding blocks keep moving until they hit something
                  gridCells[cell + step] |= gridCells[cell] & 127;
                  gridFlags[cell + step] = (short)(this.events[base] | 2048);
                  this.events[base + 4] = 8;
                  this.events[base + 5] += moveX;
                  this.events[base + 7] += moveZ;
               }
            }
         }
      }
   }
}
