/*
 * Tests the level clock by driving the running game through BoardTest's helpers and reading
 * GameScreen's static fields, each check polled with waitFor. The first test sees the clock fall,
 * sees the beep marker move as it falls below 30 s, and sees a move that clears a time item add at
 * most 17 s. The second test sees the clock hold while the game is paused, while the host has
 * paused the MIDlet, and while a message is up, then sees the time bonus stop at the level's time
 * limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The level clock. Boards as in BoardTest. */
public class ClockTest extends GamePlayer {
   /**
    * The condition holds once the clock has fallen to the given value or below. With the current
    * time minus 1000 it proves that at least a second has run.
    */
   static Condition below(final long millis) {
      return new Condition() {
         public boolean holds() {
            return GameScreen.timeRemaining <= millis;
         }
      };
   }

   @Test
   public void clockRunsDownBeepsAndTakesABonus() throws Exception {
      BoardTest.play();
      assertTrue("runs", waitFor(below(GameScreen.timeRemaining - 1000L), 5000));
      BoardTest.pause();
      BoardTest.board(BoardTest.MOVE);
      // Item code 33 goes on the MOVE board at row 2, column 0, so the move played later should
      // bring its time bonus.
      BoardTest.cell(2, 0)[7] = 33;
      GameScreen.placedCount = 1;
      // At 25 s the clock is inside the beep window. A zero beep marker means any positive value
      // seen later comes from a new beep.
      GameScreen.timeRemaining = 25000L;
      GameScreen.lastBeepTimeRemaining = 0L;
      BoardTest.resume();
      // In the last 30 s a beep goes each second; lastBeepTimeRemaining is the time of the last one.
      assertTrue(waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.lastBeepTimeRemaining > 0L && GameScreen.lastBeepTimeRemaining <= 25000L;
         }
      }, 5000));
      final long first = GameScreen.lastBeepTimeRemaining;
      // A second beep more than a second below the first shows that the beeps go on as the clock
      // falls.
      assertTrue(waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.lastBeepTimeRemaining < first - 1000L;
         }
      }, 5000));
      BoardTest.settle();
      long before = GameScreen.timeRemaining;
      BoardTest.move();
      // The clock was set to 25 s, so only the bonus can lift it above 40 s. The bound of before +
      // 17000 keeps that bonus to 17 s at most.
      assertTrue("17 s more", waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.timeRemaining > 40000L;
         }
      }, 5000));
      assertTrue(GameScreen.timeRemaining <= before + 17000L);
   }

   @Test
   public void clockHoldsWhilePausedHiddenOrInAMessageAndTheBonusIsCapped() throws Exception {
      BoardTest.play();
      BoardTest.pause();
      long held = GameScreen.timeRemaining;
      Thread.sleep(600);
      assertEquals("paused", held, GameScreen.timeRemaining);
      BoardTest.resume();
      assertTrue(GameScreen.timeRemaining > held - 300L);
      BoardTest.settle();
      // the host pauses the MIDlet and starts it again, as MicroEmulator does when its window is
      // iconified and restored
      MIDletBridge.getMIDletAccess().pauseApp();
      assertTrue(waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting();
         }
      }, 5000));
      // The main menu is up at this point, so an unchanged value after 600 ms shows that the clock
      // stood still while the game was hidden.
      held = GameScreen.timeRemaining;
      Thread.sleep(600);
      assertEquals("hidden", held, GameScreen.timeRemaining);
      MIDletBridge.getMIDletAccess().startApp();
      assertTrue(waitFor(new Condition() {
         public boolean holds() {
            return !GameScreen.hidden && GameScreen.hideCount == 2;
         }
      }, 5000));
      assertEquals("shown", held, GameScreen.timeRemaining);
      BoardTest.resume();
      BoardTest.settle();
      GameScreen.currentPoints = 0;
      // With no points, key 48 cannot buy a hint and brings up a message instead.
      BoardTest.keyToMessage(48);
      held = GameScreen.timeRemaining;
      Thread.sleep(600);
      assertEquals("in a message", held, GameScreen.timeRemaining);
      BoardTest.settle();
      BoardTest.pause();
      try {
         // Five seconds under the limit, a 17 s bonus would overshoot, so the clock must stop
         // exactly at the limit.
         GameScreen.timeRemaining = GameScreen.timeLimits[0] - 5000L;
         BoardTest.clearLine(33);
         assertEquals("capped", GameScreen.timeLimits[0], GameScreen.timeRemaining);
      } finally {
         // The game is left running on the MOVE board even if the assertion fails.
         BoardTest.board(BoardTest.MOVE);
         BoardTest.resume();
      }
   }
}
