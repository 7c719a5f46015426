/*
 * Shows a swipeable full-screen viewer for image addresses passed in the intent, opening at a
 * given index with an "n / total" counter. onCreate makes one DragImageView per address, stores
 * the address as the view's tag and hands the list to ImagePagerAdapter. Each image is downloaded
 * into its view only when the pager instantiates that page. Changing the page updates position and
 * posts updateIndexUI to redraw the counter, and tapping any image closes the activity.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.view.DragImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageViewActivity extends BaseActivity {
	/**
	 * Key of the string-array extra holding the image addresses, in display order.
	 */
	public static final String EXTRA_IMAGES = "EXTRA";
	public static final String EXTRA_POSITION = "EXTRA_POSITION";

	private TextView page;
	private ViewPager vp;
	ImageDownloader imageDownloader = new ImageDownloader();
	private Handler handler = null;
	int position = 0;
	List<View> list = null;
	LinearLayout.LayoutParams layoutParams = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);

		String[] images = this.getIntent().getStringArrayExtra(EXTRA_IMAGES);
		// Zero-based start index, 0 when the extra is absent.
		position = this.getIntent().getIntExtra(EXTRA_POSITION, 0);
		// Sets the directory for downloaded images before any download starts.
		imageDownloader.setStorageDirectory(Constants.PATH_PIC);

		// Without images the activity closes, and the return skips all view setup.
		if (images == null) {
			finish();
			return;
		}

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		handler = new Handler();

		vp = (ViewPager) findViewById(R.id.vp);
		list = new ArrayList<View>(images.length);

		for (String image : images) {
			DragImageView imageView = new DragImageView(ImageViewActivity.this);
			imageView.setmActivity(ImageViewActivity.this);
			// instantiateItem reads this tag back as the download address.
			imageView.setTag(image);
			imageView.setLayoutParams(layoutParams);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			list.add(imageView);
		}

		page = (TextView) findViewById(R.id.page);
		// Example: position 2 with 5 images shows "3 / 5".
		page.setText((position + 1) + " / " + list.size());

		vp.setAdapter(new ImagePagerAdapter(list));
		vp.setCurrentItem(position);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// The pager reports a zero-based index, and the counter adds one.
				position = arg0;
				handler.post(updateIndexUI);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	Runnable updateIndexUI = new Runnable() {
		@Override
		public void run() {
			page.setText((position + 1) + " / " + list.size());
		}
	};

	public class ImagePagerAdapter extends PagerAdapter {

		private List<View> pageViews;

		public ImagePagerAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page key is the view itself, because instantiateItem returns that view.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// list and pageViews are the same list, passed in at setAdapter, so the tag and the
			// target view belong to one page. The download runs again each time the page is
			// recreated.
			imageDownloader.download(list.get(position).getTag().toString(), (ImageView) pageViews.get(position));
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

}
