package com.dalrorio.voice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class VoiceParserTest {

    private static String result(int sc, String slot, String word, int wordSc) {
        return "{\"sc\":" + sc + ",\"ws\":[{\"slot\":\"" + slot + "\",\"cw\":[{\"w\":\"" + word
                + "\",\"sc\":" + wordSc + "}]}]}";
    }

    @Test
    public void aGrammarResultBecomesACommand() {
        VoiceRecognizer.VoiceCommand land = VoiceParser.parse(result(50, "<landCmd>", "land", 50));
        assertEquals(2, land.commandType);

        VoiceRecognizer.VoiceCommand turn = VoiceParser.parse(result(50, "<direction>", "rotate left", 50));
        assertEquals(6, turn.commandType);
        assertEquals(5, turn.commandValue);
    }

    @Test
    public void lowScoresNegativeWordsAndBadJsonGiveNoCommand() {
        assertEquals(0, VoiceParser.parse(result(1, "<takeoffCmd>", "take off", 1)).commandType);
        assertEquals(0, VoiceParser.parse(result(1, "<direction>", "up", 1)).commandType);
        String negated = "{\"sc\":60,\"ws\":[{\"slot\":\"<negativeWords>\",\"cw\":[{\"w\":\"don't\",\"sc\":60}]},"
                + "{\"slot\":\"<takeoffCmd>\",\"cw\":[{\"w\":\"take off\",\"sc\":60}]}]}";
        assertEquals(100, VoiceParser.parse(negated).commandType);
        assertEquals(0, VoiceParser.parse("not json").commandType);
    }
}
