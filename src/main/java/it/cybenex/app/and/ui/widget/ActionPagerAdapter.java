package it.cybenex.app.and.ui.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.ui.ActionFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The home pages: one ActionFragment per action, shown by the ViewPager2 of MainActivity.
 */
public class ActionPagerAdapter extends FragmentStateAdapter {

    protected List<ActionFragment> items = new ArrayList<>();

    public ActionPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Ids follow the fragment objects, so a new list of fragments replaces the old pages.
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(items.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        for (ActionFragment fragment : items) {
            if (System.identityHashCode(fragment) == itemId) {
                return true;
            }
        }
        return false;
    }

    public ActionFragment getItem(int position) {
        return items.get(position);
    }

    public List<ActionFragment> getItems() {
        return items;
    }

    public void setItems(List<ActionFragment> items) {
        this.items = items;
    }

    /**
     * The page of the action, or -1 when no page shows it.
     */
    public int getPosition(ControlAction action) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getControlAction().equals(action)) {
                return i;
            }
        }
        return -1;
    }
}
