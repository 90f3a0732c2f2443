import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   private static Player player;
   private static int currentTrack = -1;
   static int volume = 60;
   static int savedTrack = 0;

   /**
    * Clamps the level to 0-100, so 150 becomes 100. It is applied to the player only while a track
    * is loaded.
    */
   public static void setVolume(int level) {
      volume = level;
      volume = Math.max(0, volume);
      volume = Math.min(100, volume);
      if (currentTrack != -1) {
         ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
      }

   }

   public static void playTrack(int track, int loopCount) {
      // Asking for the track already playing does not restart it, and -1 is ignored.
      if (track != -1 && track != currentTrack) {
         if (currentTrack != -1) {
            try {
               player.close();
            } catch (Exception ignored) {
            }
         }

         // In screenMode 22 the requested track is also kept in savedTrack.
         if (GameCanvas.screenMode == 22) {
            savedTrack = track;
         }

         // currentTrack keeps the requested id (8 or 9) before it is mapped, so switching from 8
         // to 2 reloads the same file.
         currentTrack = track;
         // tracks 8 and 9 reuse the files of tracks 2 and 3
         if (track == 8) {
            track = 2;
         }

         if (track == 9) {
            track = 3;
         }

         InputStream stream = MusicPlayer.class.getResourceAsStream("/mid/" + track + ".mid");

         try {
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            // MMAPI treats a loop count of -1 as endless. A count of 0 is rejected, and that
            // exception is printed and the track dropped.
            player.setLoopCount(loopCount);
         } catch (Exception e) {
            e.printStackTrace();
            // A track that fails to load is closed and not kept as current, so setVolume leaves
            // the player alone and a later request for the track loads it again.
            stopTrack();
            currentTrack = -1;
         }

         try {
            setVolume(volume);
            player.start();
         } catch (Exception ignored) {
         }

      }
   }

   /**
    * currentTrack is reset only if close succeeds.
    */
   public static void stopTrack() {
      if (currentTrack != -1) {
         try {
            player.close();
            currentTrack = -1;
         } catch (Exception ignored) {
         }
      }
   }

   public static void pauseTrack() {
      if (currentTrack != -1) {
         try {
            player.stop();
         } catch (Exception ignored) {
         }

      }
   }

   /**
    * After pauseTrack, start continues from where the player stopped.
    */
   public static void resumeTrack() {
      if (currentTrack != -1) {
         try {
            player.start();
         } catch (Exception ignored) {
         }
      }

   }
}
