package neat.system.applet;

public class KeyCodes
{
  private static final int EXT_AT_PRIVATE = 0x12340000;

  public static final int EXT_AT = EXT_AT_PRIVATE;
  public static final int EXT_UNDERSCORE = EXT_AT_PRIVATE + 1;    // NOTE: LOOK OUT FOR HAND-CODED MADNESS
  public static final int EXT_COLON = EXT_AT_PRIVATE + 2;         // NOTE: LOOK OUT FOR HAND-CODED MADNESS
  public static final int EXT_QUESTION = EXT_AT_PRIVATE + 3;      // NOTE: LOOK OUT FOR HAND-CODED MADNESS
  public static final int EXT_EXCLAIM = EXT_AT_PRIVATE + 4;       // NOTE: LOOK OUT FOR HAND-CODED MADNESS
  public static final int EXT_AMPERSAND = EXT_AT_PRIVATE + 5;     // NOTE: LOOK OUT FOR HAND-CODED MADNESS
  public static final int EXT_PERCENT = EXT_AT_PRIVATE + 6;       // NOTE: LOOK OUT FOR HAND-CODED MADNESS
  public static final int EXT_TILDE = EXT_AT_PRIVATE + 7;         // NOTE: LOOK OUT FOR HAND-CODED MADNESS
  public static final int EXT_HASH = EXT_AT_PRIVATE + 8;          // NOTE: LOOK OUT FOR HAND-CODED MADNESS
  public static final int EXT_CARET = EXT_AT_PRIVATE + 9;         // NOTE: LOOK OUT FOR HAND-CODED MADNESS
}
