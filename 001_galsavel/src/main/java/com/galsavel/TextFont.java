/*
 * Wraps a Font made from ORed size, style and face flags, giving string widths and a line spacing
 * of the font height plus five pixels.
 */
package com.galsavel;

import com.ixvano.ui.Font;

public final class TextFont {
  private Font font;
  private int flags;

  public static TextFont create(int size, int style, int font) {
    TextFont ret = new TextFont();
    ret.flags = size | style | font;
    ret.font = Font.getFont(ret.flags);
    return ret;
  }

  public final Font getFont() {
    return font;
  }

  public final int getLineSpacing() {
    return font.getHeight()+5;
  }

  public final int getTextWidth(String t) {
    return font.stringWidth(t);
  }
}
