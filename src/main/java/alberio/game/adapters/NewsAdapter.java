/*
 * Shows news items in a RecyclerView with a title, a date, text and an optional picture. Text
 * fields are set directly. Picasso loads the picture from a fixed server base joined with the
 * item's relative image path, and the image view is hidden when there is no path.
 */
package alberio.game.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import alberio.game.R;
import alberio.game.models.NewsItem;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private Activity activity;
    private List<NewsItem> news;

    public NewsAdapter(Activity activity, List<NewsItem> news) {
        this.activity = activity;
        this.news = news;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NewsViewHolder(activity.getLayoutInflater().inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        NewsItem item = news.get(position);
        holder.titleView.setText(item.getTitle());
        // Every T becomes a space, so a timestamp written as date, T, time reads as date and time.
        // The date must be non-null, or replace throws.
        holder.dateView.setText(item.getDate().replace("T", " "));
        holder.textView.setText(item.getText());
        // TextUtils.isEmpty treats null and empty alike. Both branches set visibility because a
        // recycled row may still carry its last item's setting.
        if (TextUtils.isEmpty(item.getImageUrl())) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            // imageUrl is a path relative to the server base, not a full URL.
            Picasso.with(activity).load("http://play-server.example/" + item.getImageUrl()).into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView dateView;
        TextView textView;
        ImageView imageView;

        NewsViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.news_title);
            dateView = itemView.findViewById(R.id.news_date);
            textView = itemView.findViewById(R.id.news_text);
            imageView = itemView.findViewById(R.id.news_image);
        }
    }
}
