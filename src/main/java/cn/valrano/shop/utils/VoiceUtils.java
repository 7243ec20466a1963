package cn.valrano.shop.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 语音播报订单金额
 */
public class VoiceUtils implements TextToSpeech.OnInitListener {

    private static VoiceUtils mVoiceUtils;
    private TextToSpeech mTextToSpeech;
    private boolean isInit = false;

    /** 初始化完成前要播报的内容 */
    private String mPendingText;

    private VoiceUtils(Context context) {
        mTextToSpeech = new TextToSpeech(context.getApplicationContext(), this);
    }

    public static synchronized VoiceUtils with(Context context) {
        if (mVoiceUtils == null) {
            mVoiceUtils = new VoiceUtils(context);
        }
        return mVoiceUtils;
    }

    /** 是否正在播报 */
    public boolean GetIsPlay() {
        return mTextToSpeech.isSpeaking();
    }

    /**
     * content is the order total when isOrder is true; it is then spoken inside the new-order
     * sentence. Text given before the engine is ready is spoken from onInit.
     */
    public synchronized void Play(String content, boolean isOrder) {
        String text = isOrder ? "您有新的订单，订单金额" + content + "元" : content;
        if (!isInit) {
            mPendingText = text;
            return;
        }
        speak(text);
    }

    @Override
    public synchronized void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            mTextToSpeech.setLanguage(Locale.CHINA);
            isInit = true;
            if (mPendingText != null) {
                speak(mPendingText);
                mPendingText = null;
            }
        }
    }

    private void speak(String text) {
        // This form also works below API 21 (minSdk is 19).
        mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }
}
