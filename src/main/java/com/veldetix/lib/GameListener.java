package com.veldetix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the game needs from the channel (share, pay, ads, QQ group, statistics), and the picture
 * helpers behind the page's "pic" call.
 */
public abstract class GameListener {

    /** Picks a picture from the album; the result comes back to onActivityResult as request 103. */
    public static void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 103);
    }

    /** Takes a photo; its thumbnail comes back in the extra "data" of request 101. */
    public static void openCamera(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 101);
    }

    /** The picked picture, or null when there is none or it cannot be read. */
    public static Bitmap handleImageOnKitKat(Context context, Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Before KitKat the album answers with a media store uri, whose file path is looked up. */
    public static Bitmap handleImageBeforeKitKat(Context context, Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        String path = uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return BitmapFactory.decodeFile(path);
    }

    /** JPEG in Base64 without line breaks, so it fits in a JavaScript string. */
    public static String BitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public abstract void Share(Activity activity, String title, String url, String content);

    public abstract void picShare(Activity activity, String picture);

    public abstract void Pay(Activity activity, String goodsId, String orderId);

    public abstract String channel();

    public abstract void JoinQQGroup(Activity activity, String key);

    public abstract void showInsertAd(Activity activity, String adId);

    public abstract void showBannerAd(Activity activity, String adId);

    public abstract void showRewardedAd(Activity activity, String adId);

    public abstract void pageStart(String page, String intent);

    public abstract void pageEnd(String page);
}
