package com.syvotec.linx.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvotec.linx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup menu of {@link ActionItem}s shown at an anchor view. The item views are built
 * when the popup is shown, so title and enabled changes made in between are shown. Picking an
 * item closes the popup and reports its position and action id.
 */
public class QuickAction {

    private final Context context;
    private final int orientation;
    private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private final PopupWindow popupWindow;
    private OnActionItemClickListener onActionItemClickListener;
    private String selectedJid;

    public interface OnActionItemClickListener {
        /**
         * @param source the popup the item was picked from
         * @param pos the item's position in the popup
         * @param actionId the item's action id
         */
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * @param orientation {@link LinearLayout#HORIZONTAL} (0) or {@link LinearLayout#VERTICAL} (1)
     */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background is needed for a touch outside the popup to close it.
        Drawable background = context.getResources().getDrawable(android.R.drawable.dialog_holo_light_frame);
        popupWindow.setBackgroundDrawable(background);
    }

    /** Adds the item at the end; an item already in this popup is not added twice. */
    public void addActionItem(ActionItem actionItem) {
        if (!actionItems.contains(actionItem)) {
            actionItems.add(actionItem);
        }
    }

    public void removeActionItem(ActionItem actionItem) {
        actionItems.remove(actionItem);
    }

    public ActionItem getActionItem(int index) {
        return actionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener onActionItemClickListener) {
        this.onActionItemClickListener = onActionItemClickListener;
    }

    /** The jid of the participant the popup was opened for. */
    public String getSelectedJid() {
        return selectedJid;
    }

    public void setSelectedJid(String selectedJid) {
        this.selectedJid = selectedJid;
    }

    /** Shows the popup below the anchor, or above it when there is no room below. */
    public void show(View anchor) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(orientation);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dp_10);
        int sidePadding = context.getResources().getDimensionPixelSize(R.dimen.dp_20);

        for (int i = 0; i < actionItems.size(); i++) {
            final ActionItem actionItem = actionItems.get(i);
            final int pos = i;
            TextView itemView = new TextView(context);
            itemView.setText(actionItem.getTitle());
            itemView.setTextColor(context.getResources().getColorStateList(android.R.color.primary_text_light));
            itemView.setBackgroundResource(android.R.drawable.list_selector_background);
            itemView.setPadding(sidePadding, padding, sidePadding, padding);
            itemView.setEnabled(actionItem.isEnabled());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    if (onActionItemClickListener != null) {
                        onActionItemClickListener.onItemClick(QuickAction.this, pos, actionItem.getActionId());
                    }
                }
            });
            container.addView(itemView, new LinearLayout.LayoutParams(
                    orientation == LinearLayout.VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        popupWindow.setContentView(container);
        popupWindow.showAsDropDown(anchor);
    }
}
