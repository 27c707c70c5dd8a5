/*
 * Shows the participants of one PromoAction as RecyclerView rows, one row per entry of its
 * participant list. Each bind reads that list by position and fills the order, name and two
 * formatted amounts. The last amount only shows while the action's state is 2. Count and bind read
 * the same live list, so its size must not change between them unless the adapter is told.
 */
package alberio.game.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.models.ActionParticipant;
import alberio.game.models.PromoAction;
import alberio.game.utils.GameUtils;

public class ActionInfoAdapter extends RecyclerView.Adapter<ActionInfoAdapter.ParticipantViewHolder> {
    private Activity activity;
    /**
     * Kept by reference, so rows reflect later edits to this action once they are bound again.
     */
    private PromoAction action;

    public ActionInfoAdapter(Activity activity, PromoAction action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ParticipantViewHolder(activity.getLayoutInflater().inflate(R.layout.item_participant, parent, false));
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position) {
        ActionParticipant p = action.getParticipants().get(position);
        // String.valueOf keeps the int away from the setText overload that takes a string resource
        // id.
        holder.orderView.setText(String.valueOf(p.getOrder()));
        holder.nameView.setText(p.getUserName());
        holder.sumView.setText(GameUtils.formatNumber(p.getMoneyAction()));
        holder.moneyView.setText(GameUtils.formatNumber(p.getGiveMoney()));
        // Visibility is set on every bind because holders are recycled. Without the else branch, a
        // row reused from a state-2 bind would keep showing its amount.
        holder.moneyView.setVisibility(action.getState() == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return action.getParticipants().size();
    }

    static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        TextView orderView;
        TextView nameView;
        TextView sumView;
        TextView moneyView;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            orderView = itemView.findViewById(R.id.part_order);
            nameView = itemView.findViewById(R.id.part_name);
            sumView = itemView.findViewById(R.id.part_sum);
            moneyView = itemView.findViewById(R.id.part_money);
        }
    }
}
