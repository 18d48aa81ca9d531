import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// The MIDlet: makes the one GameScreen and starts its thread.
public final class NET_Lizard extends MIDlet implements CommandListener {
   public static NET_Lizard instance;
   public static GameScreen screen;

   public NET_Lizard() {
      instance = this;
   }

   // The game starts on the first call only; a later one (after pauseApp) shows it again.
   public final void startApp() {
      if (screen == null) {
         screen = new GameScreen();
         screen.startGame();
      } else {
         this.resume();
      }
   }

   // The host pauses the MIDlet (a call, the window iconified): the game pauses as when its
   // canvas is hidden, and startApp shows it again.
   public final void pauseApp() {
      screen.hideNotify();
   }

   public final void destroyApp(boolean unconditional) {
   }

   // Makes the game the current screen again. Where it still is, it is told that it shows: setting
   // it anew would make MicroEmulator show it and then hide it again.
   public final void resume() {
      Display display = Display.getDisplay(this);
      if (display.getCurrent() == screen) {
         screen.showNotify();
      } else {
         display.setCurrent(screen);
      }
   }

   public static void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }

   // Start-up failed: says so, and ends the MIDlet once the message is dismissed.
   public static void onError() {
      Alert alert = new Alert("Error", "The game could not start.", null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      alert.setCommandListener(instance);
      Display.getDisplay(instance).setCurrent(alert);
   }

   public final void commandAction(Command command, Displayable displayable) {
      quit();
   }
}
