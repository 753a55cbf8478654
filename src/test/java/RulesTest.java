/*
 * Checks KKM's board rules by calling its rule methods directly on levels loaded into one shared
 * game, mostly the small levels 90 to 95 plus a few shipped ones. Cells are read from the static
 * KKM.gridCells through Host.cell. The game is started into play once for the whole class. Each
 * test begins with board(), which loads its level, and runEvents lets the queued moves, falls and
 * slides finish before the cells are checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, on the shipped levels. */
public class RulesTest {
   static Host host;

   @BeforeClass
   public static void start() throws Exception {
      host = Host.inPlay();
   }

   /**
    * Loads the level into the shared game, enters play mode 2 as LevelsTest does, and returns the
    * game for direct calls.
    */
   static KKM board(int level) {
      host.game.loadLevel(level);
      host.game.enterMode((byte) 2);
      return host.game;
   }

   /**
    * Runs event rounds until none remain, at most 100 of them, so a queue that never drains ends
    * the loop and not the test run.
    */
   static void runEvents(KKM game) {
      for (int i = 0; i < 100 && game.eventCount > 0; i++) {
         game.processEvents();
      }
   }

   @Test
   public void pushMovesABlockIntoAHoleOrIsBlocked() {
      KKM game = board(91);
      // tryPush gives 0 when the push is refused and 1 when the block moves. After the events the
      // block has left (2, 1, 1) and passed (3, 1, 1), and it lies at (3, 0, 1), one layer down.
      assertEquals(0, game.tryPush(2, 1, 2, 1, 0));
      assertEquals(0, game.tryPush(2, 1, 1, -1, 0));
      assertEquals(1, game.tryPush(2, 1, 1, 1, 0));
      runEvents(game);
      assertEquals(0, Host.cell(2, 1, 1));
      assertEquals(0, Host.cell(3, 1, 1));
      assertEquals(1, Host.cell(3, 0, 1));
   }

   @Test
   public void anIceBlockSlidesOnUntilSomethingStopsIt() {
      KKM game = board(94);
      // An ice block gives 2 and slides over cells 2 to 4 as far as (5, 1, 1), leaving every cell
      // of that run empty.
      assertEquals(2, game.tryPush(2, 1, 1, 1, 0));
      runEvents(game);
      assertEquals(0, Host.cell(2, 1, 1) | Host.cell(3, 1, 1) | Host.cell(4, 1, 1));
      assertEquals(4, Host.cell(5, 1, 1));
   }

   @Test
   public void pullTakesTheBlockAwayAndWhatStoodOnItFalls() {
      KKM game = board(92);
      // A pull at (2, 2, 1) is refused. Once events run after the pull at (2, 1, 1), the block at
      // layer 2 above it has fallen to layer 1.
      assertFalse(game.tryPull(2, 2, 1));
      assertTrue(game.tryPull(2, 1, 1));
      runEvents(game);
      assertEquals(1, Host.cell(2, 1, 1));
      assertEquals(0, Host.cell(2, 2, 1));
      assertTrue(game.tryPull(2, 1, 2));
      // The second pull changes its cell at once, before any event round runs.
      assertEquals(8, Host.cell(2, 1, 2));
   }

   @Test
   public void checkActionTellsStandingLandingDroppingAndFallingOut() {
      KKM game = board(90);
      assertEquals(0, game.checkAction(2, 1, 2));
      assertEquals(-111, game.checkAction(2, 1, 3));
      assertEquals(-111, game.checkAction(2, 0, 2));
      assertEquals(-116, game.checkAction(2, 2, 2));
      assertEquals(-117, game.checkAction(2, 2, 3));
      assertEquals(-115, game.checkAction(2, 3, 2));
   }

   @Test
   public void forwardClimbsJumpsAndWalksAsTheBoardAhead() {
      KKM game = board(90);
      assertEquals(2, game.chooseAction(2, 1, 2, 0, -1));
      game = board(92);
      assertEquals(0, game.chooseAction(1, 1, 1, 1, 0));
      game = board(93);
      assertEquals(4, game.chooseAction(1, 1, 1, 1, 0));
      assertEquals(5, game.chooseAction(1, 1, 2, 1, 0));
      game = board(12);
      assertEquals(3, game.chooseAction(2, 1, 2, 1, 0));
      game = board(4);
      assertEquals(1, game.chooseAction(2, 1, 1, 1, 0));
      assertEquals(-1, game.lastIndex);
   }

   @Test
   public void aPlatformFollowsItsTrackAndTurnsBackAtItsEnd() {
      KKM game = board(95);
      // One event round already changes (3, 0, 1). After 8 more rounds -128 is at (2, 0, 1), and
      // after 16 more it is at (4, 0, 1); these counts fix how fast the platform moves along its
      // track.
      game.processEvents();
      assertEquals(-58, Host.cell(3, 0, 1));
      for (int i = 0; i < 8; i++) {
         game.processEvents();
      }
      assertEquals(-128, Host.cell(2, 0, 1));
      for (int i = 0; i < 16; i++) {
         game.processEvents();
      }
      assertEquals(-128, Host.cell(4, 0, 1));
      assertEquals(-58, Host.cell(3, 0, 1));
      assertEquals(6, Host.cell(5, 0, 1));
   }

   @Test
   public void aBoardSavedAndReadBackIsTheSame() throws Exception {
      KKM game = board(24);
      byte[] cells = KKM.gridCells.clone();
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      game.saveLevelData(saved);
      // par is zeroed between save and read, so the 12 checked below must come from the stream;
      // the grid must match its copy cell for cell.
      game.par = 0;
      game.readLevelData(new ByteArrayInputStream(saved.toByteArray()));
      assertArrayEquals(cells, KKM.gridCells);
      assertEquals(12, game.par);
      assertEquals(1, game.startRot);
   }

   @Test
   public void theMoveBonusShrinksPastParAndWithEachRetry() {
      KKM game = board(1);
      // retries is set before play, so the bonus counted on the tick after settle already carries
      // the retry cut.
      game.retries = 1;
      host.play("6 2 8 4 2 2 2");
      host.settle();
      host.tick(1);
      assertEquals(3, game.subState);
      // 190 * 3 / (2 * 5 - 3) + 10 = 91; a retry takes a quarter: 68; below level 26 half: 34.
      assertEquals(34, game.moveBonus);
   }

   @Test
   public void aKeyOrAWarpEndsTheLevelWithItsBonus() {
      KKM game = board(5);
      int unlocked = game.unlockedLevels;
      host.play("6 2 4 2 2 2 2");
      host.settle();
      host.tick(1);
      assertEquals(500, game.keyBonus);
      assertEquals(unlocked + 1, game.unlockedLevels);
      game = board(12);
      // The score is zeroed after level 5, so the sum checked once level 15 starts covers only
      // level 12's end and what follows it.
      game.score = 0;
      host.play("6 2 4 2 2");
      host.settle();
      host.tick(1);
      assertEquals(1200, game.warpBonus);
      host.tickTo(1, 1000);
      assertEquals(15, game.currentLevel);
      assertEquals(100 + 1200 + 100 + 100, game.score);
   }
}
