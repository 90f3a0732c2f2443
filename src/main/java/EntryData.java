/**
 * Groups an entry's texts with its numeric fields; the constructor ignores its canvas argument.
 */
public final class EntryData {
   String name;
   String description;
   byte kind;
   byte scope;
   short healValue;
   short healPercent;
   byte boostTurns;
   short price;
   String effectText;
   byte category;

   public EntryData(GameCanvas2 canvas) {
   }
}
