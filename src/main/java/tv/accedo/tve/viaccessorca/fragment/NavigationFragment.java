/*
 * Builds and drives an expandable navigation menu that reports item clicks to the host activity
 * and tracks sign-in state. buildNavigation asks VODManager for the menu root category, then
 * builds fixed entries, one entry per returned category and login-dependent entries, and hands the
 * list to a callback that installs NavAdapter and OnNavItemSelectedListener. MenuItem holds each
 * entry's title, icon and submenu, fetching icons through ConfigurationsManager or Picasso and
 * refreshing the adapter when they arrive. As a UserManager observer, the fragment reruns
 * updateNavMenu on each change, which updates the sign-in button and inserts or removes the
 * login-only entries while keeping the highlighted group.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.common.base.Objects;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.manager.VODManager;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.InitializationManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;

/**
 * The host activity must implement OnMenuItemClickedListener (checked in onAttach), and the
 * fragment registers itself with UserManager in onCreate and unregisters in onDestroy.
 */
public class NavigationFragment extends Fragment implements Observer {
    /**
     * Static, so it is shared by every instance; it holds the category name of the last child
     * dispatched by onChildClick and is read through getcategoryTitle.
     */
    private static  String mchildTitle;


    /**
     * Available menu entries.
     */
    public static final class MenuId {
        /**
         * An item whose id equals this value is treated as inactive by MenuItem.isActive and drawn
         * with the header layout.
         */
        public static final String INACTIVE = "";
        public static final String HOME = "Home";
        public static final String CONNECT = "Connect";
        public static final String ON_NOW = "On Now";
        public static final String GUIDE = "Program Guide";
        public static final String MOVIES = "Movies";
        public static final String TV_SHOWS = "TV Shows";

        public static final String DOCUMENTARIES = "Documentaries";
        public static final String KIDS = "Kids";
        public static final String ADULT = "Adult";
        public static final String SPORT = "Sport";

        public static final String FAVORITES = "Favorites";

        public static final String RENTALS = "My Rentals";

        public static final String RECORDINGS = "My Recordings";

        public static final String SETTINGS = "Settings";



        private MenuId() {}
    }

    /**
     * Set once per onCreate from the navitem_icon_dimen resource and passed as the requested size
     * to every fetchImageBitmap call, so items built before onCreate would request a zero size.
     */
    private static volatile int sIconWidth;
    private static volatile int sIconHeight;
    private ConfigurationsManager mConfigManager;
    /**
     * One menu row, either a top-level group or a submenu child; its id is what is reported to the
     * listener, and for dynamic categories it is the category's English title.
     */
    private static final class MenuItem {
        /**
         * Filled at most once by setSubmenu; NavAdapter and the click listener read this list
         * directly, while outside callers get the read-only view from getSubmenu.
         */
        private final List<MenuItem> mSubmenu = new ArrayList<MenuItem>();
        private String mId = null;
        private String mTitle = null;
        private String mUrl = null;
        /**
         * English category title for submenu children; getCategory turns it into the value stored
         * in mchildTitle.
         */
        private String mCategoryname = null;
        /**
         * Kept as a field so the Picasso target stays reachable while the remote image loads.
         */
        private Target target;
        private Bitmap mIcon;
        private boolean mIsSelected;
        /**
         * Only set for items with a remote URL, so that a finished Picasso load can refresh the
         * list.
         */
        private NavAdapter nav;
        /**
         * A null id also counts as active, since only an exact match with MenuId.INACTIVE makes an
         * item inactive.
         */
        public boolean isActive() {
            return !MenuId.INACTIVE.equals(mId);
        }
        public String getId() {
            return mId;
        }
        public NavAdapter getNav() {
            return nav;
        }

        public void setNav(NavAdapter nav) {
            this.nav = nav;
        }


        public String getTitle() {
            return mTitle;
        }


        /**
         * Returns a read-only view; changes to the submenu happen only inside setSubmenu.
         */
        public List<MenuItem> getSubmenu() {
            return Collections.unmodifiableList(mSubmenu);
        }

        /**
         * Does nothing if the submenu is already filled, so repeated calls for the same item never
         * add duplicates; with a null category or null child list it also leaves the submenu
         * empty.
         */
        public void setSubmenu(Context context, MediaCategory mediaCategory) {
            if(mediaCategory != null && mSubmenu.isEmpty() && mediaCategory.getCategories() != null) {
                List<MenuItem> submenu = new ArrayList<MenuItem>();
                for(MediaCategory category : mediaCategory.getCategories()) {
                    String title = null;
                    ConfigurationsManager mConfigurationsManager = ConfigurationsManager.getInstance(context);
                    ApplicationPreferences applicationPreferences = new ApplicationPreferences();
                    // Three reserved category titles map to translated labels; any other category
                    // uses the English title when the app locale language is "en" and the local
                    // title otherwise.
                    if("LIVE_Package_Id".equalsIgnoreCase(category.getTitle())){
                        title = mConfigurationsManager.getTranslation(R.string.menu_dynamic_live);
                    }else if("Movies_Root_ExternalId".equalsIgnoreCase(category.getTitle())){
                        title = mConfigurationsManager.getTranslation(R.string.menu_dynamic_films);
                    }else if("Series_Root_ExternalId".equalsIgnoreCase(category.getTitle())){
                        title = mConfigurationsManager.getTranslation(R.string.menu_dynamic_series);
                    }else if("en".equalsIgnoreCase(applicationPreferences.getLocale().getLanguage())){
                        title = category.getTitleEnglish();
                    }else {
                        title = category.getTitle();
                    }




                    // Categories whose chosen title is null or empty are skipped, so the submenu
                    // may be shorter than the category list.
                    if (!StringUtils.isEmpty(title)){
                        submenu.add(new MenuItem(category.getExternalId(), title,category.getTitleEnglish()));
                    }
                }
                mSubmenu.addAll(submenu);
            }
        }
        /**
         * Lazily falls back to a bundled drawable keyed by the id when no fetched or remote icon
         * has arrived yet; ids without a mapped drawable give null.
         */
        public Bitmap getIcon() {
            if (mIcon == null) {
                mIcon = getDefaultIcon(mId);
            }
            return mIcon;
        }
        public void setIcon(Bitmap url) {
            mIcon = url;
        }
        public boolean isSelected() {
            return mIsSelected;
        }
        public void setSelected(boolean isSelected) {
            mIsSelected = isSelected;
        }

        /**
         * Returns an empty string instead of null, and replaces each pair of single quotes with a
         * slash.
         */
        private String getCategory(){
            return mCategoryname != null ? mCategoryname.replace("''", "/") : "";

        }

        public String getmUrl() {
            return mUrl;
        }

        public void setmUrl(String mUrl) {
            this.mUrl = mUrl;
        }


        /**
         * With a null ConfigurationsManager the title is kept as given and no icon is fetched, so
         * getIcon later supplies the default; otherwise the title is run through getTranslation
         * and, if an icon name is given, the icon is fetched asynchronously.
         */
        public MenuItem(final String id, ConfigurationsManager mConfigManager, final String title, final String iconName) {
            // receives the remote icon loaded by Picasso and refreshes the menu
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Stores the downloaded image and redraws the list if an adapter has been
                    // attached through setNav.
                    setIcon(bitmap);
                    if (getNav() != null) {
                        getNav().notifyDataSetChanged();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            this.mId = id;

            final Context context = VIAccessOrca.getContext();
            // The private constructors pass null here, so children and remote-image items never
            // start an icon fetch.
            if(mConfigManager == null){
                mTitle = title;
                mIcon = null;
                return;
            }

            mTitle = mConfigManager.getTranslation(title);
            if (TextUtils.isEmpty(iconName)) {
                return;
            }

            // On success the fetched bitmap becomes the icon; on a null result the icon name is
            // looked up as a bundled drawable of the same name, and the icon is left unchanged if
            // that decode gives nothing.
            mConfigManager.fetchImageBitmap(iconName, new Callback<Bitmap>() {
                @Override
                public void execute(Bitmap result) {
                    Log.d("NavigationFragment","MenuItem load " + iconName);
                    if (result != null) {
                        Log.d("NavigationFragment","response for menu Icon is success " + iconName);
                        mIcon = result;
                    } else {
                        // The callback may run after the context is gone, hence the null checks
                        // before touching resources.
                        if (context != null && context.getResources() != null) {
                            try{
                                Bitmap defaultBitmap=BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(iconName,"drawable", context.getPackageName()));
                                if(defaultBitmap != null){
                                    mIcon = defaultBitmap;
                                }
                            }catch(IllegalArgumentException iae){
                                Log.d("NavigationFragment","response for  Icon is null " + iconName);
                            }
                        }
                    }
                }
            }, sIconWidth, sIconHeight);
        }


        /**
         * Used for submenu children: id is the category external id and categoryName is the
         * English title later returned by getCategory.
         */
        private MenuItem(final String id, final String title,String categoryName) {
            this(id, null, title, null);
            this.mCategoryname = categoryName;
        }

        private MenuItem(final String id, final String categoryName) {
            this(id, null, categoryName, null);
            this.mCategoryname = categoryName;
        }


        /**
         * The boolean only distinguishes this overload; the URL is loaded with Picasso in
         * onCreateView once the adapter exists.
         */
        private MenuItem(final String id, final String title,final String url,boolean dummy) {
            this(id, null, title, null);
            this.setmUrl(url);

        }

        /**
         * Movie-like section ids share one drawable; dynamic categories, whose ids are English
         * titles, fall to the default branch unless a title matches one of these ids.
         */
        private Bitmap getDefaultIcon(final String id) {
            final Context context = VIAccessOrca.getContext();

            switch (id) {
                case MenuId.HOME:
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.asset_img_menu_home);
                case MenuId.ON_NOW:
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.asset_img_menu_onnow);
                case MenuId.GUIDE:
                    return BitmapFactory.decodeResource(context.getResources(),R.drawable.asset_img_menu_tvlisting);
                case MenuId.FAVORITES:
                    return BitmapFactory.decodeResource(context.getResources(),R.drawable.asset_img_menu_favorite);
                case MenuId.RENTALS:
                    return BitmapFactory.decodeResource(context.getResources(),R.drawable.asset_img_menu_rental);
                case MenuId.RECORDINGS:
                    return BitmapFactory.decodeResource(context.getResources(),R.drawable.asset_img_menu_recordings);
                case MenuId.SETTINGS:
                    return BitmapFactory.decodeResource(context.getResources(),R.drawable.asset_img_menu_setting);
                case MenuId.MOVIES:
                case MenuId.DOCUMENTARIES:
                case MenuId.KIDS:
                case MenuId.ADULT:
                case MenuId.SPORT:
                    return BitmapFactory.decodeResource(context.getResources(),R.drawable.asset_img_menu_movie);
                default:
                    return null;
            }
        }
    }

    /**
     * Exposes the menu list as groups and each item's submenu as children; the list is shared with
     * the click listener and with updateNavMenu, which index into it directly.
     */
    private static final class NavAdapter extends BaseExpandableListAdapter  {
        private  final Context mContext;
        private  final LayoutInflater mInflater;
        private final List<MenuItem> mNavMenu;

        public NavAdapter(final Context context, final LayoutInflater inflater, final List<MenuItem> navMenu) {
            mContext = context;
            mInflater = inflater;
            mNavMenu = navMenu;
        }

        /**
         * Applies login state by editing the list in place and redrawing; indices are read before
         * any change.
         */
        public void onUserStatusChanged(boolean logged) {
            final int indexOfFavorites = getItemPosition(MenuId.FAVORITES);
            final int indexOfRentals = getItemPosition(MenuId.RENTALS);
            final int indexOfRecordings = getItemPosition(MenuId.RECORDINGS);
            final int indexOfSettings = getItemPosition(MenuId.SETTINGS);
            if (logged) {

                ConfigurationsManager mConfigurationsManager=  ConfigurationsManager.getInstance(mContext);

                /*add only if not exists*/
                if (indexOfRentals == -1) {
                    // Both inserts use the same index, so the later one lands first: with
                    // Recordings at 7, Rentals goes to 7 and Recordings to 8, then Favorites goes
                    // to 7, giving Favorites, Rentals, Recordings, the same order buildNavigation
                    // uses.
                    mNavMenu.add(indexOfRecordings, new MenuItem(MenuId.RENTALS,mConfigurationsManager, mConfigurationsManager.getTranslation(R.string.menu_rentals), "asset_img_menu_rental"));
                }
                if (indexOfFavorites == -1) {
                    mNavMenu.add(indexOfRecordings, new MenuItem(MenuId.FAVORITES, mConfigurationsManager, mConfigurationsManager.getTranslation(R.string.menu_favorites), "asset_img_menu_favorite"));
                }
                if (indexOfRecordings == -1) {
                    mNavMenu.add(indexOfRecordings, new MenuItem(MenuId.RECORDINGS, mConfigurationsManager, mConfigurationsManager.getTranslation(R.string.menu_recordings), "asset_img_menu_recordings"));
                }
            } else {
                // Rentals sits after Favorites, so removing it first keeps the Favorites index
                // valid: with Favorites at 7 and Rentals at 8, index 8 is removed and then 7.
                // Recordings stays in both states.
                if (indexOfRentals != -1) {
                    mNavMenu.remove(indexOfRentals);
                }
                if (indexOfFavorites != -1) {
                    mNavMenu.remove(indexOfFavorites);
                }
            }
            notifyDataSetChanged();
        }
        /**
         * Scans from the end, so with duplicate ids the last match wins; null or empty ids give
         * -1.
         */
        public int getItemPosition(String id) {
            if (TextUtils.isEmpty(id)) {
                return -1;
            }
            for (int i = mNavMenu.size() - 1; i >= 0; i--) {
                if (id.equals(mNavMenu.get(i).getId())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getGroupCount() {
            return mNavMenu.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition < 0 || mNavMenu.size() <= groupPosition) {
                return 0;
            }
            return mNavMenu.get(groupPosition).mSubmenu.size();
        }

        @Override
        public MenuItem getGroup(int groupPosition) {
            if (groupPosition < 0 || mNavMenu.size() <= groupPosition) {
                return null;
            }
            return mNavMenu.get(groupPosition);
        }

        @Override
        public MenuItem getChild(int groupPosition, int childPosition) {
            if (groupPosition < 0 || mNavMenu.size() <= groupPosition) {
                return null;
            }
            List<MenuItem> menu = mNavMenu.get(groupPosition).getSubmenu();
            if (childPosition < 0 || menu.size() <= childPosition) {
                return null;
            }
            return menu.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
        }

        /**
         * Positions double as ids, which shift whenever onUserStatusChanged inserts or removes
         * items.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Active groups use the parent layout with icon and a highlight or plain background; a
            // null or inactive group gets the header layout, which updateView hides when the group
            // is null.
            final MenuItem parentItem = getGroup(groupPosition);

            if (parentItem != null && parentItem.isActive()) {
                View view = mInflater.inflate(R.layout.nav_item_parent, parent, false);
                if (view == null) {
                    throw new IllegalStateException();
                }
                if (parentItem.isSelected()) {
                    view.setBackgroundResource(R.color.telekom_highlight);
                } else {
                    view.setBackgroundResource(R.drawable.navmenu_parent_off);
                }
                ImageView imageView = (ImageView) view.findViewById(R.id.navitem_icon);
                imageView.setImageBitmap(parentItem.getIcon());
                updateView((TextView) view.findViewById(R.id.navitem_text), parentItem, isExpanded);
                return view;
            }
            return updateView((TextView) mInflater.inflate(R.layout.nav_item_header, parent, false), parentItem, isExpanded);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            MenuItem childItem = getChild(groupPosition, childPosition);
          // The selected child gets its own layout instead of a changed background.
          TextView flag = !childItem.isSelected() ? (TextView) mInflater.inflate(R.layout.nav_item_child, parent, false) : (TextView) mInflater.inflate(R.layout.nav_item_child_selected, parent, false);
            return updateView(flag, childItem, false);
        }

        /**
         * A null item hides the view; otherwise the arrow shows only for items that have a
         * submenu, a collapse arrow when expanded and an expand arrow when not, and children are
         * always passed false.
         */
        private View updateView(TextView v, MenuItem item, boolean isExpanded) {
            if (item == null) {
                v.setVisibility(View.GONE);
                return v;
            }
            final Resources resources = mContext.getResources();
            Drawable arrow = item.mSubmenu.isEmpty() ? null : isExpanded ? resources.getDrawable(R.drawable.ic_navigation_collapse) : resources.getDrawable(R.drawable.ic_navigation_expand);
            v.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
            v.setVisibility(View.VISIBLE);
            v.setText(item.mTitle);
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Only an upper bound is checked on both indices.
            if (mNavMenu.size() <= groupPosition) {
                return false;
            }
            return mNavMenu.get(groupPosition).mSubmenu.size() > childPosition;
        }

    }










    /**
     * The host activity receives menu clicks and sign-in button clicks through this interface.
     */
    public interface OnMenuItemClickedListener {
        void onMenuItemClicked(View v, String group, String id, String child);

        void onSignInClicked();
    }








    /**
     * Keeps the expand, highlight and last-dispatched-child state and applies it to the list and
     * adapter; the fragment reaches its fields directly.
     */
    private static final class OnNavItemSelectedListener implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
        /**
         * Index of the single expanded group, or -1 when none; expanding one group first collapses
         * the previous one.
         */
        private int mOpenedGroup = -1;
        /**
         * Packed position of the highlighted group, or -1; getPackedPositionGroup(-1) gives -1,
         * for which getGroup returns null.
         */
        private long mParentPosition = -1;
        /**
         * Packed position of the last child reported to the listener; reset to -1 whenever a group
         * is clicked or selection changes.
         */
        private long mChildPosition = -1;
        private final WeakReference<NavigationFragment> mFragment;
        /**
         * The child drawn as selected, so it can be deselected when another child or a group
         * without submenu is chosen.
         */
        private MenuItem lastSelectedChild = null;
        public OnNavItemSelectedListener(NavigationFragment fragment) {
            //Weak reference! The parent class should be holding the strong reference to NavAdapter and could be destroyed
            mFragment = new WeakReference<NavigationFragment>(fragment);
        }

        /**
         * Returns true for every handled click so ExpandableListView skips its own expand and
         * collapse; false when the fragment is gone or the group does not exist.
         */
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            final NavigationFragment fragment = mFragment.get();
            if (fragment == null) {
                return false;
            }
            final NavAdapter adapter = fragment.mNavAdapter;
            final MenuItem clicked = adapter.getGroup(groupPosition);

            if (clicked == null) {
                return false;
            }
            // Clearing this allows the same child to be dispatched again after any group click.
            mChildPosition = -1;

            // Clicking the open group only collapses it; clicking a closed one collapses the other
            // open group, then either expands it or, for an active leaf, reports the id as the
            // second and the title as the third argument.
            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
                mOpenedGroup = -1;
            } else {
                //if another group is expanded, collapse it
                if (mOpenedGroup > -1 && mOpenedGroup < adapter.getGroupCount()) {
                    parent.collapseGroup(mOpenedGroup);
                }

                if (!clicked.mSubmenu.isEmpty()) {
                    parent.expandGroup(groupPosition);
                    mOpenedGroup = groupPosition;
                } else if (clicked.isActive()) {
                    final OnMenuItemClickedListener listener = fragment.mListener.get();
                    if (listener != null) {
                        listener.onMenuItemClicked(v, clicked.mId, clicked.getTitle(), null);
                    }
                    mOpenedGroup = -1;
                }
                // Scrolls the list so the clicked group is shown, including for inactive items.
                parent.setSelectedGroup(groupPosition);
            }

            // Only leaf groups move the highlight; groups with a submenu keep the previous
            // highlight until a child is chosen.
            if(clicked.getSubmenu().isEmpty()){
                // empty the last selected child if reference is there so that it will unselect
                if(lastSelectedChild !=null){
                    lastSelectedChild.setSelected(false);
                    lastSelectedChild = null;
                }
                setHighlightedPosition(adapter, groupPosition, clicked);
            }

            return true;
        }

        /**
         * Programmatic selection used by setSelectedMenuItem: expands the item if it has a submenu
         * and highlights it, without notifying the listener; null or inactive items are ignored.
         */
        public void setSelectedItem(ExpandableListView parent, NavAdapter adapter, int position) {
            final MenuItem clicked = adapter.getGroup(position);
            if (clicked == null || !clicked.isActive()) {
                return;
            }

            //if another group is expanded, collapse it
            if (mOpenedGroup > -1 && mOpenedGroup < adapter.getGroupCount()) {
                parent.collapseGroup(mOpenedGroup);
            }
            mChildPosition = -1;
            if (clicked.mSubmenu.isEmpty()) {
                mOpenedGroup = -1;
            } else {
                parent.expandGroup(position);
                mOpenedGroup = position;
            }
            parent.setSelectedGroup(position);
            setHighlightedPosition(adapter, position, clicked);
        }

        /**
         * Collapses the open group and drops the group highlight; a selected child keeps its flag.
         */
        public void clearSelection(ExpandableListView parent, NavAdapter adapter) {
            if (mOpenedGroup > -1 && mOpenedGroup < adapter.getGroupCount()) {
                parent.collapseGroup(mOpenedGroup);
            }
            setHighlightedPosition(adapter, -1, null);
            mChildPosition = -1;
            mOpenedGroup = -1;
        }

        /**
         * Unselects the old group only when it differs from the new position, so re-highlighting
         * the same group does not flicker.
         */
        private void setHighlightedPosition(NavAdapter adapter, int position, MenuItem item) {
            // Example: mParentPosition of -1 gives old -1, and getGroup(-1) returns null, so
            // nothing is unselected.
            final int old = ExpandableListView.getPackedPositionGroup(mParentPosition);
            if (old != position) {
                final MenuItem old2 = adapter.getGroup(old);
                if (old2 != null) {
                    old2.setSelected(false);
                }
            }
            // A null item clears the highlight; inactive items and items with a submenu leave
            // mParentPosition and the old highlight state as they are.
            if (item == null) { //inactive item clicked
                mParentPosition = -1;
            } else if (!item.isActive() || !item.getSubmenu().isEmpty()) { //submenu clicked -> doesn't matter, it will not be highlighted.
            } else {
                item.setSelected(true);
                mParentPosition = ExpandableListView.getPackedPositionForGroup(position);
            }
            // Redraws in every case, since selection flags may have changed above.
            adapter.notifyDataSetChanged();
        }

        /**
         * Marks the child selected and redraws, then reports it only if it is active and differs
         * from the last dispatched child.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            final NavigationFragment fragment = mFragment.get();
            if (fragment == null) {
                return false;
            }
            final NavAdapter adapter = fragment.mNavAdapter;
            final MenuItem parentItem = adapter.getGroup(groupPosition);
            final MenuItem child = adapter.getChild(groupPosition, childPosition);
            if (parentItem == null || child == null) {
                return false;
            }

            child.setSelected(true);
            if(lastSelectedChild !=null && lastSelectedChild != child){
                lastSelectedChild.setSelected(false);
            }
            lastSelectedChild = child;
            adapter.notifyDataSetChanged();
            // Only the child index is compared: after child 2 of any group is dispatched, another
            // click on a child at index 2 is not reported until a group click, setSelectedItem or
            // clearSelection resets mChildPosition.
            final int oldChildPosition = ExpandableListView.getPackedPositionChild(mChildPosition);
            final OnMenuItemClickedListener listener = fragment.mListener.get();


            if (listener != null && child.isActive() && childPosition != oldChildPosition) {

                // The reported title is the child title, a space and the parent title, except for
                // two specific parent titles, where it is the child title alone.
                String combinedTitle = child.getTitle()+ " " + parentItem.getTitle();
                if(parentItem.getTitle().equalsIgnoreCase("HBO GO")  || parentItem.getTitle().equalsIgnoreCase("HBO Max")){
                    combinedTitle = child.getTitle();
                }

                listener.onMenuItemClicked(v, parentItem.mId, combinedTitle, child.getId());
                // getCategory never returns null, so every dispatched child overwrites
                // mchildTitle, with an empty string if it had no category name.
                if(child.getCategory() != null){
                    mchildTitle = child.getCategory();
                }

                // The parent has a submenu, so setHighlightedPosition only unselects a different
                // previously highlighted group without highlighting this one.
                mChildPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                setHighlightedPosition(adapter, groupPosition, parentItem);
            }


            return true;
        }
    }

    /*******************************************************************
     * Fragment implementation
     */

    private OnNavItemSelectedListener mNavListener;
    /**
     * Null until buildNavigation's callback runs, so every method that uses it checks for null
     * first.
     */
    private NavAdapter mNavAdapter;
    private View mBtnSignin;
    private UserManager mUserManager;
    /**
     * Held weakly so the fragment does not keep the activity alive.
     */
    private WeakReference<OnMenuItemClickedListener> mListener;
    /**
     * Returns the category name of the last dispatched submenu child, or null if none was
     * dispatched since the class was loaded.
     */
    public static String getcategoryTitle(){
        return mchildTitle;
    }


    private ApplicationPreferences applicationPreferences = new ApplicationPreferences();
    /**
     * Synchronized and writing both volatile fields so the icon size is seen consistently by icon
     * fetch callbacks.
     */
    private static synchronized void initializeIconDimensions(Resources resources) {
        sIconHeight = sIconWidth = resources.getDimensionPixelSize(R.dimen.navitem_icon_dimen);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes sign-in state on each resume in case it changed while the fragment was hidden.
        updateNavMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Icon dimensions must be set before any MenuItem is built, because MenuItem passes them
        // to fetchImageBitmap.
        initializeIconDimensions(getResources());
        mUserManager = UserManager.getInstance(getActivity());
        // From here on, each UserManager notification calls update, which reruns updateNavMenu.
        mUserManager.addObserver(this);
        mConfigManager = ConfigurationsManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_navigation, container, false);
        if (view == null) {
            throw new IllegalArgumentException("The navigation menu is unexpectedly invalid");
        }

        mBtnSignin = view.findViewById(R.id.btn_signin);
        mBtnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnMenuItemClickedListener listener = mListener.get();
                if (listener != null) {
                    listener.onSignInClicked();
                }
                // Refreshed right away, even though the sign-in outcome may arrive later through
                // the observer.
                updateNavMenu();
            }
        });

        // At this point the adapter is still null, so only the sign-in button text and icon are
        // set.
        updateNavMenu();
        // The adapter and click listener are created only when the menu list arrives, which may be
        // after this method returns.
        buildNavigation(new Callback<List<MenuItem>>() {
            @Override
            public void execute(List<MenuItem> arg) {
                final ExpandableListView list = (ExpandableListView) view.findViewById(R.id.nav_list);
                mNavListener = new OnNavItemSelectedListener(NavigationFragment.this);
                mNavAdapter = new NavAdapter(getActivity(), inflater, arg);
                list.setAdapter(mNavAdapter);
                list.setOnGroupClickListener(mNavListener);
                list.setOnChildClickListener(mNavListener);

                // Items with a remote image URL get the adapter reference and a Picasso load into
                // their target; the others rely on fetched or default icons.
                for (MenuItem x : mNavAdapter.mNavMenu) {
                    if(TextUtils.isEmpty(x.getmUrl())){
                        continue;
                    }
                    x.setNav(mNavAdapter);
                    Picasso.with(getActivity())
                            .load(x.getmUrl())
                            .into(x.target);
                }

            }
        });


        return view;
    }


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails fast if the activity cannot receive menu callbacks.
        if (!(activity instanceof OnMenuItemClickedListener)) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " does not implement " + OnMenuItemClickedListener.class.getSimpleName());
        }
        mListener = new WeakReference<OnMenuItemClickedListener>(((OnMenuItemClickedListener) activity));
    }

    @Override
    public void onDestroy() {
        // Must mirror addObserver in onCreate so UserManager stops calling a destroyed fragment.
        mUserManager.deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        Log.d("NIK","UPDATE");
        Log.d("NavigationFragment", "updateNavMenu update");
        // Runs on each UserManager notification, such as login or logout.
        updateNavMenu();
    }

    /*****************************************************
     * Fragment public methods
     */



    public String getSelectedMenuItem() {
        // Returns the id of the highlighted group, or null when nothing is highlighted or the menu
        // is not built yet.
        if (mNavAdapter != null && mNavListener != null) {
            final int position = ExpandableListView.getPackedPositionGroup(mNavListener.mParentPosition);
            final MenuItem parent = mNavAdapter.getGroup(position);
            if (parent != null) {
                return parent.getId();
            }
        }
        return null;
    }

    /**
     * Does nothing before the menu is built; an unknown or empty id clears the current selection
     * instead.
     */
    public void setSelectedMenuItem(String id) {
        if (mNavAdapter != null && mNavListener != null) {
            final int position = mNavAdapter.getItemPosition(id);
            if (position != -1) {
                mNavListener.setSelectedItem((ExpandableListView) getView().findViewById(R.id.nav_list), mNavAdapter, position);
            } else {
                mNavListener.clearSelection((ExpandableListView) getView().findViewById(R.id.nav_list), mNavAdapter);
            }

        }
    }


    /**
     * Sets the sign-in button to the username or the translated sign-in label, fetches its icon,
     * and, once the menu exists, applies login state and re-finds the highlighted group's new
     * index.
     */
    private void updateNavMenu() {
        String signinText = null;

        final boolean isUserLoggedIn = mUserManager.isUserLoggedIn();
        Log.d("NIK","ISUERSLOGGEDIN: " + isUserLoggedIn);

        if (isUserLoggedIn) {
            signinText = mUserManager.getUsername();
        } else {
            signinText = mConfigManager.getTranslation(R.string.nav_btn_signin);
        }

        ((TextView) mBtnSignin.findViewById(R.id.navitem_text)).setText(signinText);

        // A null result falls back to the bundled sign-in drawable when the activity is still
        // attached.
        mConfigManager.fetchImageBitmap("asset_img_menu_signIn", new Callback<Bitmap>() {
            @Override
            public void execute(Bitmap arg) {
                if (arg != null){
                    Log.d("NavigationFragment","response for signIn Icon success");
                    ((ImageView) mBtnSignin.findViewById(R.id.navitem_icon)).setImageBitmap(arg);
                }else {
                    Log.d("NavigationFragment","response for signIn Icon is null");
                    if(getActivity() != null && getActivity().getResources() != null) {
                        ((ImageView) mBtnSignin.findViewById(R.id.navitem_icon)).setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.asset_img_menu_signin));
                    } else {
                        Log.d("NavigationFragment","response for signIn Icon success");
                        ((ImageView) mBtnSignin.findViewById(R.id.navitem_icon)).setImageBitmap(arg);
                    }
                }
            }
        },sIconWidth,sIconHeight);

        if (mNavAdapter != null) {
            final int position = ExpandableListView.getPackedPositionGroup(mNavListener.mParentPosition);
            // The highlighted item object is captured before the list changes, since inserts or
            // removals shift indices.
            final MenuItem parent = (position < mNavAdapter.mNavMenu.size()) ? mNavAdapter.mNavMenu.get(position) : null;
            mNavAdapter.onUserStatusChanged(isUserLoggedIn);
            // find and update the selected parent position
            long childPosition = -1;
            // MenuItem does not override equals, so this finds the same object: Recordings
            // highlighted at 5 moves to 7 after login inserts two items, and mParentPosition
            // becomes the packed form of 7; a removed item leaves it at -1.
            for (int i = 0; i < mNavAdapter.mNavMenu.size(); ++i) {
                if (Objects.equal(parent, mNavAdapter.mNavMenu.get(i))) {
                    childPosition = ExpandableListView.getPackedPositionForGroup(i);
                    break;
                }
            }
            mNavListener.mParentPosition = childPosition;
        }
    }

    /**
     * Fetches the menu root category and builds the list in its callback, which then passes it to
     * the given callback.
     */
    private void buildNavigation(final Callback<List<MenuItem>> callback) {
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        final List<MenuItem> items = new ArrayList<MenuItem>();
        VODManager manager = new VODManager(getActivity());
        // Runs on the VODManager response or with a placeholder root after an error; the menu
        // callback is called only when the result is non-null.
        final Callback<MediaCategory> onMenuRoot = new Callback<MediaCategory>() {
            @Override
            public void execute(MediaCategory result) {
                final MenuItem home = new MenuItem(MenuId.HOME, mConfigManager,cm.getTranslation(R.string.menu_home), "asset_img_menu_home");
                final MenuItem movies = new MenuItem(MenuId.MOVIES,mConfigManager,cm.getTranslation(R.string.menu_movies),"asset_img_menu_movie");
                // The Movies submenu comes from the movie root category held by
                // InitializationManager, not from the menu root response.
                movies.setSubmenu(getActivity(), InitializationManager.getInstance().getCategory(cm.getMovieRootCategory()));

                // An empty root, as on a failed request, gives the menu without dynamic categories.
                if(result != null){
                    // Each root category becomes a group whose id is its English title and whose
                    // label follows the same locale rule as submenu titles.
                    for (MediaCategory category : result.getCategories()) {

                        String title = null;
                        if("en".equalsIgnoreCase(applicationPreferences.getLocale().getLanguage())){
                            title = category.getTitleEnglish();
                        }else {
                            title = category.getTitle();
                        }
                        MenuItem menuItem = null;
                        // A category with images uses the first image URL, loaded later by
                        // Picasso; otherwise the generic movie asset name is fetched.
                        if (category.getImages() != null && category.getImages().size() > 0) {
                            menuItem = new MenuItem(category.getTitleEnglish(), title, category.getImages().get(0).getUrl(),true);

                        } else {
                            menuItem = new MenuItem(category.getTitleEnglish(), mConfigManager,title, "asset_img_menu_movie");
                        }
                        // Each dynamic group gets its subcategories as children, dropping those
                        // with empty titles.
                        menuItem.setSubmenu(getActivity(), category);
                        items.add(menuItem);
                    }

                    List<MenuItem> menuList = new ArrayList<MenuItem>();

                    // add home by default
                    menuList.add(home);
                    menuList.add(new MenuItem(MenuId.ON_NOW, mConfigManager,cm.getTranslation(R.string.menu_onnow), "asset_img_menu_onNow"));
                    menuList.add(new MenuItem(MenuId.GUIDE, mConfigManager,cm.getTranslation(R.string.menu_guide), "asset_img_menu_tvListing"));
                    menuList.add(movies);
                    menuList.addAll(items);
                    // Favorites and Rentals are added only for a logged-in user;
                    // onUserStatusChanged adds or removes them later.
                    if(mUserManager.isUserLoggedIn()){
                        menuList.add(new MenuItem(MenuId.FAVORITES,mConfigManager,cm.getTranslation(R.string.menu_favorites),"asset_img_menu_favorite"));
                        menuList.add(new MenuItem(MenuId.RENTALS,mConfigManager,cm.getTranslation(R.string.menu_rentals),"asset_img_menu_rental"));
                    }
                    menuList.add(new MenuItem(MenuId.RECORDINGS,mConfigManager,cm.getTranslation(R.string.menu_recordings),"asset_img_menu_recordings"));
                    menuList.add(new MenuItem(MenuId.SETTINGS,mConfigManager,cm.getTranslation(R.string.menu_settings),"asset_img_menu_setting"));






                    // The list handed over is the one the adapter keeps and edits in place.
                    callback.execute(menuList);
                }


            }
        };
        manager.getCategoryById(getActivity(), cm.getMenuRootCategory(), onMenuRoot, new Callback<AbstractTVEError>() {
            @Override
            public void execute(AbstractTVEError arg) {
                // On error the root id with an empty title and null third argument is passed on as
                // the result.
                onMenuRoot.execute(new MediaCategory(cm.getMenuRootCategory(), "", null));
            }
        });

    }


}
