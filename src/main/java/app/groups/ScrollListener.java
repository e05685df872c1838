/*
 * Enables a screen's pull-to-refresh only while its list is scrolled fully to the top, picking the
 * screen by kind: 0 the item list, 1 group members, 2 the groups grid, any other value the group
 * create screen.
 */
package app.groups;

import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.AbsListView;

public final class ScrollListener implements AbsListView.OnScrollListener {
    public final Fragment owner;
    public final int kind;

    public ScrollListener(Fragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisible,
                               int visibleCount, int totalCount) {
        boolean enablePull;

        switch (kind) {
            case 0: {
                ItemListFragment frag = (ItemListFragment) owner;
                ViewGroup list = frag.listView;
                int offset = 0;
                // A missing or empty list counts as offset 0, so at position 0 the pull stays
                // enabled.
                if (list != null && list.getChildCount() != 0) {
                    offset = frag.listView.getChildAt(0).getTop();
                }
                // First visible row 0 with its top at -12 px is partly scrolled and disables the
                // pull; a top of 0 enables it.
                enablePull = firstVisible == 0 && offset >= 0;
                frag.refreshLayout.setEnabled(enablePull);
                return;
            }

            case 1: {
                GroupMembersFragment frag = (GroupMembersFragment) owner;
                ViewGroup list = frag.listView;
                int offset = 0;
                if (list != null && list.getChildCount() != 0) {
                    offset = frag.listView.getChildAt(0).getTop();
                }
                enablePull = firstVisible == 0 && offset >= 0;
                frag.refreshLayout.setEnabled(enablePull);
                return;
            }

            case 2: {
                GroupsFragment frag = (GroupsFragment) owner;
                ViewGroup list = frag.gridView;
                int offset = 0;
                if (list != null && list.getChildCount() != 0) {
                    offset = frag.gridView.getChildAt(0).getTop();
                }
                enablePull = firstVisible == 0 && offset >= 0;
                frag.refreshLayout.setEnabled(enablePull);
                return;
            }

            default: {
                GroupCreateFragment frag = (GroupCreateFragment) owner;
                ViewGroup list = frag.listView;
                int offset = 0;
                if (list != null && list.getChildCount() != 0) {
                    offset = frag.listView.getChildAt(0).getTop();
                }
                enablePull = firstVisible == 0 && offset >= 0;
                frag.swipeRefresh.setEnabled(enablePull);
                return;
            }
        }
    }

    /**
     * Only the scroll position in onScroll matters, so state changes are ignored.
     */
    @Override
    public final void onScrollStateChanged(AbsListView view, int state) {
    }

    private void handleEmptyScroll(AbsListView view, int state) {
    }

    private void handleIdleScroll(AbsListView view, int state) {
    }

    private void handleFlingScroll(AbsListView view, int state) {
    }

    private void handleTouchScroll(AbsListView view, int state) {
    }
}
