/*
 * Builds a scene from its text entry in /scene.dat. Scene lines go to the viewport, npc blocks
 * become MapActor objects handed to GameCanvas2, and event blocks become compiled ScriptRunner
 * objects sorted into common, battle and init arrays. After loading, runEvents steps the common
 * events once per call while phase is 1, and isInitComplete reports whether the first init event
 * has finished. The scratch bytes are shared flags that EffectRenderer also reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class SceneLoader {
   /**
    * EffectRenderer reads slots 6 and 291 to pick its line and disc colour.
    */
   static byte[] scratch = new byte[500];
   static short[][] npcPositions = new short[5][3];
   static int tempValue = 0;
   /**
    * Replaced on every loadScene and stepped by runEvents.
    */
   private static ScriptRunner[] commonEvents;
   /**
    * Only replaced when the loaded scene has a battle event, so a scene without one keeps the
    * previous array unless clearEvents ran.
    */
   private static ScriptRunner[] battleEvents;
   static boolean ready = true;
   /**
    * Only replaced when the loaded scene has an init event; clearEvents does not reset it.
    */
   static ScriptRunner[] initEvents;
   static int phase = 1;
   /**
    * Index of the blocking event found on the current call, or -1 when there is none.
    */
   private static int activeEventIndex = -1;

   public static void clearEvents() {
      commonEvents = null;
      battleEvents = null;
   }

   public static void runEvents() {
      if (phase == 1) {
         // Events wait while text is shown, and while waitFrames counts down by one per call.
         if (GameCanvas.textChars == null) {
            if (ScriptRunner.waitFrames > 0) {
               --ScriptRunner.waitFrames;
            } else {
               activeEventIndex = -1;

               // a blocking event runs alone; otherwise every common event steps
               for(int i = 0; i < commonEvents.length; ++i) {
                  // The first blocking event in list order runs; any later blocking ones wait.
                  if (commonEvents[i].blocking) {
                     activeEventIndex = i;
                     break;
                  }
               }

               if (activeEventIndex == -1) {
                  for(int i = 0; i < commonEvents.length; ++i) {
                     commonEvents[i].stepScript();
                  }
               } else {
                  commonEvents[activeEventIndex].stepScript();
               }
            }
         }
      }
   }

   public static boolean isInitComplete() {
      // Only the first init event is checked; with no init events the scene counts as complete.
      return initEvents == null ? true : initEvents[0].isFinished();
   }

   public static void loadScene(int sceneId) {
      ready = true;
      boolean inScene = false;
      boolean inNpc = false;
      boolean inEvent = false;
      Vector npcs = new Vector();
      Vector commonList = new Vector();
      Vector battleList = new Vector();
      Vector initList = new Vector();
      MapActor actor = null;
      ScriptRunner event = null;
      int npcIndex = 0;
      // Lines are read by a small state machine. Scene, npc and event blocks each end at their own
      // end marker, and lines outside any block are ignored.
      String[] lines = ScriptRunner.splitArgs(readSceneText(sceneId), "\n");

      for(int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
         String line;
         // This test comes first and matches any trimmed line that contains scene, including lines
         // inside an npc or event block.
         if ((line = lines[lineIndex].trim()).indexOf("scene") != -1) {
            inScene = true;
         } else if (inScene) {
            if (line.equals("endScene")) {
               inScene = false;
            } else {
               GameCanvas2.viewport.parseAttribute(line);
            }
         } else if (line.equals("npc")) {
            inNpc = true;
            // npcIndex counts finished npc blocks, so each actor's index equals its position in
            // the npcs list.
            actor = new MapActor(GameCanvas2.instance, npcIndex);
         } else if (inNpc) {
            if (line.equals("endNpc")) {
               inNpc = false;
               actor.reset();
               npcs.addElement(actor);
               ++npcIndex;
            } else {
               actor.applyProperty(line);
            }
         } else if (line.equals("event")) {
            inEvent = true;
            event = new ScriptRunner();
         } else if (inEvent) {
            if (line.equals("endEvent")) {
               inEvent = false;
               // Events are compiled before sorting. An event whose type is none of the three is
               // compiled and then dropped.
               event.compileScript();
               if (event.type.equals("commonEvent")) {
                  commonList.addElement(event);
               } else if (event.type.equals("battleEvent")) {
                  battleList.addElement(event);
               } else if (event.type.equals("initEvent")) {
                  initList.addElement(event);
               }
            } else {
               event.parseLine(line);
            }
         }
      }

      // commonEvents is always rebuilt, even when empty; the battle and init arrays are rebuilt
      // only when non-empty.
      commonEvents = new ScriptRunner[commonList.size()];
      commonList.copyInto(commonEvents);
      commonList.removeAllElements();
      if (battleList.size() > 0) {
         battleEvents = new ScriptRunner[battleList.size()];
         battleList.copyInto(battleEvents);
         battleList.removeAllElements();
      }

      if (initList.size() > 0) {
         initEvents = new ScriptRunner[initList.size()];
         initList.copyInto(initEvents);
         initList.removeAllElements();
      }

      // Actors are handed over only after the whole text has been parsed.
      GameCanvas2.setNpcs(npcs);
      System.out.println("load complete");
   }

   static String readTextResource(String path) {
      InputStream in = SceneLoader.class.getResourceAsStream(path);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      String text = null;
      byte[] chunk = new byte[2048];

      try {
         int read;
         // Copies 2048-byte chunks until read returns 0 or -1, then decodes the whole buffer as
         // UTF-8.
         while((read = in.read(chunk)) > 0) {
            out.write(chunk, 0, read);
         }

         text = new String(buffer.toByteArray(), "UTF-8");
         in.close();
         out.close();
         buffer.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return text;
   }

   private static String readSceneText(int sceneId) {
      byte[] data = null;
      String text = null;
      // Entries are keyed by the scene id as decimal text, so scene 12 looks up key 12; a missing
      // entry gives null.
      if ((data = GameAssets.readMapEntryByKey("/scene.dat", sceneId + "")) == null) {
         return null;
      } else {
         try {
            text = new String(data, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
         }

         return text;
      }
   }
}
