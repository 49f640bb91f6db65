/*
 * Holds three shared system fonts: plain medium for body text, bold large for titles, and plain
 * small.
 */
import javax.microedition.lcdui.Font;

/**
 * The fonts that the screens share by implementing this interface.
 */
public interface Fonts {
   Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
