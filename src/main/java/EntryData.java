/**
 * Plain field holder; the constructor ignores its argument.
 */
public final class EntryData {
   String title;
   String path;
   byte kind;
   byte level;
   short width;
   short height;
   byte group;
   short offset;
   String script;
   byte priority;

   public EntryData(GameCanvas2 canvas) {
   }
}
