/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves. What was said
 * is given as text through the system property voice.utterance; it is matched against the slots
 * of the BNF grammar given to buildGrammar and handed back as the engine's JSON result:
 * {"sc":score,"ws":[{"slot":"<slot>","cw":[{"w":word,"sc":score}]}]}, the score being 100 for a
 * text heard exactly.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SpeechRecognizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<>();
    /** slot name, e.g. "<landCmd>", to its words */
    private final LinkedHashMap<String, List<String>> slots = new LinkedHashMap<>();
    private String grammarId;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return recognizer;
    }

    /** "params" set to null clears every parameter. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    /**
     * Reads "!grammar name;", "!slot <name>;" and the rules "<name>:word|word;" of a BNF grammar.
     * The result reaches the listener on the main thread.
     */
    public int buildGrammar(String type, String grammar, final GrammarListener listener) {
        slots.clear();
        grammarId = null;
        HashSet<String> slotNames = new HashSet<>();
        HashMap<String, String> rules = new HashMap<>();
        for (String statement : grammar.split(";")) {
            statement = statement.trim();
            if (statement.startsWith("!grammar")) {
                grammarId = statement.substring("!grammar".length()).trim();
            } else if (statement.startsWith("!slot")) {
                slotNames.add(statement.substring("!slot".length()).trim());
            } else if (statement.startsWith("<") && statement.contains(":")) {
                int colon = statement.indexOf(':');
                rules.put(statement.substring(0, colon).trim(), statement.substring(colon + 1));
            }
        }
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            if (!slotNames.contains(rule.getKey())) {
                continue;
            }
            List<String> words = new ArrayList<>();
            for (String word : rule.getValue().split("\\|")) {
                if (!word.trim().isEmpty()) {
                    words.add(word.trim().toLowerCase(Locale.ROOT));
                }
            }
            slots.put(rule.getKey(), words);
        }
        final String id = grammarId;
        final SpeechError error = "bnf".equals(type) && id != null && !slots.isEmpty()
                ? null : new SpeechError(SpeechError.GRAMMAR_ERROR);
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBuildFinish(id, error);
                }
            });
        }
        return error == null ? 0 : error.getErrorCode();
    }

    /** Listens with the grammar the parameter local_grammar names, which must be the one built. */
    public int startListening(final RecognizerListener listener) {
        String wanted = params.get("local_grammar");
        if (slots.isEmpty() || wanted != null && !wanted.equals(grammarId)) {
            return SpeechError.GRAMMAR_ERROR;
        }
        final String heard = System.getProperty("voice.utterance");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
                listener.onEndOfSpeech();
                String json = heard == null ? null : match(heard, 100);
                if (json == null) {
                    listener.onError(new SpeechError(SpeechError.NO_MATCH));
                } else {
                    listener.onResult(new RecognizerResult(json), true);
                }
            }
        });
        return 0;
    }

    /** The grammar's words found in the text, in spoken order, or null when none is found. */
    private String match(String text, int score) {
        String heard = " " + text.toLowerCase(Locale.ROOT).trim() + " ";
        boolean[] used = new boolean[heard.length()];
        TreeMap<Integer, String[]> found = new TreeMap<>();
        for (Map.Entry<String, List<String>> slot : slots.entrySet()) {
            List<String> words = new ArrayList<>(slot.getValue());
            // Longer words first, so "rotate left" wins over "left".
            Collections.sort(words, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return b.length() - a.length();
                }
            });
            for (String word : words) {
                int at = findWord(heard, word, used);
                if (at >= 0) {
                    for (int i = at; i < at + word.length(); i++) {
                        used[i] = true;
                    }
                    found.put(at, new String[]{slot.getKey(), word});
                }
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        try {
            JSONArray ws = new JSONArray();
            for (String[] item : found.values()) {
                JSONObject cw = new JSONObject().put("w", item[1]).put("sc", score);
                ws.put(new JSONObject().put("slot", item[0]).put("cw", new JSONArray().put(cw)));
            }
            return new JSONObject().put("sc", score).put("ws", ws).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Where the word stands in the text as a whole word (or anywhere, for words of scripts written
     * without spaces) on characters not matched yet; -1 if it doesn't.
     */
    private static int findWord(String text, String word, boolean[] used) {
        boolean spaced = word.matches(".*[a-z].*");
        for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
            boolean free = true;
            for (int i = at; i < at + word.length() && free; i++) {
                free = !used[i];
            }
            if (free && (!spaced || (text.charAt(at - 1) == ' ' && text.charAt(at + word.length()) == ' '))) {
                return at;
            }
        }
        return -1;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        slots.clear();
        return true;
    }
}
