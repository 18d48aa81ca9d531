/*
 * Opens the help view from main menu entry 12 and reads GameUtil's private view fields by
 * reflection. With a touch screen it looks for the touch text. It checks that down keys, the up
 * key and a tap on the box's lower part change the scroll position, and compares the drawn pixels
 * to see the scrolled text. It closes the view with the back key. It then clears touchEnabled,
 * reopens the view, looks for the keys text, and closes it with '5'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Help shows the touch text on a touch screen and the keys text otherwise; it scrolls and closes. */
public class HelpTest extends GamePlayer {
   @Test
   public void helpScrollsAndCloses() throws Exception {
      startToMenu();
      assertTrue("the host has a touch screen", GameScreen.touchEnabled);
      choose(12);
      assertTrue(waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 11 && open();
         }
      }, 10000));
      String text = text();
      assertTrue(text, text.indexOf("Tap a tile") >= 0);
      int[] top = pixels();
      // Key -2 and key 56 ('8') both scroll down, so together they take the scroll from the top to
      // 2.
      key(-2);
      key(56);
      assertEquals(2, scroll());
      assertFalse("scrolled text drawn", Arrays.equals(top, pixels()));
      key(-1);
      assertEquals(1, scroll());
      // a tap on the lower half of the box scrolls down
      int x = ((Integer)get(GameUtil.class, "viewX")).intValue() + 10;
      int y = ((Integer)get(GameUtil.class, "viewY")).intValue() + ((Integer)get(GameUtil.class, "viewHeight")).intValue() - 10;
      tap(x, y);
      assertTrue(waitFor(new Condition() {
         public boolean holds() throws Exception {
            return scroll() == 2;
         }
      }, 3000));
      key(-7);
      assertTrue(waitFor(mainMenu, 5000));
      // without a touch screen the keys are explained; '5' closes
      GameScreen.touchEnabled = false;
      choose(12);
      assertTrue(waitFor(new Condition() {
         public boolean holds() throws Exception {
            return open();
         }
      }, 10000));
      assertTrue(text(), text().indexOf("arrow keys") >= 0);
      key(53);
      assertTrue(waitFor(mainMenu, 5000));
   }

   /**
    * Besides the main menu waiting for keys, this condition also needs the view flag off, so a
    * view still open does not count as a return.
    */
   private static final Condition mainMenu = new Condition() {
      public boolean holds() throws Exception {
         return GameScreen.gameState == 1 && menuWaiting() && !open();
      }
   };

   private static boolean open() throws Exception {
      return ((Boolean)get(GameUtil.class, "viewOpen")).booleanValue();
   }

   private static int scroll() throws Exception {
      return ((Integer)get(GameUtil.class, "viewScroll")).intValue();
   }

   /**
    * The lines are joined with one space between them, so indexOf can find a phrase that runs over
    * a line end.
    */
   private static String text() throws Exception {
      String[] lines = (String[])get(GameUtil.class, "viewLines");
      StringBuffer all = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         all.append(lines[i]).append(' ');
      }
      return all.toString();
   }
}
