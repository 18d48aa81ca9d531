import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The message layer drawn over any screen (paint calls draw last but one). show puts a message
 * box over the screen; setContent and setImage open a page that fills the area and wait until it
 * is closed. While either is shown it takes every key and tap; fire, a soft key or a tap closes it.
 *
 * messages is its own text table, the resource "alerts.txt": group 0 is the page setContent(null)
 * shows (title, text), group 1 the page setImage(null) shows, group 2 the box's default title and
 * the close label, group 9 the start of the "cannot open the link" message.
 */
public final class Alerts {
   public static String[][] messages;

   private static Canvas canvas;
   private static TextRenderer font;
   private static int areaY;
   private static int areaHeight;
   // what is shown: 0 nothing, 1 the message box, 2 a page
   private static int shown;
   // the release of the key that closed it is swallowed too
   private static boolean release;
   private static String title;
   private static String text;
   private static Image image;

   public static void init(Canvas c, TextRenderer f) {
      canvas = c;
      font = f;
      areaY = 0;
      areaHeight = c.getHeight();
      messages = GameUtil.resources.readStrings("alerts.txt");
   }

   public static void show(String t, String message) {
      title = t != null ? t : messages[2][0];
      text = message;
      image = null;
      shown = 1;
   }

   public static void setArea(int y, int height) {
      areaY = y;
      areaHeight = height;
   }

   public static void setContent(String content) {
      openPage(messages[0][0], content != null ? content : messages[0][1], null);
   }

   public static void setImage(Image picture) {
      openPage(messages[1][0], messages[1][1], picture);
   }

   // shows a page and returns when a key has closed it
   private static void openPage(String t, String message, Image picture) {
      title = t;
      text = message;
      image = picture;
      shown = 2;
      while (shown != 0) {
         GameUtil.frame();
      }
      image = null;
   }

   public static boolean handleKey(int keyCode) {
      if (shown == 0) {
         return false;
      }
      if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
         shown = 0;
         release = true;
      }
      return true;
   }

   // A tap while shown: the press is taken, and the release closes it as fire does.
   public static boolean handleTap(boolean released) {
      if (shown == 0) {
         return false;
      }
      if (released) {
         shown = 0;
      }
      return true;
   }

   public static boolean handleRelease() {
      if (release) {
         release = false;
         return true;
      }
      return shown != 0;
   }

   public static void draw(Graphics g) {
      if (shown == 0) {
         return;
      }
      int width = canvas.getWidth();
      int line = font.getHeight() + 2;
      int x = 0;
      int y = areaY;
      int w = width;
      int h = areaHeight;
      if (shown == 1) {
         x = 8;
         w = width - 16;
      }
      String[] lines = GameUtil.resources.wrapText(text, font, w - 16, true);
      if (shown == 1) {
         // a box just big enough for title, text and close label, in the middle of the area
         h = (lines.length + 3) * line + 8;
         y = areaY + (areaHeight - h) / 2;
      }
      g.setClip(0, areaY, width, areaHeight);
      g.setColor(0xE2C46A);
      g.fillRect(x, y, w, h);
      g.setColor(0xFFFFFF);
      g.drawRect(x, y, w - 1, h - 1);
      int top = y + 4;
      centre(g, title, x, w, top);
      top += line + line / 2;
      for (int i = 0; i < lines.length; i++) {
         font.drawString(g, lines[i], x + 8, top, Graphics.TOP | Graphics.LEFT);
         top += line;
      }
      if (image != null) {
         g.drawImage(image, x + w / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
      }
      centre(g, messages[2][1], x, w, y + h - 4 - line);
   }

   private static void centre(Graphics g, String s, int x, int w, int y) {
      font.drawString(g, s, x + (w - font.stringWidth(s)) / 2, y, Graphics.TOP | Graphics.LEFT);
   }
}
