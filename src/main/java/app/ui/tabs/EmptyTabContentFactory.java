/*
 * Gives every tab of a TabHost a fresh empty View built from the host's context, whatever the tag.
 */
package app.ui.tabs;

import android.view.View;
import android.widget.TabHost;

public final class EmptyTabContentFactory implements TabHost.TabContentFactory {
    public final TabHost tabHost;

    public EmptyTabContentFactory(TabHost tabHost) {
        this.tabHost = tabHost;
    }

    @Override
    public final View createTabContent(String tag) {
        return new View(tabHost.getContext());
    }
}
