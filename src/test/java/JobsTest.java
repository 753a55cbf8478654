/*
 * Each test starts KKM through Host and feeds it ticks, key taps and list choices as the emulator
 * would. It then checks KKM's fields, the screen on display and what the record stores hold. A
 * test that needs stored data hands a store(...) Runnable to Host, which runs it before KKM is
 * built. record(...) reads a store back after play. Keys are the characters KKM reads, such as
 * '5', '2', '#' and '*', or the soft key code -7, which is FullCanvas.KEY_SOFTKEY2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Timer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/** The jobs a player runs, each driven through KKM's own calls from its start. */
public class JobsTest {
   /**
    * Gathers every entry's text in order, so that a whole menu can be compared with one
    * assertArrayEquals.
    */
   static String[] entries(List list) {
      String[] texts = new String[list.size()];
      for (int i = 0; i < texts.length; i++) {
         texts[i] = list.getString(i);
      }
      return texts;
   }

   /**
    * Reads record 1, the first record added to the store. A store that does not exist makes
    * openRecordStore throw a RecordStoreException, so the result is null; the tests use this to
    * show that no saved game is left.
    */
   static byte[] record(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         return record;
      } catch (RecordStoreException e) {
         return null;
      }
   }

   /**
    * Builds the setup that Host runs before it creates KKM, so KKM finds the record as an earlier
    * run left it. The checked exception is wrapped because Runnable.run cannot throw it.
    */
   static Runnable store(String name, byte... record) {
      return () -> {
         try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
         } catch (RecordStoreException e) {
            throw new IllegalStateException(e);
         }
      };
   }

   @Test
   public void startShowsTheSplashThenTheMainMenu() throws Exception {
      Host host = new Host();
      assertEquals(0, host.game.screenState);
      assertTrue(host.screen() instanceof GameCanvas);
      // Thirty ticks carry the splash canvas over to the main menu, whose List fills the device's
      // 96x65 screen.
      host.tick(30);
      List menu = (List) host.screen();
      assertArrayEquals(new String[] {"New game", "High scores", "Instructions", "Options"}, entries(menu));
      assertEquals(96, menu.getWidth());
      assertEquals(65, menu.getHeight());
   }

   @Test
   public void newGameOffersTheSavedLevelAndIntroducesIt() throws Exception {
      // OPT byte 0 holds the sound setting, byte 1 the light setting and byte 2 the level reached,
      // as the options test and the clearing test show. With 5 saved, the level list offers level
      // 1 and level 5.
      Host host = new Host(store("OPT", (byte) 1, (byte) 1, (byte) 5));
      host.tick(30);
      host.select(0);
      List levels = (List) host.screen();
      assertArrayEquals(new String[] {"Level 1", "Level 5"}, entries(levels));
      host.select(1);
      // Each '5' steps the new game on: subState goes 0, 5, 1, then 2. This is the same order that
      // Host.inPlay taps through.
      assertEquals(0, host.game.subState);
      host.press('5');
      assertEquals(5, host.game.subState);
      host.press('5');
      assertEquals(1, host.game.subState);
      assertEquals(5, host.game.currentLevel);
      assertEquals(3, host.game.lives);
      host.press('5');
      assertEquals(2, host.game.subState);
   }

   @Test
   public void playingLevelOneTakesItsGemsAndClearsIt() throws Exception {
      Host host = Host.inPlay();
      assertEquals(1, host.game.currentLevel);
      assertEquals(2, host.game.gemsLeft);
      // Two taps take one of the level's two gems; settle lets the last move end before gemsLeft
      // is read.
      host.play("2 2");
      host.settle();
      assertEquals(1, host.game.gemsLeft);
      host.play("#");
      // '#' switches cameraMode to 1. The UP game action, turned into this device's key code, then
      // tilts cameraPitch below zero.
      assertEquals(1, host.game.cameraMode);
      host.press(host.game.gameCanvas.getKeyCode(GameCanvas.UP));
      assertTrue(host.game.cameraPitch < 0);
      host.play("2 #");
      assertEquals(0, host.game.cameraMode);
      // moveCount stays at 2, so the '2' tapped in camera mode is not counted as a move. After the
      // second '#', one more '2' ends the level with subState 3.
      assertEquals(2, host.game.moveCount);
      host.play("2");
      host.settle();
      assertEquals(3, host.game.subState);
   }

   @Test
   public void clearingALevelCountsTheBonusShowsTheMapAndSavesTheNextLevel() throws Exception {
      Host host = Host.inPlay();
      host.play("2 2 2");
      host.tickTo(4, 100);
      host.tickTo(5, 200);
      // By subState 5 the clear has added 100 to the score and moved OPT byte 2 on to level 2.
      assertEquals(100, host.game.score);
      assertEquals(2, record("OPT")[2]);
      host.press('5');
      assertEquals(1, host.game.subState);
      assertEquals(2, host.game.currentLevel);
      // Byte 4 of the saved game in the KKM store follows the level now in play, here 2.
      assertEquals(2, record("KKM")[4]);
   }

   @Test
   public void fallingOffCostsALifeAndTheLastOneEndsTheGame() throws Exception {
      Host host = Host.inPlay();
      host.game.lives = 1;
      host.play("8 8");
      // With one life left, the first fall still retries: lives drop to 0 and both gems are back.
      // The second fall drops lives to -1 and reaches subState 7. Sixty ticks later menuState is
      // 25, the state the other tests reach on returning to the main menu.
      host.tickTo(1, 40);
      assertEquals(0, host.game.lives);
      assertEquals(2, host.game.gemsLeft);
      host.press('5');
      host.play("8 8");
      host.tickTo(7, 40);
      assertEquals(-1, host.game.lives);
      host.tick(60);
      assertEquals(25, host.game.menuState);
   }

   @Test
   public void anExtraLifeTakenStaysOutOfARetry() throws Exception {
      Host host = Host.inPlay();
      // loadLevel and enterMode((byte) 2) put level 14 straight into play, as LevelsTest does.
      host.game.loadLevel(14);
      host.game.enterMode((byte) 2);
      host.play("4 2");
      host.settle();
      assertEquals(4, host.game.lives);
      host.play("2");
      host.tickTo(1, 40);
      assertEquals(3, host.game.lives);
      // The cell is Host.cell(1, 1, 1). It stays empty after the retry, so the extra life already
      // taken is not put back.
      assertEquals(0, KKM.gridCells[1 + (1 << 4) + (1 << 8)]);
   }

   /**
    * The timeout bounds the waits in host.screen(), which block until the display has run a serial
    * call.
    */
   @Test(timeout = 20000)
   public void thePauseMenuContinuesRetriesAndReturnsToTheMainMenu() throws Exception {
      Host host = Host.inPlay();
      host.settle();
      // Star is seen by paint, so it is held over a tick as a player's press is.
      host.game.gameCanvas.keyPressed('*');
      host.tick(2);
      host.game.gameCanvas.keyReleased('*');
      List pause = (List) host.screen();
      assertEquals("Paused. Lives: 3", pause.getTitle());
      assertArrayEquals(new String[] {"Continue", "Retry level", "Main menu"}, entries(pause));
      assertEquals(1, record("KKM")[4]);
      host.select(0);
      assertEquals(2, host.game.subState);
      // -7 opens the pause list again; choosing "Retry level" costs a life, leaving 2.
      host.press(-7);
      host.select(1);
      assertEquals(2, host.game.lives);
      assertEquals(1, host.game.subState);
      host.game.lives = 0;
      host.press('5');
      // With no lives left, the pause list's second entry reads "End game" in place of "Retry
      // level". Leaving by "Main menu" brings a main menu whose first entry is "Continue".
      host.press(-7);
      assertEquals("End game", entries((List) host.screen())[1]);
      host.select(2);
      assertEquals("Continue", entries((List) host.screen())[0]);
   }

   @Test(timeout = 20000)
   public void theHostPausingKKMSavesTheGameAndResumingLeavesOneTimer() throws Exception {
      Host host = Host.inPlay();
      // On level 25 a block is pushed while the platform moves: the save waits for two moves that
      // end on different ticks.
      host.game.loadLevel(25);
      host.game.enterMode((byte) 2);
      host.play("w20 2 w30 2 5 w2");
      // The Host has stopped the timer of the first start; this one stands in for it.
      Timer first = new Timer();
      host.game.timer = first;
      // pauseApp has to cancel the timer it finds in game.timer and save the game, so KKM byte 4
      // is 25. The timer that startApp then makes is cancelled to keep the ticks manual.
      // Scheduling on the first timer must throw, as a cancelled java.util.Timer does.
      host.game.pauseApp();
      assertEquals(24, host.game.menuState);
      assertEquals(25, record("KKM")[4]);
      host.game.startApp();
      host.game.timer.cancel();
      try {
         first.schedule(new GameTickTask(host.game), 0L);
         fail("the timer of the first start still runs");
      } catch (IllegalStateException e) {
      }
   }

   @Test
   public void continuingBringsBackTheSavedGame() throws Exception {
      Host host = Host.inPlay();
      host.play("2 2");
      host.settle();
      // The score is set before the pause and zeroed after leaving, so 300 on continuing can only
      // come from the saved game.
      host.game.score = 300;
      host.press(-7);
      host.select(2);
      host.game.score = 0;
      host.select(0);
      assertEquals(2, host.game.subState);
      assertEquals(1, host.game.currentLevel);
      assertEquals(1, host.game.gemsLeft);
      assertEquals(2, host.game.moveCount);
      assertEquals(300, host.game.score);
      // playerZ is fixed point with 16 fraction bits, so 2 << 16 is row 2.
      assertEquals(2 << 16, host.game.playerZ);
      host.play("2");
      host.settle();
      assertEquals(3, host.game.subState);
   }

   @Test
   public void finishingTheTowerShowsTheEndingAndKeepsTheHighScores() throws Exception {
      Host host = new Host(store("OPT", (byte) 1, (byte) 1, (byte) 30));
      host.tick(30);
      host.select(0);
      // Entry 1 of the level list is level 30, the level OPT saved.
      host.select(1);
      host.press('5');
      host.press('5');
      host.press('5');
      assertEquals(30, host.game.currentLevel);
      assertEquals(5, host.game.unlockedLevels);
      host.play(LevelsTest.SOLUTIONS[30]);
      host.tickTo(7, 400);
      assertEquals(200 + 400, host.game.score);
      assertEquals(30, record("OPT")[2]);
      host.tick(60);
      assertEquals(25, host.game.menuState);
      // MKK holds the high score 600 as two big-endian bytes, 2 * 256 + 88, followed by a second
      // score of 0. The KKM store, with its saved game, is gone.
      assertArrayEquals(new byte[] {2, 88, 0, 0}, record("MKK"));
      assertEquals(null, record("KKM"));
   }

   @Test
   public void theHighScoreScreenReturnsOnAKeyOrWhenItsTimeRunsOut() throws Exception {
      // The bytes read as 1 * 256 + 44 = 300 for highScore and 0 * 256 + 200 = 200 for
      // secondScore.
      Host host = new Host(store("MKK", (byte) 1, (byte) 44, (byte) 0, (byte) 200));
      host.tick(30);
      host.select(1);
      assertEquals(3, host.game.screenState);
      assertEquals(300, host.game.highScore);
      assertEquals(200, host.game.secondScore);
      // A key after five ticks leaves the screen. The second visit gets no key and returns by
      // itself within 64 ticks.
      host.tick(5);
      host.press('0');
      assertEquals(25, host.game.menuState);
      host.select(1);
      host.tick(64);
      assertEquals(25, host.game.menuState);
   }

   @Test
   public void theInstructionsPageThroughAndPlayTheirDemos() throws Exception {
      Host host = new Host();
      host.tick(30);
      host.select(2);
      // A positive entry of levelSequence is a string index shown as a Form's first item. Any
      // other entry is a demo of level -page, which runs by itself for 51 ticks.
      for (int step = 0; step < KKM.levelSequence.length; step++) {
         byte page = KKM.levelSequence[step];
         if (page > 0) {
            Form form = (Form) host.screen();
            assertEquals(host.game.strings[page], ((StringItem) form.get(0)).getText());
            host.game.commandAction(host.game.nextCommand, form);
         } else {
            assertEquals(5, host.game.screenState);
            assertEquals(-page, host.game.currentLevel);
            host.tick(51);
            // The scripted key has climbed, pushed a block into the hole, pulled one (the block on it
            // fell), jumped up two, slid the ice to the wall; the platform has left its place.
            int[] shown = {host.game.playerY >> 16, Host.cell(3, 0, 1), Host.cell(2, 1, 1),
               host.game.playerY >> 16, Host.cell(5, 1, 1), Host.cell(2, 0, 1)};
            // The demo levels start at 90, so -page - 90 picks both the expected value and the
            // measured one; for demo 90, playerY >> 16 must be layer 2.
            assertEquals("demo " + -page, new int[] {2, 1, 1, 3, 4, -128}[-page - 90], shown[-page - 90]);
         }
      }
      assertEquals(25, host.game.menuState);
      // After the last step the main menu is back, and the demos have left no saved game behind.
      assertEquals(null, record("KKM"));
   }

   @Test
   public void theOptionsAreKeptWhenTheFormIsLeftAndReadAtTheNextStart() throws Exception {
      Host host = new Host();
      host.tick(30);
      host.select(3);
      Form form = (Form) host.screen();
      ChoiceGroup sounds = (ChoiceGroup) form.get(0);
      ChoiceGroup lights = (ChoiceGroup) form.get(1);
      assertEquals("Sounds", sounds.getLabel());
      sounds.setSelectedIndex(0, true);
      // setSelectedIndex does not notify the form's listener, so itemStateChanged is called as the
      // host would call it on a player's change.
      host.game.itemStateChanged(sounds);
      lights.setSelectedIndex(0, true);
      host.game.itemStateChanged(lights);
      host.game.commandAction(host.game.backCommand, form);
      // Back stores OPT as {0, 0, 1}. A new start from that record turns both sounds and lights
      // off.
      assertArrayEquals(new byte[] {0, 0, 1}, record("OPT"));
      Host next = new Host(store("OPT", (byte) 0, (byte) 0, (byte) 1));
      assertFalse(next.game.sfxOn);
      assertFalse(next.game.lightsOn);
   }

   @Test
   public void backOnTheMainMenuEndsKKM() throws Exception {
      Host host = new Host();
      host.tick(30);
      host.game.commandAction(host.game.backCommand, host.screen());
      // Back on the main menu sets both exiting and paused.
      assertTrue(host.game.exiting);
      assertTrue(host.game.paused);
   }
}
