/*
 * Inflates one number button with a count badge into itself. bind sets the number and the count,
 * and setCount alone updates the badge.
 */
package alberio.game.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import alberio.game.R;

public class NumberCell extends FrameLayout {
    public Button view;
    private TextView count;

    public NumberCell(Context context) {
        super(context);
        // attachToRoot true makes the layout a child of this FrameLayout, so the findViewById
        // calls below search it.
        LayoutInflater.from(context).inflate(R.layout.item_number, this, true);
        view = findViewById(R.id.number_btn);
        count = findViewById(R.id.number_count);
    }

    public void bind(int number, int count) {
        view.setText(String.valueOf(number));
        setCount(count);
    }

    public void setCount(int count) {
        this.count.setText(String.valueOf(count));
        // A count of 0 or less hides the badge, while 3 shows "3".
        this.count.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
