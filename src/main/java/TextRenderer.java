import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
   public int lineGap;
   public int descent;
   public Image glyphImage;

   public TextRenderer(Font font) {
   }

   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
   }

   public final int stringWidth(String text) {
      return 0;
   }

   public final int getHeight() {
      return 0;
   }
}
