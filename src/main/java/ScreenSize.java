/**
 * Holds the screen width and height as shared static values, which default to 320 by 240.
 */
final class ScreenSize
{
  public static int width = 320;
  public static int height = 240;
}
