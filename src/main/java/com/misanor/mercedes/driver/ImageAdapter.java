/*
 * Supplies nine fixed drawable icons to an AbsListView-based view. Each call to getView builds a
 * new 64 by 64 pixel, centre-cropped ImageView for the requested position.
 */
package com.misanor.mercedes.driver;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	
	/**
	 * Array order fixes each icon's position; getItem returns the drawable resource id at that
	 * index.
	 */
	public Integer[] mThumbIds = {
			R.drawable.aeroplane,
			R.drawable.setup,
			R.drawable.farmacia_2,
			R.drawable.nearby,
			R.drawable.sendmessage,
			R.drawable.night,
			R.drawable.privacy_policy,
			R.drawable.googlemaps,
			R.drawable.reload
	};
	public ImageAdapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		return mThumbIds[position];
	}

	/**
	 * Every item reports id 0, so only positions tell entries apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * convertView is not reused; a fresh ImageView is created on every call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(mContext);

		imageView.setImageResource(mThumbIds[position]);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// AbsListView.LayoutParams sizes are in pixels, so the icon's physical size varies with
		// screen density.
		imageView.setLayoutParams(new AbsListView.LayoutParams(64, 64));
		imageView.setPadding(3, 3, 3, 3);
		return imageView;
	}
}
