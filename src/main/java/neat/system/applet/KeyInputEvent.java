/*
 * Holds one key event's time, modifiers, key code and character, filled either from an AWT
 * KeyEvent or from a DxInputEvent. The two setters act as mirror tables. setFromKeyEvent rewrites
 * the key code of certain typed characters to a VK or KeyCodes constant, and setFromDxEvent gets
 * only a code and looks it up to recover the character. So a code the first path assigns to one of
 * those characters is turned back into that same character by the second. The pooled subclasses
 * call a setter right after taking an instance from a pool, and both setters assign all four
 * fields, so nothing from a previous use survives.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.dispatch.RefCounted;
import neat.system.wrapper.directx.DxInputEvent;

public
class KeyInputEvent
  extends RefCounted

{
  public long when;
  public int modifiers;
  /**
   * Either an AWT VK code or one of the KeyCodes extended values that setFromKeyEvent substitutes
   * for particular characters.
   */
  public int keyCode;
  /**
   * For DirectX input this stays 0 when the key code has no case in setFromDxEvent's switch.
   */
  public char keyChar;

  /**
   * Copies all four fields, then replaces AWT's key code for each listed punctuation character
   * with a fixed code chosen from the character alone. The same character therefore yields the
   * same code whichever key produced it, and characters not listed keep AWT's code.
   */
  protected void setFromKeyEvent(KeyEvent k)
  {
    when = k.getWhen();
    modifiers = k.getModifiers();
    keyCode = k.getKeyCode();
    keyChar = k.getKeyChar();
    // Example: typing '@' sets keyCode to KeyCodes.EXT_AT, and setFromDxEvent maps EXT_AT back to
    // '@'. Every character in this chain, including '(' via VK_OPEN_BRACKET and '-' via
    // VK_SUBTRACT, has a matching case there that returns it unchanged.
    if (keyChar == '@') keyCode = KeyCodes.EXT_AT;
    else if (keyChar == '_') keyCode = KeyCodes.EXT_UNDERSCORE;
    else if (keyChar == '.') keyCode = KeyEvent.VK_PERIOD;
    else if (keyChar == ',') keyCode = KeyEvent.VK_COMMA;
    else if (keyChar == ';') keyCode = KeyEvent.VK_SEMICOLON;
    else if (keyChar == ':') keyCode = KeyCodes.EXT_COLON;
    else if (keyChar == '?') keyCode = KeyCodes.EXT_QUESTION;
    else if (keyChar == '!') keyCode = KeyCodes.EXT_EXCLAIM;
    else if (keyChar == '-') keyCode = KeyEvent.VK_SUBTRACT;
    else if (keyChar == '+') keyCode = KeyEvent.VK_ADD;
    else if (keyChar == '*') keyCode = KeyEvent.VK_MULTIPLY;
    else if (keyChar == '/') keyCode = KeyEvent.VK_SLASH;
    else if (keyChar == '\\') keyCode = KeyEvent.VK_BACK_SLASH;
    else if (keyChar == '&') keyCode = KeyCodes.EXT_AMPERSAND;
    else if (keyChar == '%') keyCode = KeyCodes.EXT_PERCENT;
    else if (keyChar == '~') keyCode = KeyCodes.EXT_TILDE;
    else if (keyChar == '=') keyCode = KeyEvent.VK_EQUALS;
    else if (keyChar == '(') keyCode = KeyEvent.VK_OPEN_BRACKET;
    else if (keyChar == ')') keyCode = KeyEvent.VK_CLOSE_BRACKET;
    else if (keyChar == '#') keyCode = KeyCodes.EXT_HASH;
    else if (keyChar == '^') keyCode = KeyCodes.EXT_CARET;
  }

  /**
   * Derives keyChar from the key code alone. The modifiers are copied but never consulted, so a
   * shifted letter still gives its uppercase form and a shifted digit gives the digit.
   */
  protected void setFromDxEvent(DxInputEvent d)
  {
    // THE "when" FIELD IS NOT POPULATED ON DIRECTX EVENTS:
    when = 0L;
    modifiers = d.getModifiers();
    keyCode = d.getKeyCode();
    // Cleared first because the switch only assigns on a match, so an unlisted code leaves 0
    // rather than the character from this instance's previous use.
    keyChar = 0;
    switch (keyCode)
     {
      // AWT's VK_0 to VK_9 and VK_A to VK_Z equal the character codes of '0' to '9' and 'A' to
      // 'Z', so each case yields the same-valued character; letters always come out uppercase.
      case KeyEvent.VK_0: keyChar = '0'; break;
      case KeyEvent.VK_1: keyChar = '1'; break;
      case KeyEvent.VK_2: keyChar = '2'; break;
      case KeyEvent.VK_3: keyChar = '3'; break;
      case KeyEvent.VK_4: keyChar = '4'; break;
      case KeyEvent.VK_5: keyChar = '5'; break;
      case KeyEvent.VK_6: keyChar = '6'; break;
      case KeyEvent.VK_7: keyChar = '7'; break;
      case KeyEvent.VK_8: keyChar = '8'; break;
      case KeyEvent.VK_9: keyChar = '9'; break;
      case KeyEvent.VK_A: keyChar = 'A'; break;
      case KeyEvent.VK_B: keyChar = 'B'; break;
      case KeyEvent.VK_C: keyChar = 'C'; break;
      case KeyEvent.VK_D: keyChar = 'D'; break;
      case KeyEvent.VK_E: keyChar = 'E'; break;
      case KeyEvent.VK_F: keyChar = 'F'; break;
      case KeyEvent.VK_G: keyChar = 'G'; break;
      case KeyEvent.VK_H: keyChar = 'H'; break;
      case KeyEvent.VK_I: keyChar = 'I'; break;
      case KeyEvent.VK_J: keyChar = 'J'; break;
      case KeyEvent.VK_K: keyChar = 'K'; break;
      case KeyEvent.VK_L: keyChar = 'L'; break;
      case KeyEvent.VK_M: keyChar = 'M'; break;
      case KeyEvent.VK_N: keyChar = 'N'; break;
      case KeyEvent.VK_O: keyChar = 'O'; break;
      case KeyEvent.VK_P: keyChar = 'P'; break;
      case KeyEvent.VK_Q: keyChar = 'Q'; break;
      case KeyEvent.VK_R: keyChar = 'R'; break;
      case KeyEvent.VK_S: keyChar = 'S'; break;
      case KeyEvent.VK_T: keyChar = 'T'; break;
      case KeyEvent.VK_U: keyChar = 'U'; break;
      case KeyEvent.VK_V: keyChar = 'V'; break;
      case KeyEvent.VK_W: keyChar = 'W'; break;
      case KeyEvent.VK_X: keyChar = 'X'; break;
      case KeyEvent.VK_Y: keyChar = 'Y'; break;
      case KeyEvent.VK_Z: keyChar = 'Z'; break;
      case KeyEvent.VK_SPACE: keyChar = ' '; break;
      case KeyEvent.VK_TAB: keyChar = '\t'; break;
      case KeyEvent.VK_BACK_SLASH: keyChar = '\\'; break;
      case KeyEvent.VK_SLASH: keyChar = '/'; break;
      case KeyEvent.VK_COMMA: keyChar = ','; break;
      case KeyEvent.VK_PERIOD: keyChar = '.'; break;
      case KeyEvent.VK_SEMICOLON: keyChar = ';'; break;
      // These extended codes come from setFromKeyEvent's substitutions and map straight back to
      // their characters.
      case KeyCodes.EXT_AT: keyChar = '@'; break;
      case KeyCodes.EXT_COLON: keyChar = ':'; break;
      case KeyCodes.EXT_QUESTION: keyChar = '?'; break;
      case KeyCodes.EXT_EXCLAIM: keyChar = '!'; break;
      case KeyCodes.EXT_UNDERSCORE: keyChar = '_'; break;
      case KeyCodes.EXT_AMPERSAND: keyChar = '&'; break;
      case KeyCodes.EXT_PERCENT: keyChar = '%'; break;
      case KeyCodes.EXT_TILDE: keyChar = '~'; break;
      case KeyEvent.VK_EQUALS: keyChar = '='; break;
      case KeyEvent.VK_CLOSE_BRACKET: keyChar = ')'; break;
      case KeyEvent.VK_OPEN_BRACKET: keyChar = '('; break;
      case KeyCodes.EXT_HASH: keyChar = '#'; break;
      case KeyCodes.EXT_CARET: keyChar = '^'; break;
      // Keypad codes give the same characters as the main keys: keypad 7 and the main-row 7 both
      // yield '7', and VK_DECIMAL yields '.' just as VK_PERIOD does.
      case KeyEvent.VK_NUMPAD0: keyChar = '0'; break;
      case KeyEvent.VK_NUMPAD1: keyChar = '1'; break;
      case KeyEvent.VK_NUMPAD2: keyChar = '2'; break;
      case KeyEvent.VK_NUMPAD3: keyChar = '3'; break;
      case KeyEvent.VK_NUMPAD4: keyChar = '4'; break;
      case KeyEvent.VK_NUMPAD5: keyChar = '5'; break;
      case KeyEvent.VK_NUMPAD6: keyChar = '6'; break;
      case KeyEvent.VK_NUMPAD7: keyChar = '7'; break;
      case KeyEvent.VK_NUMPAD8: keyChar = '8'; break;
      case KeyEvent.VK_NUMPAD9: keyChar = '9'; break;
      case KeyEvent.VK_DIVIDE: keyChar = '/'; break;
      case KeyEvent.VK_DECIMAL: keyChar = '.'; break;
      case KeyEvent.VK_MULTIPLY: keyChar = '*'; break;
      case KeyEvent.VK_SUBTRACT: keyChar = '-'; break;
      case KeyEvent.VK_ADD: keyChar = '+'; break;
     }
  }
}
