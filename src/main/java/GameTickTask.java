import java.util.TimerTask;

public class GameTickTask extends TimerTask {
   /*
    * global reference for game instance
    */
    public KKM game;

   /*
    * Constructor stores global KKM game instance reference
    *
    * @param game KKM game instance
    */
    public GameTickTask(KKM game) {
        super();
        this.game = game;
    }

   /*
    * Runs on every tick of timer
    */
    public synchronized void run() {
        // Runs on the timer thread, so the 25 ms sleep also delays the next tick; ticks never
        // overlap.
        game.updateGame();
        try {
            Thread.sleep(25);
        } catch (Exception e) {}
    }
}
