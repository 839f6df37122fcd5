package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinsTest {

    private static void assertResource(String type, String fileName) {
        // Each file name, such as "x.png", must map to an id whose type matches and whose entry
        // name is the name without its extension.
        Integer id = RattleSkin.ResourceMap.get(fileName);
        assertNotNull(fileName, id);
        Resources resources = Phone.app().getResources();
        assertEquals(fileName, type, resources.getResourceTypeName(id));
        // A name without a '.' gives -1 here, and substring throws.
        assertEquals(fileName.substring(0, fileName.lastIndexOf('.')), resources.getResourceEntryName(id));
    }

    @Test
    public void sevenSkinsLoadWithEveryFileMappedToAResource() {
        RattleSkin.LoadRattleSkins(Phone.app());
        // Exactly seven skins, keyed "1" to "7".
        assertEquals(7, RattleSkin.Skins.size());
        for (int id = 1; id <= 7; id++) {
            SkinInfo skin = RattleSkin.Skins.get(String.valueOf(id));
            assertNotNull(skin.name);
            assertResource("drawable", skin.background);
            assertResource("raw", skin.rattleSound);
            assertFalse(skin.rattleObject.isEmpty());
            for (RattleObject object : skin.rattleObject) {
                assertResource("drawable", object.objectImage);
                assertResource("raw", object.objectSound);
            }
        }
    }
}
