/*
 * Supplies the shop pager with one ImageView page for each ProductData entry. A page shows a
 * bundled picture resource when one is set, and a picture fetched on a background thread when an
 * address is set; the decoded bitmap is posted back to the main thread. A page with a link opens
 * it in an outside viewer on tap.
 */
package com.zalrinia.steinsgate.modify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynerex.steinsgate.appstoreclass.ProductData;
import com.cynerex.steinsgate.purchase.HTTPUtils;

/**
 * Pages of the shop: one picture for each product. A page with an image address (an
 * advertisement from the ads server) loads its picture in the background, and a tap on a page
 * with a link opens that link.
 */
public class NavigationPageAdapter extends PagerAdapter {
	private Context m_context;
	private ProductData[] m_products;
	/**
	 * Bound to the main looper so that image results can reach views from the loading thread.
	 */
	private Handler m_handler = new Handler(Looper.getMainLooper());

	public NavigationPageAdapter(Context context, ProductData[] products) {
		m_context = context;
		m_products = products;
	}

	public void setProducts(ProductData[] products) {
		m_products = products;
	}

	@Override
	public int getCount() {
		return m_products == null ? 0 : m_products.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Pages are made anew after every change of the product list. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ImageView page = new ImageView(m_context);
		page.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A null entry still gets an empty page, so the page count always matches the array
		// length.
		final ProductData pData = m_products[position];
		if (pData != null) {
			if (pData.imgId != 0) {
				page.setImageResource(pData.imgId);
			}
			// The resource picture, if any, shows until the download finishes and replaces it.
			if (pData.imgUrl != null && pData.imgUrl.length() > 0) {
				loadImage(page, pData.imgUrl);
			}
			if (pData.linkUrl != null && pData.linkUrl.length() > 0) {
				page.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pData.linkUrl));
						// NEW_TASK is needed because m_context may not be an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							m_context.startActivity(intent);
						} catch (Exception e) {
							GameUtils.Log("no viewer for " + pData.linkUrl);
						}
					}
				});
			}
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Each call starts its own thread. A failed download or undecodable data leaves the page as it
	 * was.
	 */
	private void loadImage(final ImageView page, final String url) {
		new Thread() {
			@Override
			public void run() {
				byte[] data = HTTPUtils.HTTPGetBytes(url);
				if (data == null) {
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					return;
				}
				// If the page was destroyed meanwhile, the bitmap lands on a detached view and is
				// never seen.
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						page.setImageBitmap(bitmap);
					}
				});
			}
		}.start();
	}
}
