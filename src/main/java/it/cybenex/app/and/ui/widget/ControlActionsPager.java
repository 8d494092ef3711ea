/*
 * Horizontal pager widget that lays out a list of ControlAction items in pages of up to four and
 * tracks one selected action. Callers change the list with addAction or clearActions, then call
 * populateAdapter to rebuild the pages; list changes show only after that rebuild. A click on an
 * action stores the selection and notifies the OnActionSelectedListener. A posted step then moves
 * the pager to the page holding that action, and the previous and next arrows are shown or hidden
 * to match the current page.
 */
package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.open.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControlActionsPager
  extends FrameLayout
{
  protected ControlActionsAdapter adapter;
  /**
   * This is the live list returned by getActions, so edits made either way take effect at the next
   * populateAdapter.
   */
  protected List<ControlAction> actions = new ArrayList();
  protected int currentPage;
  protected OnActionSelectedListener listener;
  protected ImageView nextArrow;
  protected ImageView previousArrow;
  protected ControlAction selectedAction;
  protected ViewPager viewPager;
  
  public ControlActionsPager(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    setupPager(paramContext);
  }
  
  /**
   * The position is zero-based and is made one-based before being compared with the page count.
   * With 3 pages, position 2 becomes 3 and equals the count, so only the previous arrow shows.
   * Position 0 becomes 1, so only the next arrow shows, and position 1 shows both. With 0 or 1
   * page both arrows are hidden.
   */
  private void updateArrows(int paramInt)
  {
    int i = adapter.getPageCount();
    paramInt++;
    if (i > 1)
    {
      if (paramInt == i)
      {
        previousArrow.setVisibility(View.VISIBLE);
        nextArrow.setVisibility(View.INVISIBLE);
        return;
      }
      if (paramInt == 1)
      {
        previousArrow.setVisibility(View.INVISIBLE);
        nextArrow.setVisibility(View.VISIBLE);
        return;
      }
      previousArrow.setVisibility(View.VISIBLE);
      nextArrow.setVisibility(View.VISIBLE);
      return;
    }
    previousArrow.setVisibility(View.INVISIBLE);
    nextArrow.setVisibility(View.INVISIBLE);
  }
  
  public void addAction(ControlAction paramControlAction)
  {
    actions.add(paramControlAction);
  }
  
  public void clearActions()
  {
    actions.clear();
  }
  
  public void setupPager(Context paramContext)
  {
    // Clears earlier content so that repeated calls do not stack pager layouts.
    removeAllViews();
    // The layout is inflated with attachToRoot false and added with addView only after the view
    // references are taken.
    View localView = ((LayoutInflater)paramContext.getSystemService("layout_inflater")).inflate(R.layout.control_actions_pager, this, false);
    viewPager = ((ViewPager)localView.findViewById(R.id.actions_view_pager));
    previousArrow = ((ImageView)localView.findViewById(R.id.viewpager_previous_arrow));
    nextArrow = ((ImageView)localView.findViewById(R.id.viewpager_next_arrow));
    // Keeps up to three pages on each side of the current one alive instead of recreating them
    // while swiping.
    viewPager.setOffscreenPageLimit(3);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged(int paramAnonymousInt) {}
      
      @Override
      public void onPageScrolled(int paramAnonymousInt1, float paramAnonymousFloat, int paramAnonymousInt2) {}
      
      @Override
      public void onPageSelected(int paramAnonymousInt)
      {
        currentPage = paramAnonymousInt;
        updateArrows(paramAnonymousInt);
      }
    });
    addView(localView);
  }
  
  public void scrollToSelected()
  {
    // Counts pages until it reaches the one whose actions contain selectedAction. With the
    // selection on the second of three pages, the index stops at 1.
    int i = 0;
    Iterator localIterator = adapter.getPages().iterator();
    while (localIterator.hasNext())
    {
      ControlActionsPage localControlActionsPage = (ControlActionsPage)localIterator.next();
      if (localControlActionsPage.getActions().contains(selectedAction)) {
        break;
      }
      i++;
    }
    viewPager.setCurrentItem(i);
    updateArrows(i);
  }
  
  public void populateAdapter(Context paramContext)
  {
    // The old adapter is detached, and the new one is attached only after all its pages are added.
    viewPager.setAdapter(null);
    adapter = new ControlActionsAdapter(paramContext);
    adapter.setOnActionClickListener(new ControlActionsAdapter.OnActionClickListener()
    {
      @Override
      public void onActionClick(final ControlAction paramAnonymousControlAction, int paramAnonymousInt, boolean paramAnonymousBoolean, View paramAnonymousView)
      {
        // The selection is stored at once, but applying it to the adapter and the scroll position
        // happens in a posted Runnable. That Runnable runs after this click handler returns, so
        // the listener below is called first.
        selectedAction = paramAnonymousControlAction;
        post(new Runnable()
        {
          @Override
          public void run()
          {
            setActionSelected(paramAnonymousControlAction);
          }
        });
        if (listener != null) {
          listener.onActionSelected(paramAnonymousControlAction);
        }
      }
    });
    // A selection that is no longer in the list falls back to the first action.
    if (!actions.contains(selectedAction)) {
      selectedAction = ((ControlAction)actions.get(0));
    }
    // actions are split into pages of at most four
    int i;
    if (actions.size() >= 4) {
      i = 4;
    } else {
      i = actions.size();
    }
    // Pages are cut as consecutive sublists. With 10 actions the cuts are 0 to 4, then 4 to 8,
    // then 8 to 10. After that j is 10, the next sublist is empty and the loop ends, giving pages
    // of 4, 4 and 2 actions.
    List<ControlAction> localList = actions.subList(0, i);
    int j = 0;
    while ((!localList.isEmpty()) && (j < actions.size()))
    {
      ControlActionsPage localControlActionsPage = new ControlActionsPage();
      Iterator localIterator = localList.iterator();
      while (localIterator.hasNext()) {
        localControlActionsPage.addAction((ControlAction)localIterator.next());
      }
      adapter.addPage(localControlActionsPage);
      j += localList.size();
      if (actions.size() - j >= 4) {
        i = 4;
      } else {
        i = actions.size() - j;
      }
      localList = actions.subList(j, i + j);
    }
    // The selection is marked before the adapter is attached, and the pager then jumps to the page
    // that holds it.
    adapter.select(viewPager, selectedAction);
    viewPager.setAdapter(adapter);
    scrollToSelected();
    // The values 4 and 0 are View.INVISIBLE and View.VISIBLE: with exactly one action the pager is
    // hidden, otherwise it is shown.
    if (actions.size() == 1) {
      i = 4;
    } else {
      i = 0;
    }
    viewPager.setVisibility(i);
  }
  
  public ControlAction getActionSelected()
  {
    return selectedAction;
  }
  
  public List<ControlAction> getActions()
  {
    return actions;
  }
  
  public ControlAction getSelectedAction()
  {
    return selectedAction;
  }
  
  /**
   * The posted click handling also calls this method. It uses the adapter, so populateAdapter must
   * have run before it is called.
   */
  public void setActionSelected(ControlAction paramControlAction)
  {
    selectedAction = paramControlAction;
    adapter.select(viewPager, paramControlAction);
    scrollToSelected();
  }
  
  public void setOnActionSelectedListener(OnActionSelectedListener paramOnActionSelectedListener)
  {
    listener = paramOnActionSelectedListener;
  }
  
  public static abstract interface OnActionSelectedListener
  {
    public abstract void onActionSelected(ControlAction paramControlAction);
  }
}
