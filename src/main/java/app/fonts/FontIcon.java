/*
 * Describes an icon as one glyph character paired with the loader that supplies its typeface.
 */
package app.fonts;

public interface FontIcon {

    char getCharacter();

    TypefaceLoader getTypefaceLoader();
}
