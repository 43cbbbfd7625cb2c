package com.syvotec.linx.view;

/**
 * One entry of a {@link QuickAction} popup: an action id, a title and an enabled flag. An item
 * holds no view, so the same item can be added to several popups.
 */
public class ActionItem {

    private final int actionId;
    private String title;
    private boolean enabled = true;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** A disabled item is shown greyed out and cannot be picked. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
