/*
 * Plays the new-order sound through one process-wide SoundPool. The constructor starts loading the
 * raw sound asynchronously. playSounds either plays it at once, when loading has finished, or
 * records the wanted loop count, which the load-complete listener then plays. Both paths lock the
 * same instance, so a request cannot fall between the loaded check and the listener's pending
 * lookup. release frees the pool and drops the singleton, so the next getInstance builds a fresh
 * one.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import cn.valrano.shop.R;

/**
 * 播放订单提示音
 */
public class SoundMediaPlayer {

    private static SoundMediaPlayer mSoundMediaPlayer;
    private SoundPool mSoundPool;

    /** 声音序号对应的 SoundPool 声音 id，0 为新订单提示音 */
    private int[] mSoundIds;

    private SparseBooleanArray mLoaded = new SparseBooleanArray();

    /** 加载完成前要播放的声音 id 和循环次数 */
    private SparseIntArray mPendingLoops = new SparseIntArray();

    public static synchronized SoundMediaPlayer getInstance(Context context) {
        if (mSoundMediaPlayer == null) {
            // Keeping the application context means the singleton does not hold on to the activity
            // that first asked for it.
            mSoundMediaPlayer = new SoundMediaPlayer(context.getApplicationContext());
        }
        return mSoundMediaPlayer;
    }

    private SoundMediaPlayer(Context context) {
        // This constructor also works below API 21 (minSdk is 19).
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                synchronized (SoundMediaPlayer.this) {
                    // A nonzero status means loading failed: the sound is never marked loaded, and
                    // any recorded request stays queued.
                    if (status != 0) {
                        return;
                    }
                    mLoaded.put(sampleId, true);
                    if (mPendingLoops.indexOfKey(sampleId) >= 0) {
                        int loop = mPendingLoops.get(sampleId);
                        mPendingLoops.delete(sampleId);
                        soundPool.play(sampleId, 1, 1, 1, loop, 1);
                    }
                }
            }
        });
        mSoundIds = new int[]{mSoundPool.load(context, R.raw.order, 1)};
    }

    /**
     * sound is the index of the sound (0: new order), loop the number of repeats (0: once).
     */
    public synchronized void playSounds(int sound, int loop) {
        if (mSoundPool == null) {
            return;
        }
        int soundId = mSoundIds[sound];
        if (mLoaded.get(soundId)) {
            mSoundPool.play(soundId, 1, 1, 1, loop, 1);
        } else {
            // A second request before loading ends overwrites the first loop count, so only one
            // play follows the load.
            mPendingLoops.put(soundId, loop);
        }
    }

    public synchronized void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mSoundMediaPlayer = null;
    }
}
