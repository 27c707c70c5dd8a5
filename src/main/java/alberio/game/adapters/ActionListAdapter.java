/*
 * Lists promo actions in a RecyclerView with their title and remaining time, and opens the info
 * screen for the tapped action. The list is held by reference and indexed by position in both bind
 * and count.
 */
package alberio.game.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import alberio.game.R;
import alberio.game.activities.AksiyaInfoActivity;
import alberio.game.models.PromoAction;
import alberio.game.utils.GameUtils;

public class ActionListAdapter extends RecyclerView.Adapter<ActionListAdapter.ActionViewHolder> {
    private Activity activity;
    private List<PromoAction> actions;

    public ActionListAdapter(Activity activity, List<PromoAction> actions) {
        this.activity = activity;
        this.actions = actions;
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActionViewHolder(activity.getLayoutInflater().inflate(R.layout.item_action, parent, false));
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        // final lets the click listener capture this action. The listener is replaced on every
        // bind, so a recycled row always opens the action it shows now.
        final PromoAction action = actions.get(position);
        holder.titleView.setText(action.getTitle());
        // seconds is a long, narrowed to int for GameUtils.formatDuration.
        holder.timeView.setText(GameUtils.formatDuration((int) action.getSeconds()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the id is passed on, so the opened screen works from that id rather than
                // from this object.
                AksiyaInfoActivity.start(activity, action.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    static class ActionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView timeView;

        ActionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.action_title);
            timeView = itemView.findViewById(R.id.action_time);
        }
    }
}
