/*
 * Shows one shop's details. onCreate reads a shop id from the launching intent, builds its URL and
 * asks downloadJson to fetch it. The completion callback hops onto mHandler so setData can fill
 * the text views from the JSON and keep it in mJson. Clicks from six image buttons all go to
 * onClick, where the phone and position buttons depend on setData having run first. A ViewPager
 * with a circle indicator pages through the FrameLayouts held in images: one per URL in urls, or a
 * single blank one when urls is empty.
 */
package cn.com.brivitra.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brivitra.tools.CirclePageIndicator;
import cn.com.brivitra.tools.Data;
import cn.com.brivitra.tools.ImageDownloader;

import com.ixvolix.macromap.TitlebarActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PageActivity extends TitlebarActivity implements View.OnClickListener {

    private static final String LogTag = "DetailPageActivity";
    /**
     * Page views for the pager, inflated once in onCreate and reused; the adapter adds and removes
     * these same instances instead of inflating new ones.
     */
    private List<FrameLayout> images = new ArrayList<FrameLayout>();
    private final ImageDownloader imageDownloader = new ImageDownloader();
    /**
     * Image URLs for the pager, where index i feeds page i, so a non-empty array must have the
     * same length as images.
     */
    private String[] urls = {};
    private String mPhone;

    @Override
    public void onClick(View v) {
    	Intent intent = null;
    	switch (v.getId()) {
		case R.id.activity_detail_page_layout_scrollview_layout_up_button:
			break;

		case R.id.activity_detail_page_layout_scrollview_layout_position_button:
		{

            // mJson stays null until setData gets a non-null response, so this button does nothing
            // before the shop has loaded.
            if(mJson==null)
                return;
            
			String floorid = mJson.optString("floor_id");
			String mallid = mJson.optString("mall_id");
			if(floorid==null||floorid.isEmpty())
				floorid = mJson.optString("flooor_id");
			if(mallid==null||mallid.isEmpty())
				mallid = mJson.optString("mall_id");

			// Data.MALL_ID is static shared state, and it is assigned before getMallActivity reads
			// it, so the activity class is chosen for this mall.
			Data.MALL_ID=mallid;
			intent = new Intent(getBaseContext(), Data.getMallActivity(Data.MALL_ID));
			Bundle data = new Bundle();
			// The whole JSON travels as its string form, and string concatenation turns a null
			// shop id into the text "null" instead of throwing.
			data.putString("shopid", mShopid+"");
			data.putString("json",mJson+"");
			data.putString("floorid", floorid+"");
			intent.putExtra("bundle", data);
			startActivity(intent);
			// The detail page closes after the handoff, and the return skips the shared
			// startActivity at the end so the intent is not started twice.
			finish();
			return;
		}
		case R.id.activity_detail_page_layout_scrollview_layout_phone_button:
			// mPhone is null before the shop loads and empty when it has no number.
			if(mPhone==null||mPhone.isEmpty())
				return;
			// ACTION_CALL dials at once instead of opening the dialer, which Android allows only
			// with the CALL_PHONE permission.
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone));
			break;

		case R.id.activity_detail_page_layout_scrollview_layout_photo_button:
			// No extras are attached, so this intent carries nothing about the current shop.
			intent = new Intent(this, FullImageActivity.class);
			break;

		case R.id.activity_detail_page_layout_scrollview_layout_video_button:

			break;

		case R.id.activity_detail_page_layout_scrollview_layout_music_button:

			break;
		default:
			break;
		}

    	// Cases that leave intent null, such as the buttons with empty cases, end here without
    	// starting anything.
    	if(intent!=null)
    		startActivity(intent);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.page_detail);

        mShopid = getIntent().getStringExtra("shopid");
        mUrl = "http://mallmap.example/shop/" + mShopid;
        // The callback may run off the main thread, so it posts to mHandler before touching views;
        // setData then reads the response back by URL through getJson.
        downloadJson(mUrl, new Runnable(){

			@Override
			public void run() {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						setData(getJson(mUrl));
					}
				});
			}
        });

        imageDownloader.setMode(ImageDownloader.Mode.NO_DOWNLOADED_DRAWABLE);
        DetailImageAdapter adapter = new DetailImageAdapter();
        // The pager always gets at least one page: urls of length 3 would give three pages, and
        // length 0 gives one blank page.
        if (urls.length == 0) {
            FrameLayout layout = (FrameLayout) getLayoutInflater()
                    .inflate(R.layout.imageview_layout, null);
            images.add(layout);
        }
        for (int i = 0; i < urls.length; i++) {
            FrameLayout layout = (FrameLayout) getLayoutInflater()
                    .inflate(R.layout.imageview_layout, null);
            images.add(layout);
        }
        ViewPager mPager = (ViewPager) findViewById(R.id.activity_detail_layout_pager);
        mPager.setAdapter(adapter);
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.activity_detail_layout_indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setSnap(true);

		ImageButton activity_detail_page_layout_scrollview_layout_up_button = (ImageButton) findViewById(R.id.activity_detail_page_layout_scrollview_layout_up_button);
		activity_detail_page_layout_scrollview_layout_up_button.setOnClickListener(this);
		ImageButton activity_detail_page_layout_scrollview_layout_position_button = (ImageButton) findViewById(R.id.activity_detail_page_layout_scrollview_layout_position_button);
		activity_detail_page_layout_scrollview_layout_position_button.setOnClickListener(this);
		ImageButton activity_detail_page_layout_scrollview_layout_phone_button = (ImageButton) findViewById(R.id.activity_detail_page_layout_scrollview_layout_phone_button);
		activity_detail_page_layout_scrollview_layout_phone_button.setOnClickListener(this);
		ImageButton activity_detail_page_layout_scrollview_layout_photo_button = (ImageButton) findViewById(R.id.activity_detail_page_layout_scrollview_layout_photo_button);
		activity_detail_page_layout_scrollview_layout_photo_button.setOnClickListener(this);
		ImageButton activity_detail_page_layout_scrollview_layout_video_button = (ImageButton) findViewById(R.id.activity_detail_page_layout_scrollview_layout_video_button);
		activity_detail_page_layout_scrollview_layout_video_button.setOnClickListener(this);
		ImageButton activity_detail_page_layout_scrollview_layout_music_button = (ImageButton) findViewById(R.id.activity_detail_page_layout_scrollview_layout_music_button);
		activity_detail_page_layout_scrollview_layout_music_button.setOnClickListener(this);
	}

    /**
     * Created with the activity on the main thread, so work posted here runs there and may update
     * views.
     */
    private Handler mHandler = new Handler();    
    String mShopid;
    String mUrl;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        System.runFinalization();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        System.gc();
        System.runFinalization();
    }

    /**
     * A null response leaves every view and mJson unchanged, so the buttons that depend on mJson
     * stay inert.
     */
    void setData(JSONObject json) {
        if(json!=null){
            mJson=json;
            //logo
            ImageView activity_detail_page_layout_scrollview_layout_logo = (ImageView) findViewById(R.id.activity_detail_page_layout_scrollview_layout_logo);
            
            // 店铺名称
            TextView activity_detail_page_layout_scrollview_layout_name = (TextView) findViewById(R.id.activity_detail_page_layout_scrollview_layout_name);
            String name = mJson.optString("show_name");
            setMessage(activity_detail_page_layout_scrollview_layout_name, name, "空");
            setTitle("店铺详情");
            // 店铺地点
            TextView activity_detail_page_layout_scrollview_layout_address = (TextView) findViewById(R.id.activity_detail_page_layout_scrollview_layout_address);
            String address = mJson.optString("address");
            setMessage(activity_detail_page_layout_scrollview_layout_address, address, "空");
            // 店铺电话
            TextView activity_detail_page_layout_scrollview_layout_phone = (TextView) findViewById(R.id.activity_detail_page_layout_scrollview_layout_phone);
            String phone = mJson.optString("tel");
            setMessage(activity_detail_page_layout_scrollview_layout_phone, phone, "空");
            // The number itself, not the fallback text the view shows when "tel" is empty or "null".
            mPhone = phone.equals("null") ? "" : phone;
            // 主页链接
            TextView activity_detail_page_layout_scrollview_layout_web_content = (TextView) findViewById(R.id.activity_detail_page_layout_scrollview_layout_web_content);
            String website = mJson.optString("website");
            setMessage(activity_detail_page_layout_scrollview_layout_web_content, website, "暂无");
            // 简介
            TextView activity_detail_page_layout_scrollview_intro_content = (TextView) findViewById(R.id.activity_detail_page_layout_scrollview_intro_content);
            String introduction = mJson.optString("description");
            setMessage(activity_detail_page_layout_scrollview_intro_content, introduction, "敬请期待");
        }
    }
    
    private void hideTitle(){
    	ViewGroup rootFrameLayout = (ViewGroup) getWindow().getDecorView();
    	ViewGroup rootLineLayout = (ViewGroup) rootFrameLayout.getChildAt(0);
    	ViewGroup titlesLayout = (ViewGroup) rootLineLayout.getChildAt(1);
    	titlesLayout.setVisibility(View.GONE);
    }
    
	/**
	 * 给TextView设值
	 */
	private void setMessage(TextView editText, String message, String defaultMes) {
		// optString yields "" for a missing key and "null" for a JSON null, and both count as
		// absent; for example, a null "tel" shows the fallback "空". If the fallback is empty too,
		// the view keeps the text it already had.
		if (message != null && !message.isEmpty() && !message.equals("null")) {
			editText.setText(message);
		} else {
			if (defaultMes != null && !defaultMes.isEmpty()) {
				editText.setText(defaultMes);
			}
		}
	}

    /**
     * Serves the fixed images list, and because instantiateItem returns the view itself,
     * isViewFromObject compares by identity.
     */
    public class DetailImageAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A view can have only one parent, so removing it here is what lets the same layout be
            // added again when the page comes back.
            container.removeView(images.get(position));
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout layout = images.get(position);

            if (layout != null) {
                // Blank page: there is nothing to download, so the layout is shown as inflated.
                if (urls.length == 0) {
                } else {
                    ImageView imageview = (ImageView) layout
                            .findViewById(R.id.detail_shop_image);
                    // Page i loads urls[i], which relies on onCreate having built exactly one page
                    // per URL.
                    imageDownloader.download(urls[position], imageview);
                }
            }

            container.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    
    /**
     * The last shop response accepted by setData; the position button reads it, and it stays null
     * until a load succeeds.
     */
    JSONObject mJson;

}
