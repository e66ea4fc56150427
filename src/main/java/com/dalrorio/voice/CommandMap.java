/*
 * Translates recognizer slot names into command IDs and spoken direction words into direction IDs
 * through fixed static tables. Direction lookups use the Chinese table when the default locale's
 * language is zh and the English table for every other language. Several phrasings share one ID,
 * so "left" and "leftward" both give 3, and "rotate left" and "steer left" both give 5.
 */
package com.dalrorio.voice;

import java.util.HashMap;
import java.util.Locale;

public class CommandMap {
    private static final HashMap<String, Integer> COMMAND_IDS = new HashMap<>();
    private static final HashMap<String, Integer> DIRECTIONS_ZH = new HashMap<>();
    private static final HashMap<String, Integer> DIRECTIONS_EN = new HashMap<>();

    static {
        COMMAND_IDS.put("<takeoffCmd>",         1);
        COMMAND_IDS.put("<landCmd>",            2);
        COMMAND_IDS.put("<takePictureCmd>",     3);
        COMMAND_IDS.put("<startRecordCmd>",     4);
        COMMAND_IDS.put("<stopRecordCmd>",      5);
        COMMAND_IDS.put("<direction>",          6);

        DIRECTIONS_ZH.put("前",    1);
        DIRECTIONS_ZH.put("后",    2);
        DIRECTIONS_ZH.put("左",    3);
        DIRECTIONS_ZH.put("右",    4);
        DIRECTIONS_ZH.put("上升",  7);
        DIRECTIONS_ZH.put("下降",  8);
        DIRECTIONS_ZH.put("左转",  5);
        DIRECTIONS_ZH.put("右转",  6);
        DIRECTIONS_ZH.put("前进",  1);
        DIRECTIONS_ZH.put("后退",  2);
        DIRECTIONS_ZH.put("左旋转",  5);
        DIRECTIONS_ZH.put("右旋转",  6);
        DIRECTIONS_ZH.put("上",  7);
        DIRECTIONS_ZH.put("下",  8);

        DIRECTIONS_EN.put("forward",   1);
        DIRECTIONS_EN.put("backward",  2);
        DIRECTIONS_EN.put("leftward",  3);
        DIRECTIONS_EN.put("rightward", 4);
        DIRECTIONS_EN.put("left",   3);
        DIRECTIONS_EN.put("right",  4);
        DIRECTIONS_EN.put("ascend",    7);
        DIRECTIONS_EN.put("descend",   8);
        DIRECTIONS_EN.put("steer left", 5);
        DIRECTIONS_EN.put("steer right",6);
        DIRECTIONS_EN.put("rotate left", 5);
        DIRECTIONS_EN.put("rotate right",6);
        DIRECTIONS_EN.put("up",         7);
        DIRECTIONS_EN.put("down",       8);
    }

    /**
     * Trims the key before lookup and returns 0 for an unknown slot; a null key throws
     * NullPointerException from trim.
     */
    public static int getCommandId(String key) {
        Integer id = COMMAND_IDS.get(key.trim());

        return id == null ? 0 : id;
    }

    /**
     * Example: with an English locale, " up " trims to "up" and returns 7, while a Chinese word
     * under that locale finds no entry and returns 0.
     */
    public static int getDirectionId(String key) {
        String language = Locale.getDefault().getLanguage();
        HashMap<String, Integer> map = DIRECTIONS_EN;
        if (language.equalsIgnoreCase("zh")) {
            map = DIRECTIONS_ZH;
        }
        Integer id = map.get(key.trim());

        return id == null ? 0 : id;
    }
}
