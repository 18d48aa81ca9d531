import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {
   public static int mapKeyCode(int keyCode) {
      return keyCode;
   }

   public static void fillArea(Graphics g, int x, int y, int w, int h, int color) {
   }

   public static void drawShade(Graphics g, int x, int y, int w, int h, int color) {
   }

   public final int getViewWidth() {
      return getWidth();
   }

   public final int getViewHeight() {
      return getHeight();
   }

   public final void paintImmediately() {
   }

   public final void refresh() {
   }
}
