/**
 * Holds a name, text and code string; its constructor sets nothing.
 */
public final class TextRecord
{
  String name;
  String text;
  String code;

  public TextRecord(GameCanvas2 canvas)
  {
  }
}
