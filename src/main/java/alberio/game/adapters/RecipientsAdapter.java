/*
 * Shows the current user's transfer accounts as rows with a picture and a name, and reports the
 * tapped account to a listener. Count, bind and click all read App.currentUser's list directly,
 * not a copy. The picked index drives dimming of the rows that were not chosen.
 */
package alberio.game.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import alberio.game.R;
import alberio.game.app.App;
import alberio.game.models.TransferAccount;

public class RecipientsAdapter extends RecyclerView.Adapter<RecipientsAdapter.RecipientViewHolder> {

    public interface OnRecipientSelectedListener {
        void onRecipientSelected(TransferAccount recipient);
    }

    private Context context;
    private OnRecipientSelectedListener listener;
    /**
     * -1 means nothing is picked yet, so every row is opaque. For example, with picked at 2, row 2
     * binds at alpha 1 and rows 0, 1 and 3 bind at 0.4.
     */
    private int picked = -1;

    public RecipientsAdapter(Context context, OnRecipientSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecipientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecipientViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recipient, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecipientViewHolder holder, int position) {
        TransferAccount account = App.currentUser.getTransferAccounts().get(position);
        holder.nameView.setText(account.getName());
        // imageUrl is joined to a fixed server base as a relative path.
        Picasso.with(context).load("http://play-server.example/" + account.getImageUrl()).into(holder.imageView);
        holder.itemView.setAlpha(picked == -1 || picked == position ? 1f : 0.4f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the bound position goes stale when
                // items move. NO_POSITION, which comes up during a pending layout change, drops
                // the tap.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // picked is read only in onBindViewHolder, so the new dimming appears when rows
                // are next bound.
                picked = pos;
                // The listener is called without a null check, so the constructor must receive a
                // non-null one.
                listener.onRecipientSelected(App.currentUser.getTransferAccounts().get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return App.currentUser.getTransferAccounts().size();
    }

    static class RecipientViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView;

        RecipientViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.recipient_image);
            nameView = itemView.findViewById(R.id.recipient_name);
        }
    }
}
