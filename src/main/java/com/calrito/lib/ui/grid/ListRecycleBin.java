package com.calrito.lib.ui.grid;

import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

import java.util.ArrayList;

/**
 * Holds the active views of the current layout and reusable scrap views per view type for
 * ExtendableListView. Views with transient state are kept by position instead.
 */
public final class ListRecycleBin {
	public final ExtendableListView listView;
    public View[] activeViews;
    public int firstActivePosition;
    /**
     * This list is used when viewTypeCount is 1. Otherwise typedScrapViews holds one list per
     * type.
     */
    public ArrayList scrapViews;
    public ArrayList[] typedScrapViews;
    public int viewTypeCount;
    public ArrayList skippedScrapViews;
    public SparseArrayCompat transientStateViews;

    public ListRecycleBin(ExtendableListView listView) {
    	this.listView = listView;
        // Starts as an empty array so scrapActiveViews can run before any active views are
        // recorded.
        this.activeViews = new View[0];
    }

    /**
     * A scrap with no layout params is ignored. Otherwise its position is written to its params
     * before it is filed.
     */
    public final void addScrapView(View scrap, int position) {
        ExtendableListView.LayoutParams lp = (ExtendableListView.LayoutParams) scrap.getLayoutParams();
        if(lp == null) {
            return;
        }

        lp.position = position;
        int viewType = lp.viewType;
        boolean scrapHasTransientState = ViewCompat.hasTransientState(scrap);
        // Only views with a non-negative type and no transient state are reusable.
        if(viewType >= 0 && !scrapHasTransientState) {
            if(this.viewTypeCount == 1) {
                this.scrapViews.add(scrap);
            } else {
                this.typedScrapViews[viewType].add(scrap);
            }
        } else {
            // A type -2 view without transient state is neither scrapped nor skipped. Every other
            // unusable view waits in skippedScrapViews for clearSkippedViews.
            if(viewType == -2 && !scrapHasTransientState) {
            	
            } else {
                if(this.skippedScrapViews == null) {
                    this.skippedScrapViews = new ArrayList();
                }
                this.skippedScrapViews.add(scrap);
            }
        }

        // A later view at the same position replaces the earlier entry.
        if(scrapHasTransientState) {
            if(this.transientStateViews == null) {
                this.transientStateViews = new SparseArrayCompat();
            }

            this.transientStateViews.put(position, scrap);
        }
    }

    /**
     * Removes every scrap view as a detached view and forgets transient-state views. Skipped views
     * are left for clearSkippedViews.
     */
    public final void clear() {
        int typeCount = this.viewTypeCount;
        int i;
        int i1;
        if(this.viewTypeCount == 1) {
            ArrayList size = this.scrapViews;
            int scrap = size.size();

            for(i1 = 0; i1 < scrap; ++i1) {
                // The index scrap - 1 - i1 is always the current last element, so removal never
                // shifts the list.
                this.listView.removeDetachedView((View)size.remove(scrap - 1 - i1), false);
            }
        } else {
            for(i = 0; i < typeCount; ++i) {
                ArrayList size1 = this.typedScrapViews[i];
                int scrap1 = size1.size();

                for(i1 = 0; i1 < scrap1; ++i1) {
                    this.listView.removeDetachedView((View)size1.remove(scrap1 - 1 - i1), false);
                }
            }
        }

        if(this.transientStateViews != null) {
            this.transientStateViews.clear();
        }

    }

    /**
     * A null list means nothing was ever skipped.
     */
    public final void clearSkippedViews() {
        if(this.skippedScrapViews == null) {
        	return;
        }
    	
        int count = this.skippedScrapViews.size();
        for(int i1 = 0; i1 < count; ++i1) {
        	View currentView = (View)this.skippedScrapViews.get(i1);
            this.listView.removeDetachedView(currentView, false);
        }
        this.skippedScrapViews.clear();
    }

    /**
     * Moves every active view into scrap or removes it, leaving every slot in activeViews null.
     */
    public final void scrapActiveViews() {
        View[] activeViews = this.activeViews;
        boolean multipleTypes = this.viewTypeCount > 1;
        ArrayList scrapViews = this.scrapViews;

        int extras;
        int typeCount;
        int i;
        for(extras = activeViews.length - 1; extras >= 0; --extras) {
            View activeView = activeViews[extras];
            if(activeView != null) {
                ExtendableListView.LayoutParams lp = (ExtendableListView.LayoutParams)activeView.getLayoutParams();
                activeViews[extras] = null;
                boolean scrapHasTransientState = ViewCompat.hasTransientState(activeView);
                typeCount = lp.viewType;
                if(typeCount >= 0 && !scrapHasTransientState) {
                    if(multipleTypes) {
                        scrapViews = this.typedScrapViews[typeCount];
                    }

                    // Position is firstActivePosition plus the slot. For example, first 5 and slot
                    // 2 give 7.
                    lp.position = this.firstActivePosition + extras;
                    scrapViews.add(activeView);
                } else {
                    // Type -2 views without transient state stay as they are; other unusable views
                    // are removed as detached views.
                    if(typeCount != -2 || scrapHasTransientState) {
                        this.listView.removeDetachedView(activeView, false);
                    }

                    if(scrapHasTransientState) {
                        if(this.transientStateViews == null) {
                            this.transientStateViews = new SparseArrayCompat();
                        }

                        this.transientStateViews.put(this.firstActivePosition + extras, activeView);
                    }
                }
            }
        }

        // trim each scrap list down to the number of active views
        extras = this.activeViews.length;
        typeCount = this.viewTypeCount;
        ArrayList[] scrapLists = this.typedScrapViews;

        // For example, 3 active slots and 5 scraps of one type remove the last 2.
        for(i = 0; i < typeCount; ++i) {
            ArrayList numToRemove = scrapLists[i];
            int scrapCount = numToRemove.size();
            int off = scrapCount - extras;
            int j = scrapCount - 1;

            while(off > 0) {
                this.listView.removeDetachedView((View)numToRemove.remove(j), false);
                --off;
                --j;
            }
        }

        if(this.transientStateViews != null) {
            // After removeAt the index steps back so the next entry is not skipped.
            for(i = 0; i < this.transientStateViews.size(); ++i) {
                if(!ViewCompat.hasTransientState((View)this.transientStateViews.valueAt(i))) {
                    this.transientStateViews.removeAt(i);
                    --i;
                }
            }
        }

    }
}
