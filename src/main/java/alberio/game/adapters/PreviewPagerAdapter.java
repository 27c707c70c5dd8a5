/*
 * Pages through image URLs in a ViewPager, building one full-size ImageView per page and loading
 * it with Picasso. Views are not reused: instantiateItem creates and adds a view, destroyItem
 * removes it, and the view itself serves as the page key.
 */
package alberio.game.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PreviewPagerAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList<String> urls;

    public PreviewPagerAdapter(Activity activity, ArrayList<String> urls) {
        this.activity = activity;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Each entry is loaded as given, so the list must hold full URLs.
        Picasso.with(activity).load(urls.get(position)).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the ImageView itself as the
        // key object.
        return view == object;
    }
}
