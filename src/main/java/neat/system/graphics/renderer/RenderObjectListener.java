/*
 * Relays a parent Drawable's attach and detach events to the one RenderObject that owns this
 * listener, and throws if an event comes from any drawable other than the owner's current parent.
 */
package neat.system.graphics.renderer;

class RenderObjectListener
  implements AttachListener
{
  private final RenderObject owner;

  public void onAttached(Drawable paramDrawable)
  {
    if (RenderObject.getParentOf(this.owner) != paramDrawable) {
      throw new RuntimeException(decodeString(""));
    }
    this.owner.resetClip();
  }

  /**
   * Hides the owner first, which notifies its observer, then clears the parent link directly;
   * unlike removeParent, it does not call removeListener.
   */
  public void onDetached(Drawable paramDrawable) {
    if (RenderObject.getParentOf(this.owner) != paramDrawable) {
      throw new RuntimeException(decodeString(""));
    }
    this.owner.setVisible(false);
    RenderObject.setParentOf(this.owner, null);
  }

  /**
   * Identifies the listener by its owner's serial number.
   */
  public int getId() {
    return this.owner.serialNumber; } 
  RenderObjectListener(RenderObject paramRenderObject) {
    this.owner = paramRenderObject; } 

  // XOR-decodes an obfuscated string with a repeating five-value key.
  private static String decodeString(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    int i = 0;
    do {
      int j;
      switch (i % 5) {
      case 0:
        j = 1;
        break;
      case 1:
        j = 29;
        break;
      case 2:
        j = 35;
        break;
      case 3:
        j = 16;
        break;
      default:
        j = 7;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ j);
      i++;
    } while (i < arrayOfChar.length);
    return new String(arrayOfChar);
  }
}
