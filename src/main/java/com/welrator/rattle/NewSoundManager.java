/*
 * Keeps one shared SoundPool for short sound resources, reached through GetInstance. initSounds
 * must be called first to create the pool and map; addSound then loads each resource id once and
 * maps it to the pool's sound id, and playSound plays by resource id and records every stream id
 * it gets. stopAllSound stops the recorded streams under LOCK, and cleanSoundPool stops them,
 * releases the pool and forgets the loaded resources.
 */
package com.welrator.rattle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Vector;

@SuppressLint("UseSparseArrays")
public class NewSoundManager {
    private static final String TAG = "SoundManager";
    private static final NewSoundManager INSTNACE = new NewSoundManager();
    /**
     * Resource ids already passed to addSound; checked to skip duplicates and before playing.
     */
    private Vector<Integer> mAvailibleSounds = new Vector<Integer>();
    /**
     * Stream ids returned by play, guarded by LOCK and read by stopAllSound.
     */
    private Vector<Integer> mAvailibleStreams= new Vector<Integer>();
    private AudioManager mAudioManager;
    private SoundPool mSoundPool;
    /**
     * Maps a resource id to the sound id returned by SoundPool.load.
     */
    private HashMap<Integer, Integer> mSoundPoolMap;
    private Context mContext;

    public final Object LOCK = new Object();

    private NewSoundManager() {}

    public static NewSoundManager GetInstance() {
        return INSTNACE;
    }

    public int getAudioCount(){
        if( mAvailibleSounds!= null) return mAvailibleSounds.size();
        return 0;
    }

    public void initSounds(Context context) {
        try {
            mContext = context;
            // Up to 16 sounds can play at once, on the music stream.
            mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
            mSoundPoolMap = new HashMap<Integer, Integer>();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception eg) {
            RattleUtility.logErrorMsg("initSounds", TAG, eg);
        }
    }

    public void addSound(int sndId)
    {
       try
       {
        // The id is recorded before load, so a resource is loaded at most once even if it is added
        // again.
        if ( ! mAvailibleSounds.contains(sndId ))
        {
            mAvailibleSounds.add(sndId);
            // load returns a sound id used later by play; loading runs asynchronously, so playing
            // right after adding may produce no sound.
            int index =mSoundPool.load(mContext, sndId, 1);
            mSoundPoolMap.put(sndId, index);
        }
       }
       catch (Exception eg)
       {
          RattleUtility.logErrorMsg("addSound",TAG,eg);
       }
    }

    public int playSound(int sndId)
    {
        return playSound(sndId,1.0f,1.0f,0) ;
    }

    public int playSound(int sndId,float vol)
    {
        return playSound(sndId,vol,1.0f,0) ;
    }

    /**
     * Returns the stream id from play, or 0 when the manager is not initialized, the resource was
     * never added, or playback fails. Both channels get vol; loop 0 plays once and -1 repeats
     * until stopped; rate 1.0 is normal speed.
     */
    public int playSound(int sndId,float vol,float rate,int loop)
    {

        int streamId = 0;
        try
        {
            Log.e(TAG, "playSound: here" );
            if(mAvailibleSounds == null || mSoundPool == null || mSoundPoolMap == null )
                return streamId;

            Log.e(TAG, "playSound: here11" );
            if(!(mAvailibleSounds.contains(sndId) && mSoundPoolMap.get(sndId) != null))
                return streamId;

            Log.e(TAG, "playSound: here222" );
            float streamVolume = vol;
            int priority = 1;
            streamId = mSoundPool.play(mSoundPoolMap.get(sndId), streamVolume, streamVolume, priority, loop, rate);

            // Only the recording of the stream id is locked, matching stopAllSound, which reads
            // the list under the same lock.
            synchronized(LOCK)
            {
                Log.e(TAG, "playSound: here333" );
                if ( (mAvailibleStreams != null) && (!mAvailibleStreams.contains(streamId)) )
                {
                    Log.e(TAG, "playSound: here444" );
                    mAvailibleStreams.add(streamId);
                }
            }
        }
        catch(Exception e)
        {
            RattleUtility.logErrorMsg("playSound", TAG, e);
        }
        return streamId;
    }

    public void stop(int streamId)
    {
        try{
            if (mSoundPool != null) mSoundPool.stop(streamId);
        }
        catch(Exception eg)
        {
            RattleUtility.logErrorMsg("stop", TAG, eg);
        }
    }

    public void stopAllSound()
    {
           try{
               synchronized(LOCK)
               {
                  // Returns early when no streams are recorded; otherwise stops each recorded id
                  // in order while holding LOCK.
                  if ( (mAvailibleStreams == null) || (mAvailibleStreams.size() <= 0 ) )
                       return ;
                  for(int i=0;i<mAvailibleStreams.size() ;i++)
                  {
                      stop(mAvailibleStreams.get(i));
                  }
               }
           }
           catch(Exception eg)
           {
               RattleUtility.logErrorMsg("stopAllSound", TAG, eg);
           }
    }

    public void cleanSoundPool()  {
        try {
             // Streams are stopped before the pool is released, and the map and sound list are
             // emptied, so getAudioCount reports 0 afterward.
             stopAllSound();
             if ( mSoundPool != null )
             {
                 mSoundPool.release();
             }
             if ( mSoundPoolMap != null )
                 mSoundPoolMap.clear();

            mAudioManager = null;
            if ( mAvailibleSounds != null )
                mAvailibleSounds.removeAllElements();
        } catch (Exception eg) {
            RattleUtility.logErrorMsg("cleanSoundPool", TAG, eg);
        }
    }

}
