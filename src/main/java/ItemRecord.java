/**
 * Plain holder for a named item with its values and count. The constructor sets nothing.
 */
public final class ItemRecord
{
  String name;
  String text;
  String code;
  short[] values;
  short count;

  public ItemRecord(GameCanvas2 canvas)
  {
  }
}
