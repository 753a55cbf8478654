import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every level of /MBF that a game reaches can be cleared, and within its par. */
public class LevelsTest {
   /** A solution for each level 1 to 30, as taps; "wN" waits N ticks for a block or a platform. */
   static final String[] SOLUTIONS = {null,
      "2 2 2", "2 2 6 2 2 2", "2 2", "5 w16 2 2 2 2", "0 2 2 2",
      "8 2 2 2", "2 2 2", "2 2", "5 w24 2 2 2 2", "2 w12 2 w24 2",
      "6 2 8 4 2 2 2 2", "5 w16 2 2 2", "2 0 w8 2 2 2 2", "2 5 w24 2 2 2 2", "2 2 2",
      "w20 2 w30 2 2 2 2", "5 w24 2 2 2 2", "2 2 2 2 4 4 0 2", "w20 2 w30 2 2 2 2", "5 w16 2 2",
      "2 0 w8 2 2 2 2 2", "w20 2 w30 2 2", "5 w30 2 2 2 2 6 2 2", "2 2 2 2 2 6 2 2 6 2 2 0 2 2",
      "w20 2 w30 2 5 w24 2 2 2 2",
      "2 0 w8 2 2 2 2 w10 2 w30 2 2 2", "5 w30 2 2 2 2 2 2 2 2", "5 w16 2 2 5 w30 2 2 2 2",
      "2 2 2 2 0 w8 2 2 2", "w20 2 w30 2 2 2 2 5 w24 2 2 2 2"};

   @Test
   public void everyLevelIsClearedWithinItsPar() throws Exception {
      Host host = Host.inPlay();
      for (int level = 1; level <= 30; level++) {
         // Each level loads into the same game, so score and lives carry across levels but the
         // board does not.
         host.game.loadLevel(level);
         host.game.enterMode((byte) 2);
         host.play(SOLUTIONS[level]);
         host.settle();
         assertEquals("level " + level, 2, host.game.endState);
         // endState 2 means the level was cleared. A solution must also take no more moves than
         // par.
         assertTrue("level " + level, host.game.moveCount <= host.game.par);
      }
   }
}
