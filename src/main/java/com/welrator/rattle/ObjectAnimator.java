/*
 * Links a view id to an animation resource and a sound resource, kept in a static map keyed by
 * view id. LoadObjectAnimators registers the entry for imageView1, with the touch1 animation and
 * ping sound, and getObjectAnimation looks an entry up, returning null for an id that was not
 * registered.
 */
package com.welrator.rattle;

import java.util.HashMap;

public class ObjectAnimator {
    private static final String TAG = "ObjectAnimator" ;
    int objId;
    int soundId;
    public int animationId;
    static boolean animationsMapLoaded;
    static HashMap<Integer, ObjectAnimator> animationsMap = new HashMap<Integer, ObjectAnimator>();

    public ObjectAnimator(int objId, int aniId, int sndId) {
        this.objId = objId;
        this.animationId = aniId;
        this.soundId = sndId;
    }

    public static ObjectAnimator getObjectAnimation(int objId) {
        try {
            return animationsMap.get(objId);
        } catch (Exception eg) {
            RattleUtility.logErrorMsg("getObjectAnimator:", TAG, eg);
            return null;
        }
    }

    public static void LoadObjectAnimators() {
        try {
            if (!animationsMapLoaded) {
                // Putting the same key again replaces the entry, so repeated calls keep one entry
                // for imageView1.
                animationsMap
                        .put(R.id.imageView1,
                                new ObjectAnimator(R.id.imageView1,
                                        R.anim.touch1, R.raw.ping));
            } else {
                animationsMapLoaded = true;
            }
        } catch (Exception eg) {
            RattleUtility.logErrorMsg("loadObjectAnimators:", TAG, eg);
        }
    }
}
