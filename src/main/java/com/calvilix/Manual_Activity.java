/*
 * Manual viewer that lists page images from the assets folder for the saved language, French for
 * "fr" and English for anything else, and shows them in a horizontal gallery. Every page is
 * decoded at a quarter of its width and height when the gallery binds it; the selected page is
 * reloaded at full size, and the page selected before it goes back to quarter size, so only one
 * full-size page is held. If Main_Activity's setup has not run in this process, the screen sends
 * the user back to it instead.
 */
package com.calvilix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Manual_Activity extends Activity {
    Gallery mGallery;
    ImageAdapter mImageAdapter;
    int mScreenWidth;
    int mScreenHeight;
    /**
     * View and asset path of the page last shown at full size, so it can be shrunk when another
     * page is selected.
     */
    ImageView mPrevView = null;
    String mPrevFileName = null;

    /**
     * Recycles the bitmap the view holds before decoding the asset again with the given sample
     * size; 1 keeps full size, while 4 gives a quarter of each side, a sixteenth of the pixels.
     */
    private void reload(ImageView tvImg, String file_name, int sample_size){
        BitmapDrawable drawable;
        Bitmap bmp;

        drawable = (BitmapDrawable)tvImg.getDrawable();

        if (drawable != null) {
            bmp = drawable.getBitmap();

            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = sample_size;

        AssetManager assetManager = getAssets();

        bmp = null;

        try {
            InputStream is = assetManager.open(file_name);
            bmp = BitmapFactory.decodeStream(is, null, option);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bmp != null) {
            tvImg.setImageBitmap(bmp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

        super.onCreate(savedInstanceState);
        // measure_count stays 0 until Main_Activity.start() sets it, so the main screen is brought
        // forward, reusing an existing instance rather than stacking a new one.
        if (MeasureInfo.measure_count == 0){
            Intent intent = new Intent(this, Main_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            setContentView(R.layout.manual);
            mGallery = (Gallery)findViewById(R.id.gallery);
            ArrayList<String> img_lst = new ArrayList<String>();
            mImageAdapter = new ImageAdapter(Manual_Activity.this, R.layout.manual_item, img_lst);
            mGallery.setAdapter(mImageAdapter);

            SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, MODE_PRIVATE);
            String lan_code = pref.getString("LanguageCode", "en");
            String strManualDir;

            if (lan_code.equals("fr"))
                strManualDir = String.format("manual/%s", lan_code);
            else
                strManualDir = String.format("manual/%s", "en");

            AssetManager am = getAssets();

            try {
                // Pages are added in the order list returns them, and an unreadable folder leaves
                // the gallery empty.
                String files[] = am.list(strManualDir);

                for (int i = 0; i < files.length; i++) {
                    mImageAdapter.add(strManualDir + "/" + files[i]);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Selection is reported only once a fling stops, so pages passed over are not decoded
            // at full size.
            mGallery.setCallbackDuringFling(false);
            mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                    ImageView tvImg = (ImageView)item.findViewById(R.id.img);
                    String file_name = mImageAdapter.getItem(position);
                    reload(tvImg, file_name, 1);

                    // The check skips a reselected view, which would otherwise be shrunk right
                    // after being enlarged.
                    if (mPrevView != null && tvImg != mPrevView) {
                        reload(mPrevView, mPrevFileName, 4);
                    }

                    mPrevView = tvImg;
                    mPrevFileName = file_name;
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // getView sizes each page from the screen height.
            mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the same list it passes to ArrayAdapter, so entries added through add() show up in
     * items.
     */
    private class ImageAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items;

        public ImageAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            String file_name;
            ImageView tvImg;

            // A reused view still holds the bitmap of the page it showed before, which is recycled
            // before the new page is decoded.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.manual_item, null);
            }

            file_name = items.get(position);
            tvImg = (ImageView)v.findViewById(R.id.img);

            if (tvImg != null) {
                BitmapDrawable drawable = (BitmapDrawable)tvImg.getDrawable();

                if (drawable != null) {
                    Bitmap bmp = drawable.getBitmap();

                    if (bmp != null) {
                        bmp.recycle();
                        bmp = null;
                    }
                }

                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 4;
                AssetManager assetManager = getAssets();
                Bitmap bmp2 = null;

                try {
                    InputStream is = assetManager.open(file_name);
                    bmp2 = BitmapFactory.decodeStream(is, null, option);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bmp2 != null) {
                    tvImg.setImageBitmap(bmp2);

                    // Width follows the page's aspect ratio at full screen height, plus 60; for
                    // example a 300x400 decoded bitmap on a 1200-pixel-high screen gets
                    // 300*1200/400+60 = 960.
                    int w = bmp2.getWidth() * mScreenHeight / bmp2.getHeight() + 60;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, mScreenHeight);
                    tvImg.setLayoutParams(params);
                }
            }

            return v;
        }
    }
}
