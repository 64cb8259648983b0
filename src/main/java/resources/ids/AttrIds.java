/*
 * Gathers int constants, each named for an attribute such as a font provider setting or a layout
 * anchor, for code to use in place of literal numbers.
 */
package resources.ids;

/**
 * Every field is a compile-time constant, so Java copies its value into each class that reads it;
 * after changing a value, those classes must be recompiled to see it.
 */
public final class AttrIds {
    public static final int alpha = 0x7f040031;
    public static final int coordinatorLayoutStyle = 0x7f040137;
    public static final int font = 0x7f0401cf;
    public static final int fontProviderAuthority = 0x7f0401d1;
    public static final int fontProviderCerts = 0x7f0401d2;
    public static final int fontProviderFetchStrategy = 0x7f0401d3;
    public static final int fontProviderFetchTimeout = 0x7f0401d4;
    public static final int fontProviderPackage = 0x7f0401d5;
    public static final int fontProviderQuery = 0x7f0401d6;
    public static final int fontStyle = 0x7f0401d8;
    public static final int fontVariationSettings = 0x7f0401d9;
    public static final int fontWeight = 0x7f0401da;
    public static final int keylines = 0x7f040242;
    public static final int layout_anchor = 0x7f04024b;
    public static final int layout_anchorGravity = 0x7f04024c;
    public static final int layout_behavior = 0x7f04024d;
    public static final int layout_dodgeInsetEdges = 0x7f04027e;
    public static final int layout_insetEdge = 0x7f040288;
    public static final int layout_keyline = 0x7f040289;
    public static final int statusBarBackground = 0x7f040402;
    public static final int ttcIndex = 0x7f0404c2;
}
