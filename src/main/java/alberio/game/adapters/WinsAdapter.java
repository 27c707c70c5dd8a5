/*
 * Lists the results of the current session's games, one coloured amount per GameHistory. Rows read
 * App.currentUser.session's list live. UserSession.addHistory fills that list newest first, so
 * position 0 is the latest game.
 */
package alberio.game.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.app.App;
import alberio.game.utils.GameUtils;

public class WinsAdapter extends RecyclerView.Adapter<WinsAdapter.WinViewHolder> {
    private Activity activity;

    public WinsAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public WinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WinViewHolder(activity.getLayoutInflater().inflate(R.layout.item_win, parent, false));
    }

    @Override
    public void onBindViewHolder(WinViewHolder holder, int position) {
        double balans = App.currentUser.session.getGameHistories().get(position).getBalans();
        // Only positive results get a leading plus and green text. Zero and losses show in red
        // without a plus, so a balans of 0 appears red with no sign.
        holder.winView.setText((balans > 0 ? "+" : "") + GameUtils.formatNumber(balans));
        holder.winView.setTextColor(balans > 0 ? Color.GREEN : Color.RED);
    }

    @Override
    public int getItemCount() {
        return App.currentUser.session.getGameHistories().size();
    }

    static class WinViewHolder extends RecyclerView.ViewHolder {
        TextView winView;

        WinViewHolder(View itemView) {
            super(itemView);
            winView = itemView.findViewById(R.id.tv_win);
        }
    }
}
