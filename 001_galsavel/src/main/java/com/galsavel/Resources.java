/*
 * Static lookup tables for the game: a key map, colours, fonts, a colour palette, key codes and
 * sound names, plus a flag that says whether a named platform canvas class is present. Screen and
 * GameCanvas pick colors and fonts by fixed positions, and SoundManager picks soundNames by sound
 * id.
 */
package com.galsavel;

public abstract class Resources {
    public static final boolean fullCanvas=detectFullCanvas();
    public static final int[][] keyMap;

    static {
        // Alternative key tables; not used
        int[][] gameActionKeyMap={{6,-6,56},{1,-1,50},{2,-2,52},{5,-5,54},{-21},{-22},{20,-20,53,-10},{49},{51},
            {42},{57},{55},{35}};
        int[][] keyCodeKeyMap={{-2,56},{-1,50},{-3,52},{-4,54},{-6},{-7},{-5,-10,53},{49},{51},{42},{57},{55},
            {35}};
        keyMap=new int[][]{
            {19,8},
            {17,2},
            {16,4},
            {18,6},
            {21},
            {22},
            {20,5},
            {1},
            {3},
            {10},
            {9},
            {7},
            {11},
        };
    }

    /**
     * Used by index in the screens shown: 0 background, 3 and 4 title text and shadow, 5 and 6
     * normal and selected rows, 7 shadows, 11 and 12 scrollbar fill and frame. GameCanvas.setColor
     * keeps only the low 24 bits.
     */
    public static final int[] colors={
        -16777216,
        -12566400,
        -4144960,
        -160,
        -14671872,
        -224,
        -55808,
        -16777216,
        -1,
        -55808,
        -16777216,
        -65536,
        -256,
    };
    /**
     * Index 0 draws titles, 1 list and text rows, 2 soft labels.
     */
    public static final TextFont[] fonts={
        TextFont.create(1929379840,1880096768,1879048704),
        TextFont.create(1929379840,1880096768,1879048448),
        TextFont.create(1929379840,1880096768,1879048448),
    };
    public static final int[][] palette={
        {255,32,32},{32,255,32},{32,32,255},{32,255,255},{255,255,32},{255,32,255}
    };
    public static final int[] keyCodes={
        97,98,99,100,101,102
    };
    /**
     * Each name plus ".mid" is the resource SoundManager loads for that id.
     */
    public static final String[] soundNames={
        "intro","round","expl","gloglo","laser","cannon","shotgun","miner","lift"
    };
    public static boolean initialized=true;

    /**
     * Returns true when the named class loads; any exception from the lookup gives false.
     */
    public static final boolean detectFullCanvas() {
        try {
            Class fc=Class.forName("com.nokia.mid.ui.FullCanvas");
            if (fc!=null) return true;
        } catch (Exception ignored) {
        }
        return false;
    }
}
