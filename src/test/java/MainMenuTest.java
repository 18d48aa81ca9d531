import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The main menu after its loading bar; and the menu table edits runStartSequence makes. */
public class MainMenuTest extends GamePlayer {
   @Test
   public void mainMenuMovesChoosesAndGoesBack() throws Exception {
      startToMenu();
      // the loading bar ran its eight steps and closed
      assertEquals(8, ((Integer)get(GameUtil.class, "loadSteps")).intValue());
      assertEquals(8, ((Integer)get(GameUtil.class, "loadDone")).intValue());
      assertFalse(((Boolean)get(GameUtil.class, "loadingOpen")).booleanValue());
      // no progress: New game first, trial and website entries after it, no Continue
      byte[] page = ((byte[][])get(GameUtil.class, "menuTable"))[0];
      assertArrayEquals(new byte[]{18, 27, 28, 29, 5, 12, 13, 7}, Arrays.copyOfRange(page, 4, page.length));
      assertEquals(18, selectedRow());
      int[] first = pixels();
      key(-2);
      assertEquals(27, selectedRow());
      assertFalse("the highlight moved", Arrays.equals(first, pixels()));
      key(-1);
      key(-1);
      assertEquals("up wraps to the last entry", 7, selectedRow());
      assertTrue("the page scrolled", ((Integer)get(GameUtil.class, "menuFirst")).intValue() > 0);
      key(53);
      assertEquals("'5' opens the exit page", 3, GameUtil.menuPage);
      key(-7);
      assertEquals(0, GameUtil.menuPage);
      assertEquals(7, selectedRow());
      select(5);
      key(-6);
      assertEquals("left soft opens settings", 1, GameUtil.menuPage);
      select(4);
      key(-5);
      assertEquals("fire on Back returns", 0, GameUtil.menuPage);
      key(-7);
      assertEquals("right soft on the first page stays", 0, GameUtil.menuPage);
      assertEquals(1, GameScreen.gameState);
      assertTrue(menuWaiting());
   }

   @Test
   public void menuTableEdits() throws Exception {
      byte[] menu = {0, -1, 3, 0, 5, 9, 5};
      // after the right-most occurrence of any predecessor; the count in byte 2 goes up
      assertArrayEquals(new byte[]{0, -1, 4, 0, 5, 9, 5, 7}, insert(menu, 7, new int[]{9, 5}));
      assertArrayEquals(new byte[]{0, -1, 4, 0, 5, 9, 7, 5}, insert(menu, 7, new int[]{9}));
      // -1, or no predecessor present: straight after the header
      assertArrayEquals(new byte[]{0, -1, 4, 0, 7, 5, 9, 5}, insert(menu, 7, new int[]{-1}));
      assertArrayEquals(new byte[]{0, -1, 4, 0, 7, 5, 9, 5}, insert(menu, 7, new int[]{42}));
      // an entry already there is not added twice; header bytes do not count
      assertSame(menu, insert(menu, 9, new int[]{-1}));
      assertArrayEquals(new byte[]{0, -1, 4, 0, 3, 5, 9, 5}, insert(menu, 3, new int[]{-1}));
      // removal takes the last occurrence; an absent entry (or a header byte) leaves the table
      assertArrayEquals(new byte[]{0, -1, 2, 0, 5, 9}, remove(menu, 5));
      assertSame(menu, remove(menu, 8));
      assertSame(menu, remove(menu, 3));
   }

   private static byte[] insert(byte[] menu, int value, int[] predecessors) throws Exception {
      return (byte[])call("insertByte", new Object[]{menu, new Integer(value), predecessors});
   }

   private static byte[] remove(byte[] menu, int value) throws Exception {
      return (byte[])call("removeMenuItem", new Object[]{menu, new Integer(value)});
   }
}
