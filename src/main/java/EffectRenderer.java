/*
 * Keeps two static lists of short-lived visual records: sprite effects added by addEffect and line
 * effects added by addLineEffect. Each call to updateEffects or updateLineEffects queues draw
 * entries with GameAssets, advances every record's step counter and removes records that have
 * finished. A sprite's look comes from the GameTables motion, clip and frame tables at row type +
 * 1, and some types have their own drawing rules. Type-100 records share the animFrame counter.
 * Type-17 records use the recentIndices ring together with Fighter.cutsceneFlag.
 */
import java.util.Vector;

public final class EffectRenderer {
   private static GameCanvas2 canvas;
   /**
    * Each element is an int[6] record built by addEffect; updateEffects removes records in place
    * while it walks the list.
    */
   public static Vector effects = new Vector();
   /**
    * Shared by every type-100 record. It counts steps from frame 5 on and sets how far the black
    * and white ovals drift apart; it is reset to 0 on frames below 5 and when a type-100 record
    * ends.
    */
   private static byte animFrame = 0;
   /**
    * Ring of the list indices logged when a type-17 record is drawn at frame 0; slot 9 is compared
    * against finishing records to clear Fighter.cutsceneFlag.
    */
   private static byte[] recentIndices = new byte[10];
   /**
    * Next ring slot to write, wrapping from 10 back to 0.
    */
   private static byte recentIndex = 0;
   /**
    * Each element is an int[5] record built by addLineEffect.
    */
   private static Vector lineEffects = new Vector();

   /**
    * Only stores the canvas in the static field, so a later construction replaces it for all
    * callers.
    */
   public EffectRenderer(GameCanvas2 canvas) {
      EffectRenderer.canvas = canvas;
   }

   /**
    * Advances and draws every record by one step. Nothing is drawn or advanced while screenMode is one
    * of the listed values, or while the scene or game view is off. While BattleScene.state is 5,
    * 21, 6 or 2, records are still drawn but their frame counters stay put. A record is removed
    * once it runs past its last frame.
    */
   public static void updateEffects() {
      if (GameCanvas.screenMode != 48 && GameCanvas.screenMode != 31 && GameCanvas.screenMode != 58 && GameCanvas.screenMode != 33 && GameCanvas.screenMode != 38 && GameCanvas.screenMode != 39 && GameCanvas.screenMode != 35 && GameCanvas2.showScene && GameCanvas2.useGameView) {
         // After each removal, index steps back so the element that slides into its slot is still
         // visited on this call.
         for(int index = 0; index < effects.size(); ++index) {
            int[] effect = (int[])effects.elementAt(index);
            // Type 100 draws camera-anchored shapes instead of a sprite and runs exactly ten
            // steps, frames 0 to 9.
            if (effect[3] == 100) {
               if (effect[2] >= 5) {
                  if (animFrame <= 3) {
                     // The black oval moves up-left and the white one down-right by 15 units per
                     // animFrame, so at animFrame 3 their corners are 92 units apart on each axis
                     // (2 + 30 × 3). Both sit over a full black rect at depth 9998.
                     GameAssets.addFilledOval((byte)2, StageMap.cameraX - 325 + 13 + 20 - 15 - animFrame * 15, StageMap.cameraY - 1500 + 18 - 15 - animFrame * 15, 600, 1800, 0, 360, true, 20, 0, 10000);
                     GameAssets.addFilledOval((byte)2, StageMap.cameraX - 325 + 13 + 20 - 15 + 2 + animFrame * 15, StageMap.cameraY - 1500 + 18 - 15 + 2 + animFrame * 15, 600, 1800, 0, 360, true, 20, 16777215, 9999);
                     GameAssets.addRectEntry((byte)1, StageMap.cameraX - 240, StageMap.cameraY - 320, 720, 960, true, 20, 0, 9998);
                  }

                  ++animFrame;
               } else {
                  if (animFrame > 4) {
                     GameAssets.addRectEntry((byte)1, StageMap.cameraX - 240, StageMap.cameraY - 320, 720, 960, true, 20, 16777215, 9998);
                  } else {
                     animFrame = 0;
                     // A black band 320 high whose top moves down 64 units per frame: frame 3 puts
                     // it at cameraY + 192. Depth 10001 draws it over the ovals.
                     GameAssets.addRectEntry((byte)1, StageMap.cameraX - 240, StageMap.cameraY + (effect[2] << 6), 720, 320, true, 20, 0, 10001);
                     GameAssets.addFilledOval((byte)2, StageMap.cameraX - 325 + 13 + 20 - 15 - animFrame * 15, StageMap.cameraY - 1500 + 18 - 15 - animFrame * 15, 600, 1800, 0, 360, true, 20, 0, 10000);
                     GameAssets.addFilledOval((byte)2, StageMap.cameraX - 305 + 0 + animFrame * 15, StageMap.cameraY - 1500 + 5 + animFrame * 15, 600, 1800, 0, 360, true, 20, 16777215, 9999);
                     GameAssets.addRectEntry((byte)1, StageMap.cameraX - 240, StageMap.cameraY - 320, 720, 960, true, 20, 0, 9998);
                  }
               }

               if (BattleScene.state == 5 || BattleScene.state == 21 || BattleScene.state == 6 || BattleScene.state == 2) {
                  continue;
               }

               ++effect[2];
               if (effect[2] < 10) {
                  continue;
               }

               // Frame has reached 10, so the shared counter is reset and control falls through to
               // removal.
               animFrame = 0;
            } else {
               // While a paused state holds the frame at 0, this logging repeats on every call.
               if (effect[3] == 17 && effect[2] == 0) {
                  Fighter.cutsceneFlag = false;
                  recentIndices[recentIndex] = (byte)index;
                  ++recentIndex;
                  if (recentIndex >= 10) {
                     recentIndex = 0;
                  }
               }

               // Tables are indexed by type + 1, so type 17 reads row 18.
               byte row = (byte)(effect[3] + 1);
               short imageId = GameCanvas2.findImageIndex("eft" + (effect[3] + 1));
               // These types use fixed image ids in place of the eft name lookup.
               if (effect[3] == 95) {
                  imageId = 30;
               } else if (effect[3] == 92) {
                  imageId = 280;
               } else if (effect[3] == 96) {
                  imageId = 31;
               } else if (effect[3] == 94) {
                  imageId = 47;
               } else if (effect[3] == 93) {
                  imageId = 55;
               } else if (effect[3] == 99) {
                  imageId = 54;
               }

               // An image that is neither found nor overridden drops the record before any table
               // is read.
               if (imageId == -1) {
                  effects.removeElementAt(index);
                  --index;
                  continue;
               }

               int depth = effect[5];
               // Motion entry for the current frame: [0] clip frame, [1] flip bit, [3] and [4] x
               // offsets for facing 0 and 1, [5] y offset. The offsets are negated and narrowed to
               // byte.
               byte frame = GameTables.effectMotions[row][0][effect[2]][0];
               // Facing 1 toggles the table's flip bit with XOR 1, turning 0 into 1 and 1 into 0.
               byte flip = effect[4] == 1 ? (byte)(GameTables.effectMotions[row][0][effect[2]][1] ^ 1) : GameTables.effectMotions[row][0][effect[2]][1];
               short offsetX = (byte)-GameTables.effectMotions[row][0][effect[2]][3];
               short mirroredOffsetX = (byte)-GameTables.effectMotions[row][0][effect[2]][4];
               byte offsetY = (byte)-GameTables.effectMotions[row][0][effect[2]][5];
               // Type 10 ignores facing, takes its x offset from offsetPairs column 1 and has no y
               // offset.
               if (effect[3] == 10) {
                  flip = 0;
                  offsetX = GameTables.offsetPairs[effect[2]][1];
                  mirroredOffsetX = GameTables.offsetPairs[effect[2]][1];
                  offsetY = 0;
               }

               // Rows without clip data draw the whole image. Rows with clips but no frame data
               // draw one clip region. All other rows draw the full frame description.
               if (GameTables.effectClips[row] == null) {
                  // Depth rule used by all three draw paths: type 10 uses 20, type 1 uses 9000,
                  // and other types use the record's own depth.
                  GameAssets.addImageEntry(imageId, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, 36, flip, effect[3] == 10 ? 20 : (effect[3] == 1 ? 9000 : depth));
               } else {
                  if (GameTables.effectFrames[row] == null) {
                     GameAssets.addImageEntryFromBytes(imageId, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, GameTables.effectClips[row][frame], 36, flip, effect[3] == 10 ? 20 : (effect[3] == 1 ? 9000 : depth));
                  } else {
                     // Type 33 flashes a white screen-sized rect at depth 2000, on frame 8 only.
                     if (effect[3] == 33 && effect[2] == 8) {
                        GameAssets.addRectEntry((byte)1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, 16777215, 2000);
                     }

                     // Type 10 uses its own tile drawing. Type 21 draws only on frames 0, 1, 6, 7,
                     // 10 to 13, 18, 19 and 22 to 25. Every other type draws on each frame.
                     if (effect[3] == 10) {
                        // The x here is shifted by offsetPairs column 0 instead of offsetX.
                        drawType10Frame(effect[2], effect[0] - GameTables.offsetPairs[effect[2]][0], effect[1] + offsetY, depth);
                     } else if (effect[3] == 21 && (effect[2] == 0 || effect[2] == 1 || effect[2] == 6 || effect[2] == 7 || effect[2] == 10 || effect[2] == 11 || effect[2] == 12 || effect[2] == 13 || effect[2] == 18 || effect[2] == 19 || effect[2] == 22 || effect[2] == 23 || effect[2] == 24 || effect[2] == 25) || effect[3] != 21) {
                        // The 19-unit disc is 5707347 when scratch[6] and scratch[291] are both 1,
                        // otherwise white, which is the same colour rule the line effects use.
                        if (BattleScene.enemies != null && effect[3] == 24 && !BattleScene.bossBattle && BattleScene.enemies[0].kind != 21 && BattleScene.fighters[0].kind != 1 && (effect[2] == 2 || effect[2] == 3)) {
                           // The extra disc for type 24 on frames 2 and 3 sits 25 units right of
                           // the sprite origin for facing 0, 33 for facing 1, and 10 units above
                           // it.
                           GameAssets.addFilledOval((byte)2, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX) + (effect[4] == 0 ? 25 : 33), effect[1] + offsetY - 10, 19, 19, 0, 360, true, 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
                        }

                        // Type 54 is hidden on frames 5 to 10, 15 to 20, 25 to 30, 35 and 36. All
                        // other types go straight through to drawing.
                        if (effect[3] != 54 || (effect[2] <= 4 || effect[2] > 10) && (effect[2] <= 14 || effect[2] > 20) && (effect[2] <= 24 || effect[2] > 30) && effect[2] != 35 && effect[2] != 36) {
                           GameAssets.drawFrameBytes(imageId, GameTables.effectFrames[row], GameTables.effectClips[row], effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, frame, flip != 0, effect[3] == 10 ? 20 : (effect[3] == 1 ? 9000 : depth));
                        }
                     }
                  }
               }

               // Advancing: in the paused states every record is kept without stepping.
               if (effect[3] == 17 && BattleScene.state != 5 && BattleScene.state != 21 && BattleScene.state != 6 && BattleScene.state != 2) {
                  ++effect[2];
                  // Type 17 has no length check. Once past frame 0 it is removed on the first step
                  // that finds the flag true, and at the latest when its own frame reaches 55.
                  if (effect[2] == 55) {
                     Fighter.cutsceneFlag = true;
                  }

                  if (!Fighter.cutsceneFlag) {
                     continue;
                  }
               } else if (effect[3] == 10 && BattleScene.state != 5 && BattleScene.state != 21 && BattleScene.state != 6 && BattleScene.state != 2) {
                  // Type 10 moves two frames per step. It therefore visits only even frames from 0
                  // and ends once its frame reaches the motion table length.
                  effect[2] += 2;
                  if (effect[2] < GameTables.effectMotions[row][0].length) {
                     continue;
                  }
               } else {
                  if (BattleScene.state == 5 || BattleScene.state == 21 || BattleScene.state == 6 || BattleScene.state == 2) {
                     continue;
                  }

                  ++effect[2];
                  if (effect[2] < GameTables.effectMotions[row][0].length) {
                     continue;
                  }

                  // The match is by list position only, against ring slot 9.
                  if (index == recentIndices[9]) {
                     Fighter.cutsceneFlag = false;
                  }
               }
            }

            // Finished type-100, type-17, type-10 and other records all reach this removal.
            effects.removeElementAt(index);
            --index;
         }

      }
   }

   /**
    * Draws one type-10 frame from image 25, using regions of effectClips[11]. Most frames draw a
    * column of eight tiles 40 units apart going up from y, so the top tile sits at y - 280. Frames
    * outside 0-51 draw nothing.
    */
   private static void drawType10Frame(int frame, int x, int y, int depth) {
      // Frames are grouped by case; each group picks which clip of effectClips[11] forms the
      // column.
      switch(frame) {
      case 0:
      case 1:
      case 18:
      case 19:
      case 24:
      case 25:
         GameAssets.addImageEntryFromBytes(25, x, y, GameTables.effectClips[11][0], 36, (byte)0, depth);
         GameAssets.addImageEntryFromBytes(25, x, y - 40, GameTables.effectClips[11][8], 36, (byte)0, depth);
         // Frames 18, 19, 24 and 25 also add a white 240 by 320 rect at the camera corner at depth
         // 5000.
         if (frame != 0 && frame != 1) {
            GameAssets.addRectEntry((byte)1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 16777215, 5000);
         }
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 14:
      case 15:
      case 16:
      case 17:
      case 20:
      case 21:
      case 22:
      case 23:
         // column of eight tiles stacked upwards
         for(int segment = 0; segment < 8; ++segment) {
            GameAssets.addImageEntryFromBytes(25, x, y - segment * 40, GameTables.effectClips[11][0], 36, (byte)0, depth);
         }

         return;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
         for(int segment = 0; segment < 8; ++segment) {
            GameAssets.addImageEntryFromBytes(25, x, y - segment * 40, GameTables.effectClips[11][1], 36, (byte)0, depth);
         }

         return;
      case 26:
      case 27:
      case 28:
      case 29:
         for(int segment = 0; segment < 8; ++segment) {
            GameAssets.addImageEntryFromBytes(25, x, y - segment * 40, GameTables.effectClips[11][3], 36, (byte)0, depth);
         }

         return;
      case 30:
      case 31:
      case 32:
      case 33:
         for(int segment = 0; segment < 8; ++segment) {
            GameAssets.addImageEntryFromBytes(25, x, y - segment * 40, GameTables.effectClips[11][4], 36, (byte)0, depth);
         }

         return;
      case 34:
      case 35:
      case 36:
      case 37:
         for(int segment = 0; segment < 8; ++segment) {
            GameAssets.addImageEntryFromBytes(25, x, y - segment * 40, GameTables.effectClips[11][5], 36, (byte)0, depth);
         }

         return;
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
         for(int segment = 0; segment < 8; ++segment) {
            GameAssets.addImageEntryFromBytes(25, x, y - segment * 40, GameTables.effectClips[11][6], 36, (byte)0, depth);
         }

         return;
      case 44:
      case 45:
      case 46:
      case 47:
         for(int segment = 0; segment < 8; ++segment) {
            GameAssets.addImageEntryFromBytes(25, x, y - segment * 40, GameTables.effectClips[11][7], 36, (byte)0, depth);
         }

         // Clip 9 is placed 13 units left at the base, one depth step above the column.
         GameAssets.addImageEntryFromBytes(25, x - 13, y, GameTables.effectClips[11][9], 36, (byte)0, depth + 1);
         return;
      case 48:
      case 49:
      case 50:
      case 51:
         // The last frames draw only clip 10 at the base, with no column.
         GameAssets.addImageEntryFromBytes(25, x, y, GameTables.effectClips[11][10], 36, (byte)0, depth);
         break;
      default:
         break;
      }

   }

   // effect record: x, y, frame, type, facing, depth
   public static void addEffect(int x, int y, int type, int facing, int depth) {
      // Type 2 is dropped. Every other record starts at frame 0, so its first draw uses motion
      // entry 0.
      if (2 != type) {
         effects.addElement(new int[]{x, y, 0, type, facing, depth});
      }
   }

   // line record: x, y, direction, remaining lifetime, step
   public static void addLineEffect(int x, int y, int direction, int lifetime, int unused) {
      // The fifth argument is discarded and step always starts at 0, so the first draw is a
      // zero-length line.
      lineEffects.addElement(new int[]{x, y, direction, lifetime, 0});
   }

   /**
    * Queues each line from its start point along one of 13 directions, with length growing by
    * step: 8 units per step in general, 16 for the y part of directions 7 to 10 and for directions
    * 11 and 12. For example, direction 3 at step 2 ends at (x - 16, y + 16). Any other direction
    * draws nothing but still ages.
    */
   public static void updateLineEffects() {
      for(int index = 0; index < lineEffects.size(); ++index) {
         int[] line = (int[])lineEffects.elementAt(index);
         switch(line[2]) {
         case 0:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] - (line[4] << 3), line[1], 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 1:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] + (line[4] << 3), line[1], 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 2:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0], line[1] + (line[4] << 3), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 3:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] - (line[4] << 3), line[1] + (line[4] << 3), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 4:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] + (line[4] << 3), line[1] + (line[4] << 3), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 5:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] - (line[4] << 3), line[1] - (line[4] << 3), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 6:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] + (line[4] << 3), line[1] - (line[4] << 3), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 7:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] - (line[4] << 3), line[1] - (line[4] << 4), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 8:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] + (line[4] << 3), line[1] - (line[4] << 4), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 9:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] - (line[4] << 3), line[1] + (line[4] << 4), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 10:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] + (line[4] << 3), line[1] + (line[4] << 4), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 11:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0] + (line[4] << 4), line[1], 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
            break;
         case 12:
            GameAssets.addLineEntry((byte)3, line[0], line[1], line[0], line[1] + (line[4] << 4), 20, SceneLoader.scratch[6] == 1 && SceneLoader.scratch[291] == 1 ? 5707347 : 16777215, 10000);
         }

         // A record made with lifetime 3 is drawn at steps 0, 1 and 2 and removed on the third
         // call. A lifetime of 0 or below is still drawn once.
         --line[3];
         ++line[4];
         if (line[3] <= 0) {
            lineEffects.removeElementAt(index);
            --index;
         }
      }

   }
}
