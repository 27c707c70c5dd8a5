/*
 * Onboarding pager: it shows the image urls passed in the Intent, with a circle indicator. The
 * button reads "next" on every page except the last, where it reads "start". Tapping it moves one
 * page forward, and on the last page, if online, it opens GameActivity and closes the preview.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.adapters.PreviewPagerAdapter;
import alberio.game.utils.GameUtils;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class PreviewActivity extends BaseActivity {
    private TextView next;
    private PreviewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
        next =  findViewById(R.id.btn_next);

        final ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter = new PreviewPagerAdapter(this, urls));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With a single url, page 0 is also the last page, so the label changes only when
                // a page is selected.
                if (position == adapter.getCount() - 1) {
                    next.setText(R.string.start);
                } else {
                    next.setText(R.string.next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page a tap leaves the preview, but only when online; offline, the
                // user stays on the last page.
                if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
                    if (GameUtils.isConnectedOrShowError(PreviewActivity.this)) {
                        // Hidden first, so a second tap cannot launch GameActivity twice.
                        v.setVisibility(View.GONE);
                        GameActivity.start(PreviewActivity.this);
                        finish();
                    }
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }

            }
        });

    }


    /**
     * The urls list is stored as the urls extra, which onCreate reads into the pager adapter.
     */
    public static void start(Activity context, ArrayList<String> urls) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra("urls", urls);
        context.startActivity(intent);

    }
}
