import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** The website entry (28) and the extra entry (29), each with its Alerts message or page. */
public class WebsiteTest extends GamePlayer {
   /** MicroEmulator as it is, except that it notes the URL the MIDlet asks for and can refuse it, as a phone without a browser does. */
   static class Phone implements MicroEmulator {
      final MicroEmulator host;
      String asked;
      boolean refuse;

      Phone(MicroEmulator host) {
         this.host = host;
      }

      public boolean platformRequest(String url) {
         asked = url;
         if (refuse) {
            Phone.<RuntimeException>raise(new ConnectionNotFoundException(url));
         }
         return host.platformRequest(url);
      }

      // MicroEmulator's interface doesn't declare the MIDlet's ConnectionNotFoundException
      @SuppressWarnings("unchecked")
      static <T extends Throwable> void raise(Throwable t) throws T {
         throw (T)t;
      }

      public RecordStoreManager getRecordStoreManager() {
         return host.getRecordStoreManager();
      }

      public Launcher getLauncher() {
         return host.getLauncher();
      }

      public String getAppProperty(String key) {
         return host.getAppProperty(key);
      }

      public InputStream getResourceAsStream(String name) {
         return host.getResourceAsStream(name);
      }

      public void notifyDestroyed(MIDletContext context) {
         host.notifyDestroyed(context);
      }

      public void destroyMIDletContext(MIDletContext context) {
         host.destroyMIDletContext(context);
      }

      public int checkPermission(String permission) {
         return host.checkPermission(permission);
      }
   }

   @Test
   public void websiteOpensOrSaysItCannot() throws Exception {
      startToMenu();
      Phone phone = new Phone((MicroEmulator)get(MIDletBridge.class, "emulator"));
      set(MIDletBridge.class, "emulator", phone);
      try {
         choose(28);
         assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
               return phone.asked != null;
            }
         }, 10000));
         assertEquals("http://localhost/", phone.asked);
         menuBack();
         // refused: the "cannot open" message names the link until a key closes it
         phone.refuse = true;
         key(-5);
         alertShown(1);
         assertEquals(Alerts.messages[9][0] + "http://localhost/", get(Alerts.class, "text"));
         // the box (8 pixels in from the sides, in the middle) can be read
         int w = screen.getWidth();
         int h = screen.getHeight();
         assertTrue("readable", readable(9, (h >> 1) - 8, w - 18, 16));
         // a tap closes it as fire does, and the menu under it gets nothing of it
         phone.asked = null;
         tap(w >> 1, h >> 1);
         menuBack();
         assertEquals(28, selectedRow());
         assertNull(phone.asked);
      } finally {
         set(MIDletBridge.class, "emulator", phone.host);
      }
   }

   @Test
   public void extraEntryShowsItsPageAndReturns() throws Exception {
      startToMenu();
      choose(29);
      alertShown(2);
      assertEquals(Alerts.messages[1][0], get(Alerts.class, "title"));
      assertNull(get(Alerts.class, "image"));
      // the page fills the screen; its text, inside the border, can be read
      assertTrue("readable", readable(1, 1, screen.getWidth() - 2, screen.getHeight() - 2));
      key(-7);
      menuBack();
   }
}
