import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
   public static NET_Lizard instance;
   public static NET_Lizard midlet;
   public static NET_Lizard host;
   public static GameScreen screen;
   public static GameScreen controller;

   public final void startApp() {
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
   }

   public final void resume() {
   }

   public static void quit() {
   }

   public static void onError() {
   }
}
