import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's font: text drawn with a MIDP Font, in the font's own colour (as a glyph sheet would
// be), whatever colour the Graphics holds. Graphics.drawString refuses VCENTER, so text anchored on
// its vertical centre is placed here and drawn from its top.
public final class TextRenderer {
   // Extra pixels the layouts put between lines.
   public int lineGap;
   // Pixels below the baseline.
   public int descent;
   // A glyph sheet the game may load and drop; the text is drawn with the Font either way.
   public Image glyphImage;
   private Font font;
   private static final int COLOR = 0x000000;

   public TextRenderer(Font font) {
      this.font = font;
      this.descent = font.getHeight() - font.getBaselinePosition();
      this.lineGap = 2;
   }

   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
      g.setFont(this.font);
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= this.font.getHeight() >> 1;
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }
      int color = g.getColor();
      g.setColor(COLOR);
      g.drawString(text, x, y, anchor);
      g.setColor(color);
   }

   public final int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   public final int getHeight() {
      return this.font.getHeight();
   }
}
