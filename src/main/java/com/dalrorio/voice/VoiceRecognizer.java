/*
 * Runs offline grammar-based speech recognition and turns its results into drone voice commands.
 * init creates the recognizer and builds a locale-specific BNF grammar from the app assets into
 * grammarPath. startListening then starts a session that uses that grammar and requests JSON
 * results. The recognizer callbacks log events and forward speech start, speech end, errors and
 * parsed commands to the one VoiceListener set through setListener. init must run first, since
 * startListening returns silently while no recognizer exists.
 */
package com.dalrorio.voice;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.util.ResourceUtil;

import java.io.InputStream;
import java.util.Locale;

public class VoiceRecognizer {
    private static String TAG = "VoiceControl";

    /**
     * Result of parsing: commandType is 0 when nothing was recognized, 6 for a direction, 100 when
     * a negative word was heard, and otherwise a CommandMap command ID; commandValue carries the
     * direction ID.
     */
    public static class VoiceCommand {
        public int commandType;
        public int commandValue;

        @Override
        public String toString() {
            return "VoiceCommand{" +
                    "cmd_type=" + commandType +
                    ", cmd_values=" + commandValue +
                    '}';
        }
    }

    private SpeechRecognizer recognizer;
    private VoiceListener listener;
    /**
     * Fixed when the object is created; init builds the grammar here and startListening points the
     * engine at the same folder.
     */
    private String grammarPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrorio/voice";

    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // A nonzero code is only logged; init detects a missing recognizer separately through
            // its null check.
            if (code != 0) {
                Log.e(TAG, "初始化失败,错误码：" + code);
            }
        }
    };

    private String getAsrResourcePath(Context context) {
        return ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets,
                "voice/asr/common.jet");
    }

    /**
     * Chinese-language devices get the grammar in voice/ and all others the one in voice/en/. The
     * whole asset is read in one call sized by available(). A short read is logged, but the buffer
     * is still decoded as UTF-8, and any exception returns an empty string.
     */
    private String readGrammarFile(Context context) {
        try {
            InputStream ins;
            int size;
            String language = Locale.getDefault().getLanguage();
            if (language.equalsIgnoreCase("zh")) {
                ins = context.getAssets().open("voice/voice_control.bnf");
            } else {
                ins = context.getAssets().open("voice/en/voice_control.bnf");
            }

            size = ins.available();
            byte[] buffer = new byte[size];
            if (ins.read(buffer, 0, size) != size) {
                Log.e(TAG, "read byte not matched");
            }
            ins.close();

            return new String(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Cancels any running session before destroying the recognizer, and does nothing when init
     * never created one.
     */
    public void release() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
        }
    }

    public void init(Context context) {
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);
        if (recognizer == null) {
            return;
        }

        String grammar = readGrammarFile(context);

        recognizer.setParameter("params", null);
        recognizer.setParameter("text_encoding", "utf-8");
        recognizer.setParameter("engine_type", "local");
        recognizer.setParameter("grm_build_path", grammarPath);
        recognizer.setParameter("asr_res_path", getAsrResourcePath(context));

        // buildGrammar reports its outcome later through grammarListener; a nonzero return here
        // means the build could not start.
        int ret = recognizer.buildGrammar("bnf", grammar, grammarListener);
        if (ret != 0) {
            Log.e(TAG, "语法构建失败,错误码：" + ret);
        }
    }

    private GrammarListener grammarListener = new GrammarListener() {
        @Override
        public void onBuildFinish(String grammarId, SpeechError speechError) {
            // The build result is only logged, and no VoiceListener callback reports it.
            if (speechError == null) {
                Log.i(TAG, "语法构建成功：" + grammarId);
            } else {
                Log.e(TAG, "语法构建失败,错误码：" + speechError.getErrorCode());
            }
        }
    };

    /**
     * A null listener is allowed, because every callback checks for it before forwarding.
     */
    public void setListener(VoiceListener listener) {
        this.listener = listener;
    }

    private RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
            Log.i(TAG, "onBeginOfSpeech");
            if (listener != null) {
                listener.onSpeechStart();
            }
        }

        @Override
        public void onEndOfSpeech() {
            Log.i(TAG, "onEndOfSpeech");
            if (listener != null) {
                listener.onSpeechEnd();
            }
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            // Null or empty results are dropped, and every non-empty result string is parsed. A
            // parse that finds no command is reported to the listener as an error instead of a
            // command.
            if (recognizerResult != null && !TextUtils.isEmpty(recognizerResult.getResultString())) {
                VoiceCommand command = VoiceParser.parse(recognizerResult.getResultString());
                if (listener != null) {
                    if (command.commandType == 0) {
                        // 20005: no match
                        listener.onError(new SpeechError(20005));
                    } else {
                        listener.onCommand(command);
                    }
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            Log.e(TAG, "speechError:" + speechError.toString());
            if (listener != null) {
                listener.onError(speechError);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Parameters are set again for each session, selecting the grammar named voiceControl and the
     * JSON output that VoiceParser requires. A nonzero start code is only logged, and the listener
     * is not told.
     */
    public void startListening(Context context) {
        if (recognizer == null) {
            return;
        }
        recognizer.setParameter("params", null);
        recognizer.setParameter("engine_type", "local");
        recognizer.setParameter("asr_res_path", getAsrResourcePath(context));
        recognizer.setParameter("grm_build_path", grammarPath);
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("local_grammar", "voiceControl");
        recognizer.setParameter("mixed_threshold", "30");

        int ret = recognizer.startListening(recognizerListener);
        if (ret != 0) {
            Log.e(TAG, "识别失败,错误码: " + ret);
        }
    }

    public interface VoiceListener {
        void onSpeechStart();
        void onSpeechEnd();
        void onError(SpeechError error);
        void onCommand(VoiceCommand command);
    }
}
