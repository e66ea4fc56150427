/*
 * Converts one recognizer JSON result into a VoiceCommand by reading the overall score sc and the
 * word list ws, where each entry's slot decides its effect. A direction slot gives type 6 with a
 * value from CommandMap, and any other bracketed slot gives its CommandMap ID. A negative-words
 * slot anywhere forces type 100 with value 0 after the loop. Scores at or below the locale
 * threshold drop the type back to 0.
 */
package com.dalrorio.voice;

import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a recognizer JSON result into a voice command.
 */

public class VoiceParser {
    public static VoiceRecognizer.VoiceCommand parse(String json) {
        VoiceRecognizer.VoiceCommand command = new VoiceRecognizer.VoiceCommand();
        // 0: no command recognized
        command.commandType = 0;


        StringBuffer bufferlog = new StringBuffer();

        // The threshold is 30 when the default language is zh and 2 otherwise.
        int minScore = 2;
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("zh")) {
            minScore = 30;
        }

        boolean hasNegativeWord = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray words = jsonObject.getJSONArray("ws");
            int sc = jsonObject.getInt("sc");
            bufferlog.append("score:").append(sc);
            for (int i=0; i<words.length(); ++i) {
                JSONObject w = words.getJSONObject(i);
                String slot = w.getString("slot");
                if ("<direction>".equals(slot)) {
                    command.commandType = 6;
                    JSONArray arrayW = w.getJSONArray("cw");
                    if (arrayW.length() == 0) {
                        // An empty candidate list keeps type 6 and leaves the value unchanged,
                        // which is 0 unless an earlier direction slot set it.
                        continue;
                    }
                    JSONObject word = arrayW.getJSONObject(0);
                    int score = word.getInt("sc");
                    String direction = word.getString("w");
                    // Dropped only when both the word score and the overall score are low; under
                    // zh, a word score of 25 with an overall score of 40 keeps the direction. The
                    // value is still stored even when the type is zeroed.
                    if (score <= minScore && sc <= minScore) {
                        command.commandType = 0;
                    }
                    command.commandValue = CommandMap.getDirectionId(direction);
                    bufferlog.append("fly:").append(direction).append(" sc:").append(score);

                } else if ("<negativeWords>".equals(slot)) {
                    hasNegativeWord = true;

                } else if (slot.contains("<") && slot.contains(">")) {
                    bufferlog.append("cmd:").append(slot);
                    if (sc <= minScore) {
                        command.commandType = 0;
                    } else {
                        command.commandType = CommandMap.getCommandId(slot);
                    }
                }
            }
        } catch (Exception e) {
            bufferlog.append(" failed:").append(e.getMessage());
        }
        if (hasNegativeWord) {
            command.commandType = 100;
            command.commandValue = 0;
        }
        Log.i("VoiceControl", bufferlog.toString());

        return command;
    }
}
