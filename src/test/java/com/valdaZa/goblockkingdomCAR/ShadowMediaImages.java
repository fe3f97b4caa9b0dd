/*
 * Test host only: Robolectric's own shadow of MediaStore.Images.Media.getBitmap ignores the Uri and
 * returns a blank bitmap. This one reads the image as a device does, so the forms upload what the
 * slot holds. robolectric.properties registers it for every test and the launch example.
 */
package com.valdaZa.goblockkingdomCAR;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Replaces MediaStore.Images.Media.getBitmap under Robolectric by opening the Uri through the
 * given resolver and decoding the stream with BitmapFactory.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // The stream is closed even if decoding fails. Data that is not an image makes
        // decodeStream return null, and a Uri that cannot be opened throws from openInputStream.
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
