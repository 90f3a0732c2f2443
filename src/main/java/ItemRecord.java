/**
 * Plain holder for a named item with its values and price. The constructor sets nothing.
 */
public final class ItemRecord
{
  String name;
  String description;
  String effectText;
  short[] values;
  short price;

  public ItemRecord(GameCanvas2 canvas)
  {
  }
}
