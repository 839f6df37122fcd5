/*
 * Keeps one shared SoundPool that loads raw sound resources and plays them by resource id,
 * recording which ids are loaded and which stream ids playback returned so they can be stopped
 * together. initSounds creates the pool, the id map and the audio service; addSound and playSound
 * rely on the pool and map it creates. playSound and stopAllSound share LOCK around the stream
 * list. cleanSoundPool stops the recorded streams, releases the pool and forgets the loaded ids.
 * Every method logs its exceptions through RattleUtility instead of throwing them.
 */
package com.welrator.rattle;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Vector;

public class SoundManager {

    private SoundPool mSoundPool;
    /**
     * Maps a raw resource id to the sample id returned by SoundPool.load, which playSound passes
     * to play.
     */
    private HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager  mAudioManager;
    private Context mContext;

    private Vector<Integer> mAvailibleSounds = new Vector<>();
    private Vector<Integer> mAvailibleStreams = new Vector<>();
    private static final String TAG = "SoundManager";
    /**
     * Guards mAvailibleStreams so stopAllSound cannot iterate while playSound appends a new stream
     * id.
     */
    public final Object LOCK = new Object();
    private SoundManager() { }

    private final static SoundManager INSTNACE = new SoundManager();

    public static SoundManager GetInstance() {
        return INSTNACE;
    }

    /**
     * Counts distinct resource ids passed to addSound since the last cleanSoundPool.
     */
    public int getAudioCount(){
        return (mAvailibleSounds!=null)? mAvailibleSounds.size():0;
    }

    public  void initSounds(Context theContext) {
        try {
            mContext = theContext;
            // At most 16 streams play at once, routed to the music stream.
            mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
            mSoundPoolMap = new HashMap<>();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            RattleUtility.logErrorMsg("initSounds", TAG, e);
        }
    }



    /**
     * Ignores a resource id that is already loaded, so calling addSound twice loads it only once.
     */
    public void addSound(int raw_id) {
        try {
            if (!mAvailibleSounds.contains(raw_id)) {
                mAvailibleSounds.add(raw_id);
                mSoundPoolMap.put(raw_id, mSoundPool.load(mContext, raw_id, 1));
            }
        } catch (Exception e) {
            RattleUtility.logErrorMsg("addSound", TAG, e);
        }
    }

    public int playSound(int raw_id) {
        return playSound(raw_id, 1.0f, 1.0f, 0);
    }

    public int playSound(int raw_id, float gain) {
        return playSound(raw_id, gain, 1.0f, 0);
    }

    /**
     * Returns the SoundPool stream id, or 0 when the sound was never added, the pool is missing,
     * or an exception is caught. The gain is used for both the left and right volume, and loop and
     * rate go straight to SoundPool.play.
     */
    public int playSound(int raw_id, float gain, float rate, int loop) {
        int streamID=0;
        try {
            Log.e(TAG, "playSound: here" );
            if(mAvailibleSounds!=null && mSoundPool!=null &&  mSoundPoolMap!=null) {
                Log.e(TAG, "playSound: here11" );
                if (mAvailibleSounds.contains(raw_id) && mSoundPoolMap.get(raw_id) != null) {
                    Log.e(TAG, "playSound: here222" );
                    streamID = mSoundPool.play(mSoundPoolMap.get(raw_id), gain, gain, 1, loop, rate);
                    synchronized (LOCK) {
                        Log.e(TAG, "playSound: here333" );
                        // Records each stream id once, so stopAllSound stops it a single time.
                        if (mAvailibleStreams != null && !mAvailibleStreams.contains(streamID)) {
                            Log.e(TAG, "playSound: here444" );
                            mAvailibleStreams.add(streamID);
                        }
                    }
                }
            }
        } catch (Exception e) {
            RattleUtility.logErrorMsg("playSound", TAG, e);
        }
        return streamID;
    }

    public void stop(int streamID) {
            try {
                if(mSoundPool !=null) {
                    mSoundPool.stop(streamID);
                }
            } catch (Exception e) {
                RattleUtility.logErrorMsg("stop", TAG, e);
            }

    }
    /**
     * Holds LOCK for the whole loop so the list cannot grow while it is being walked.
     */
    public void stopAllSound() {
        try {
            synchronized (LOCK) {
                if(mAvailibleStreams!=null && mAvailibleStreams.size()>0) {
                    for (int i = 0; i < mAvailibleStreams.size(); i++) {
                        stop(mAvailibleStreams.get(i));
                    }
                }
            }
        } catch (Exception e) {
            RattleUtility.logErrorMsg("stopAllSound", TAG, e);
        }
    }
    


    public void cleanSoundPool() {
        try {
            // Streams are stopped before release, while the pool can still act on them.
            stopAllSound();
            if(mSoundPool !=null) {
                mSoundPool.release();
            }
            if(mSoundPoolMap !=null) {
                mSoundPoolMap.clear();
            }
            mAudioManager = null;
            if(mAvailibleSounds !=null) {
                mAvailibleSounds.removeAllElements();
            }

        } catch (Exception e) {
            RattleUtility.logErrorMsg("cleanSoundPool", TAG, e);
        }
    }

}
