/*
 * Round-trips a Contact and a StickerSet through an Android Parcel and checks the copies. written
 * serializes an object and rewinds the parcel, and each class's CREATOR reads it back. The contact
 * is marked selected before writing, yet it comes back unselected.
 */
package com.syvotec.linx.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A contact and a sticker set travel between screens as intent extras: they come back whole. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Rewinding to position 0 is required; otherwise createFromParcel would start reading at the
     * end of the written data.
     */
    private static Parcel written(android.os.Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void contactComesBackWholeButUnselected() {
        Contact c = new Contact();
        c.displayname = "Ann";
        c.number = "+639171234567";
        c.jid = "u1@chat.example";
        c.avatar = new byte[]{1, 2};
        c.photoId2 = 7;
        c.type = 2;
        c.auto_accept_roster_type = "both";
        // Selected before writing, so the isSelected check at the end shows that the selection is
        // not carried across the parcel.
        c.setSelected(true);
        Contact back = Contact.CREATOR.createFromParcel(written(c));
        assertEquals("Ann", back.displayname);
        assertEquals("+639171234567", back.number);
        assertEquals("u1@chat.example", back.jid);
        assertArrayEquals(new byte[]{1, 2}, back.avatar);
        assertEquals(7, back.photoId2);
        assertEquals(2, back.type);
        assertEquals("both", back.auto_accept_roster_type);
        assertFalse(back.isSelected());
    }

    @Test
    public void stickerSetComesBackWhole() {
        StickerSet s = new StickerSet();
        s.id = 3;
        s.price = 0;
        s.title = "Cats";
        s.filenames = new String[]{"a.png", "b.png"};
        s.root = "stickers/cats";
        // price is set but not compared after the round trip.
        StickerSet back = StickerSet.CREATOR.createFromParcel(written(s));
        assertEquals(3, back.id);
        assertEquals("Cats", back.title);
        assertArrayEquals(new String[]{"a.png", "b.png"}, back.filenames);
        assertEquals("stickers/cats", back.root);
    }
}
