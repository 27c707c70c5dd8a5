/*
 * Binds a list of Payment records to RecyclerView rows, each showing date, account name, status
 * and amount with currency. onCreateViewHolder and onBindViewHolder hand off to inflateViewHolder
 * and bindPayment. The item count follows the list passed in, so changes to that list appear once
 * the owner notifies the adapter.
 */
package alberio.game.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.models.Payment;
import alberio.game.utils.GameUtils;

import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter{
    private List<Payment> payments;
    private Activity activity;

    public PaymentHistoryAdapter(Activity activity, List<Payment> payments) {
        this.activity = activity;
        this.payments = payments;
    }

    public PaymentViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View v = activity.getLayoutInflater().inflate(R.layout.item_payment_history, parent, false);
        return new PaymentViewHolder(v);
    }

    /**
     * Every field, including the status colour, is set on each bind, so a recycled holder never
     * keeps the previous row's status colour.
     */
    public void bindPayment(PaymentViewHolder holder, int position){
        Payment p = payments.get(position);

        String statusText = activity.getString(R.string.success);
        int statusColor = Color.GREEN;

        // status 2: canceled, 0: in process, anything else: successful
        if (p.getStatus()==2){
            statusText = activity.getString(R.string.canceled);
            statusColor = Color.RED;
        }else if(p.getStatus()==0){
            statusText = activity.getString(R.string.in_process);
            statusColor = Color.YELLOW;
        }

        holder.statusView.setTextColor(statusColor);

        holder.statusView.setText(statusText);
        // The T between date and time is replaced by a space.
        holder.dateView.setText(p.getDate().replace("T", " "));
        holder.methodView.setText(p.getAccountName());

        // Amount and currency name are joined with a space after GameUtils.formatNumber formats
        // the amount.
        holder.amountView.setText(String.format("%s %s",
                GameUtils.formatNumber(p.getAmount()), p.getCurrencyName()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates PaymentViewHolder.
        bindPayment((PaymentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    /**
     * Looks up the four text views once per inflated row so binds reuse them.
     */
    class PaymentViewHolder extends RecyclerView.ViewHolder{
        TextView dateView;
        TextView methodView;
        TextView statusView;
        TextView amountView;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.tv_his_date);
            methodView = itemView.findViewById(R.id.tv_his_method);
            statusView = itemView.findViewById(R.id.tv_his_status);
            amountView = itemView.findViewById(R.id.tv_his_amount);
        }
    }
}
