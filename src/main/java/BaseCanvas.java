import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The full-screen canvas under GameScreen: key mapping, translucent fills, and painting a frame
// at once.
public abstract class BaseCanvas extends Canvas {
   // mapKeyCode is static, so it reaches getGameAction through the canvas made last.
   private static BaseCanvas canvas;
   private int viewWidth;
   private int viewHeight;

   public BaseCanvas() {
      this.setFullScreenMode(true);
      canvas = this;
      // The layout is made for the size the canvas has at start-up.
      this.viewWidth = this.getWidth();
      this.viewHeight = this.getHeight();
   }

   // Codes the game reads pass as they are; others go through the game action, and what has
   // none is left as sent. getGameAction may throw for a code the device does not know.
   public static int mapKeyCode(int keyCode) {
      if (keyCode >= -7 && keyCode <= -1 || keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
         return keyCode;
      }
      switch (canvas.getGameAction(keyCode)) {
      case UP:
         return -1;
      case DOWN:
         return -2;
      case LEFT:
         return -3;
      case RIGHT:
         return -4;
      case FIRE:
         return -5;
      default:
         return keyCode;
      }
   }

   // Blends color over the area at the alpha in its top byte: one row of translucent pixels,
   // drawn on each line. (MicroEmulator's drawRGB writes the pixels in without blending, clipping
   // or translating; an image made from them is blended like any other.)
   public static void fillArea(Graphics g, int x, int y, int w, int h, int color) {
      int[] row = new int[w];
      for (int i = 0; i < w; i++) {
         row[i] = color;
      }
      Image line = Image.createRGBImage(row, w, 1, true);
      for (int i = 0; i < h; i++) {
         g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
      }
   }

   // Blends color at half strength over the area.
   public static void drawShade(Graphics g, int x, int y, int w, int h, int color) {
      fillArea(g, x, y, w, h, 0x80000000 | color & 0xFFFFFF);
   }

   public final int getViewWidth() {
      return this.viewWidth;
   }

   public final int getViewHeight() {
      return this.viewHeight;
   }

   public final void paintImmediately() {
      this.repaint();
      this.serviceRepaints();
   }
}
