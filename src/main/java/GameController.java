import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The game's sound (MMAPI) and vibration (Display.vibrate).
 *
 * Effects: sounds[n] plays "/n" with the first of .mid, .amr, .mp3, .wav that exists, for n = 0,
 * 1, 2 ... up to the first number with no file (the tracks detectSound counts); an entry is null
 * where no Player could be made. Music: playLooped(n) loops "/mm" + n (same extensions), or
 * "/mm.mid" when there is no numbered one.
 *
 * The volume (requestedVolume, 0..100; 0 is silence) is set through a Player's VolumeControl. PCM WAV
 * data is scaled here instead, because MicroEmulator's WAV player has no VolumeControl.
 */
public final class GameController {
   public static GameController instance;
   public static Player[] sounds;
   // the Player that sounds now or sounded last (init readies the first one)
   public static Player player;
   public static int requestedVolume;
   public static int defaultVolume = 100;

   private static final String[] EXTENSIONS = {".mid", ".amr", ".mp3", ".wav"};
   private static final String[] TYPES = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav"};

   private static MIDlet midlet;
   private static Player[] music;
   // file bytes and content types, effects first, then music (track t of the music is at
   // sounds.length + t)
   private static byte[][] data;
   private static String[] types;
   // the volume each Player was made or set at
   private static int[] levels;
   private static int volume = defaultVolume;
   // the music track that loops (kept over pause), -1 for none
   private static int looped = -1;
   private static boolean paused;

   public static GameController create(MIDlet host) {
      midlet = host;
      instance = new GameController();
      return instance;
   }

   public static void init(NET_Lizard host) {
      if (midlet == null) {
         midlet = host;
      }
      if (sounds == null) {
         loadSounds();
      }
      for (int i = 0; player == null && i < sounds.length; i++) {
         player = sounds[i];
      }
   }

   public static void loadSounds() {
      int effects = count("/");
      int tracks = count("/mm");
      boolean single = tracks == 0 && GameUtil.resources.resourceSize("/mm.mid") > 0;
      if (single) {
         tracks = 1;
      }
      data = new byte[effects + tracks][];
      types = new String[effects + tracks];
      levels = new int[effects + tracks];
      sounds = new Player[effects];
      music = new Player[tracks];
      for (int i = 0; i < effects; i++) {
         read(i, "" + i);
         sounds[i] = ready(null, i);
      }
      if (single) {
         data[effects] = GameUtil.resources.readBytes("mm.mid", -1);
         types[effects] = TYPES[0];
      } else {
         for (int i = 0; i < tracks; i++) {
            read(effects + i, "mm" + i);
         }
      }
      // music Players are made when a track is first looped
   }

   // the number of consecutive tracks prefix0, prefix1 ... in any of the four formats
   private static int count(String prefix) {
      int n = 0;
      while (find(prefix + n) >= 0) {
         n++;
      }
      return n;
   }

   // the first extension that exists for this path, or -1
   private static int find(String path) {
      for (int e = 0; e < EXTENSIONS.length; e++) {
         if (GameUtil.resources.resourceSize(path + EXTENSIONS[e]) > 0) {
            return e;
         }
      }
      return -1;
   }

   private static void read(int t, String name) {
      int e = find("/" + name);
      data[t] = GameUtil.resources.readBytes(name + EXTENSIONS[e], -1);
      types[t] = TYPES[e];
   }

   // p if it can still play at the current volume, else a new Player for track t (null if none
   // can be made)
   private static Player ready(Player p, int t) {
      if (p != null && p.getState() != Player.CLOSED && levels[t] == volume) {
         return p;
      }
      if (p != null) {
         p.close();
      }
      if (data[t] == null) {
         return null;
      }
      try {
         byte[] bytes = scaled(data[t], volume);
         p = Manager.createPlayer(new ByteArrayInputStream(bytes), types[t]);
         p.realize();
         p.prefetch();
         VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
         if (control != null) {
            // scaled data already has the volume in it
            control.setLevel(bytes == data[t] ? volume : 100);
         }
         levels[t] = volume;
         return p;
      } catch (Exception e) {
         return null;
      }
   }

   // a copy of PCM WAV data with its samples scaled to level percent; other data as it is
   private static byte[] scaled(byte[] wav, int level) {
      if (level >= 100 || wav.length < 12 || wav[0] != 'R' || wav[8] != 'W') {
         return wav;
      }
      int bits = 0;
      int pos = 12;
      while (pos + 8 <= wav.length) {
         int size = (wav[pos + 4] & 255) | (wav[pos + 5] & 255) << 8 | (wav[pos + 6] & 255) << 16 | (wav[pos + 7] & 255) << 24;
         pos += 8;
         if (wav[pos - 8] == 'f' && wav[pos - 7] == 'm') {
            // format 1 is PCM; bits per sample at offset 14 of the chunk
            if (wav[pos] != 1 || wav[pos + 1] != 0) {
               return wav;
            }
            bits = wav[pos + 14];
         } else if (wav[pos - 8] == 'd' && wav[pos - 7] == 'a') {
            byte[] out = new byte[wav.length];
            System.arraycopy(wav, 0, out, 0, wav.length);
            int end = Math.min(pos + size, wav.length);
            if (bits == 8) {
               for (int i = pos; i < end; i++) {
                  out[i] = (byte) (((wav[i] & 255) - 128) * level / 100 + 128);
               }
            } else if (bits == 16) {
               for (int i = pos; i + 1 < end; i += 2) {
                  int s = ((wav[i] & 255) | wav[i + 1] << 8) * level / 100;
                  out[i] = (byte) s;
                  out[i + 1] = (byte) (s >> 8);
               }
            } else {
               return wav;
            }
            return out;
         }
         pos += size + (size & 1);
      }
      return wav;
   }

   private static void start(Player p, boolean loop) {
      try {
         if (p.getState() == Player.STARTED) {
            p.stop();
         }
         p.setMediaTime(0);
         if (loop) {
            p.setLoopCount(-1);
         }
         p.start();
         player = p;
      } catch (Exception e) {
      }
   }

   private static void stop(Player p) {
      if (p != null) {
         try {
            p.stop();
         } catch (Exception e) {
         }
      }
   }

   public static void play(int index) {
      if (sounds == null || index < 0 || index >= sounds.length || volume == 0) {
         return;
      }
      sounds[index] = ready(sounds[index], index);
      if (sounds[index] != null) {
         start(sounds[index], false);
      }
   }

   public static void playLooped(int index) {
      if (music == null || index < 0 || index >= music.length) {
         return;
      }
      if (looped >= 0 && looped != index) {
         stop(music[looped]);
      }
      looped = index;
      paused = false;
      if (volume == 0) {
         stop(music[index]);
         return;
      }
      music[index] = ready(music[index], sounds.length + index);
      if (music[index] != null && music[index].getState() != Player.STARTED) {
         start(music[index], true);
      }
   }

   // applies requestedVolume as the volume, 0..100; 0 stops what sounds
   public static void applyVolume() {
      if (requestedVolume == volume) {
         return;
      }
      volume = requestedVolume;
      if (volume == 0) {
         stop(player);
      }
      if (looped >= 0 && !paused) {
         playLooped(looped);
      }
   }

   public static void pause() {
      paused = true;
      stop(player);
      if (looped >= 0) {
         stop(music[looped]);
      }
   }

   public static void resume() {
      if (paused) {
         paused = false;
         if (looped >= 0) {
            playLooped(looped);
         }
      }
   }

   public static void vibrate(int millis) {
      Display.getDisplay(midlet).vibrate(millis);
   }
}
