/*
 * Keeps a stack of navigation entries, each a MainScreen value or a Fragment instance, and keeps
 * the host activity's fragment containers in step with it. To place a fragment, navigation methods
 * go through attachFragment and emplaceFragment, which replace a container's content in one
 * committed transaction. They then push or pop stack entries and report the changed frame to the
 * activity through FrameListener. The activity is held only weakly, so any step that needs it
 * fails softly once it is gone. Only content-frame screens and pushed fragments enter the stack,
 * and the stack can be written to and restored from a Parcel.
 */
package net.drarefen.transaction.tools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Stack;

import net.drarefen.common.ui.BaseActivity;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.BaseFragment;

import unnamed.DeviceUtils;

//+------------------------------------------------------------------+
//| Fragment router. Moves between screens. Holds a WeakReference    |
//| to Activity for navigation operations.                           |
//+------------------------------------------------------------------+
public class FragmentRouter implements Parcelable, View.OnClickListener
{
   /**
    * The host activity implements this to learn which container id has just received a fragment.
    * notifyFrame skips the call when the activity does not implement it.
    */
   public interface FrameListener { void onFrameSelected(int frameId); }

   /**
    * Holds only MainScreen values or Fragment objects, which pushEntry enforces. The bottom entry
    * is the root that showRoot returns to.
    */
   private final Stack<Object> backStack = new Stack<>();
   /**
    * Held weakly so the router does not keep the activity from being collected. It starts out
    * empty, and the Parcel constructor leaves it empty.
    */
   private WeakReference<Activity> activityRef = new WeakReference<>(null);
   /**
    * Used on tablets only. It is true while the right frame shows the chart, and then showScreen
    * does not re-show the chart for each left-frame screen.
    */
   private boolean chartOnRight = false;

   //+------------------------------------------------------------------+
   //| Constructor                                                      |
   //+------------------------------------------------------------------+
   public FragmentRouter(final Activity activity)
   {
      activityRef = new WeakReference<>(activity);
      //---
      MainScreen firstFragment = MainScreen.QUOTES;
      // Settings holds the name of the last root screen, stored by showScreen. A missing name
      // makes valueOf throw NullPointerException, and an unknown name makes it throw
      // IllegalArgumentException; either way QUOTES is kept.
      try { firstFragment = MainScreen.valueOf(Settings.getString("UI.FirstFragment", null)); }
      catch (Throwable ex) { /* No need to log */ }

      // The restored screen must be a root screen, and on tablets it must also live in the main
      // content frame. Otherwise QUOTES is used.
      if (firstFragment == null || !firstFragment.isAddToBackStack() || (DeviceUtils.isTablet() && firstFragment.containerId != R.id.content))
         firstFragment = MainScreen.QUOTES;
      pushEntry(firstFragment);
   }

   //+------------------------------------------------------------------+
   //| Push entry onto back stack                                       |
   //+------------------------------------------------------------------+
   private void pushEntry(final Object obj)
   {
      // Anything other than a Fragment or a MainScreen is a programming error and throws.
      if (obj == null || !(obj instanceof Fragment || obj instanceof MainScreen))
         throw new IllegalArgumentException("You are trying to add a trash to the backstack [" + (obj == null ? "null" : obj.toString()) + "]");
      // A screen bound to any container other than the main content frame is silently kept off the
      // stack, so back never returns to it.
      if (obj instanceof MainScreen && ((MainScreen) obj).containerId != R.id.content)
         return;
      backStack.push(obj);
   }

   //+------------------------------------------------------------------+
   //| Place fragment in container                                      |
   //+------------------------------------------------------------------+
   private boolean attachFragment(final Fragment fragment, final int containerId, final Bundle args)
   {
      if (fragment == null)
      {
         Journal.add("Router", "Fragment is null");
         return false;
      }
//---
      if (fragment.isAdded())
         return true;
//---
      Activity activity = activityRef.get();
      if (activity == null || activity.isFinishing() || activity.isDestroyed())
      {
         Journal.add("Router", "Activity has been destroyed");
         return false;
      }
//---
      final FragmentManager manager = getFragmentManager();
      if (manager == null)
      {
         Journal.add("Router", "FragmentManager is null");
         return false;
      }
//---
      try { fragment.setArguments(args); } //-- may throw IllegalStateException
      catch (IllegalStateException ex) { Journal.add("Router", "Can not set fragment arguments. Messagee = " + ex.getMessage()); }
      emplaceFragment(containerId, fragment);
      // Theming runs only after the transaction, so the toolbar and status bar colors match the
      // fragment now shown.
      applyFragmentTheme(fragment);
      return true;
   }

   //+------------------------------------------------------------------+
   //| Fragment manager transaction                                     |
   //+------------------------------------------------------------------+
   private synchronized void emplaceFragment(int containerId, Fragment newFragment)
   {
      // The method is synchronized, so only one thread at a time can run a transaction through
      // this router.
      final FragmentManager manager = getFragmentManager();
      if (manager == null)
         return;

      // Checked again here because showCurrent and popFragment call this method directly, without
      // going through attachFragment's check.
      if (newFragment.isAdded()) //-- double check here - for right frame
         return;
//---
      String tag = null;
      // The tag is the screen title or the dialog tag, so the manager can find the fragment by tag
      // later. Other fragment types get a null tag.
      if (newFragment instanceof BaseFragment)
         tag = ((BaseFragment) newFragment).getScreenTitle();
      else
         if (newFragment instanceof BaseDialogFragment)
            tag = ((BaseDialogFragment) newFragment).getFragmentTag();
      try
      {
         // commitAllowingStateLoss lets the switch happen even after the activity has saved its
         // state. executePendingTransactions applies it at once, so isAdded is already true when
         // this returns.
         manager.beginTransaction().replace(containerId, newFragment, tag).commitAllowingStateLoss();
         manager.executePendingTransactions();
      }
      catch (IllegalStateException ex) { Journal.debug("FragmentRouter.emplaceFragment IllegalStateException: " + ex.getMessage() + " tag=" + tag + " frame=" + containerId); }
      catch (Exception ex) { Journal.debug("FragmentRouter.emplaceFragment Exception: " + ex.getMessage() + " tag=" + tag + " frame=" + containerId); }
   }

   //+------------------------------------------------------------------+
   //| Notify listener activity about frame selection                   |
   //+------------------------------------------------------------------+
   private void notifyFrame(int frameId)
   {
      final Activity activity = activityRef.get();
      // instanceof is false for null, so a collected activity is simply skipped.
      if (activity instanceof FrameListener)
         ((FrameListener) activity).onFrameSelected(frameId);
   }

   //+------------------------------------------------------------------+
   //| Apply status bar color for given color resource id               |
   //+------------------------------------------------------------------+
   private void applyStatusBarColor(final Activity activity, final int themeResourceId)
   {
      // Status bar color can be set only from API 21 on, and tablets are left unchanged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !DeviceUtils.isTablet())
      {
         try { activity.getWindow().setStatusBarColor(activity.getResources().getColor(themeResourceId)); }
         catch (NullPointerException | IllegalStateException | Resources.NotFoundException ex) { /* No need to log */ }
      }
   }

   //+------------------------------------------------------------------+
   //| Clear back stack                                                 |
   //+------------------------------------------------------------------+
   public void clearStack() { backStack.clear(); }

   //+------------------------------------------------------------------+
   //| Peek at top entry of back stack (safe)                           |
   //+------------------------------------------------------------------+
   public Object peekEntry()
   {
      // An empty stack gives null here instead of EmptyStackException. showScreen compares against
      // this result to avoid pushing the same screen twice.
      try { return backStack.peek(); }
      catch (NullPointerException | EmptyStackException | IllegalArgumentException ex) { return null; }
   }

   //+------------------------------------------------------------------+
   //| Get fragment manager from activity WeakReference                 |
   //+------------------------------------------------------------------+
   public FragmentManager getFragmentManager()
   {
      final Activity activity = activityRef.get();
      // Returns null once the activity has been collected, and every caller checks for that.
      return activity != null ? activity.getFragmentManager() : null;
   }

   //+------------------------------------------------------------------+
   //| Forward intent to current fragment                               |
   //+------------------------------------------------------------------+
   public void forwardIntent(Intent intent)
   {
      // Only a BaseFragment on top receives the intent. For any other fragment, or an empty stack,
      // the intent is dropped.
      final Fragment fragment = currentFragment();
      if (fragment != null && fragment instanceof BaseFragment)
         ((BaseFragment) fragment).onNewIntent(intent);
   }

   //+------------------------------------------------------------------+
   //| Check if current fragment handles back internally                |
   //+------------------------------------------------------------------+
   public boolean handleBack()
   {
      final Fragment fragment = currentFragment();
      // True means the top fragment handles back itself, as reported by hasCustomBack. It is false
      // when nothing is on top or the top is not a BaseFragment.
      return fragment != null && fragment instanceof BaseFragment && ((BaseFragment) fragment).hasCustomBack();
   }

   //+------------------------------------------------------------------+
   //| Get current visible fragment from back stack top                 |
   //+------------------------------------------------------------------+
   public Fragment currentFragment()
   {
      try
      {
         // A MainScreen entry is resolved through getFragment(false), and a Fragment entry is
         // returned as is. An empty stack ends in the catch and gives null.
         final Object entry = backStack.peek();
         if (entry instanceof MainScreen)
            return ((MainScreen) entry).getFragment(false);
         else
            if (entry instanceof Fragment)
               return (Fragment) entry;
      }
      catch (NullPointerException | EmptyStackException ex) { /* No need to log */ }
      return null;
   }

   //+------------------------------------------------------------------+
   //| Pop current screen and show new one                              |
   //+------------------------------------------------------------------+
   public boolean popAndNavigate(final MainScreen screen, final Bundle args)
   {
      try
      {
         // The fragment being left gets onShowing before it is removed, the same as in
         // popFragment.
         final Fragment currentFragment = currentFragment();
         if (currentFragment != null && currentFragment instanceof BaseFragment)
            ((BaseFragment) currentFragment).onShowing();
         // On an empty stack pop throws. That is caught, and the new screen is still shown.
         backStack.pop();
         currentFragment();
      }
      catch (EmptyStackException ex) { /* No need to log */ }
      // showScreen pushes the new screen when it belongs to the content frame, so the net effect
      // is to replace the top entry.
      return showScreen(screen, args);
   }

   //+------------------------------------------------------------------+
   //| Rewind stack to specific screen                                  |
   //+------------------------------------------------------------------+
   public boolean rewindTo(final MainScreen screen)
   {
      try
      {
         Fragment fragment = null;
         MainScreen ms = null;
         Object constructed;
         // Pops until the top is the very same object as screen, and empties the stack if it is
         // never found. Example: with [QUOTES, A, B] and screen QUOTES, B and A are popped, and
         // then QUOTES is shown.
         while (backStack.size() > 0)
         {
            constructed = backStack.peek();
            if (screen == constructed)
            {
               if (constructed instanceof MainScreen)
                  ms = (MainScreen) constructed;
               if (constructed instanceof Fragment)
                  fragment = (Fragment) constructed;
               break;
            }
            else
            {
               backStack.pop();
            }
         }
         if (fragment != null)
            return pushFragment(fragment, null);
         else
         {
            // When the screen was found, showScreen sees it already on top and does not push it
            // again, unless it is a root screen, which clears the stack and is pushed back. When
            // it was not found, it is shown fresh on the empty stack.
            if (ms != null)
               return showScreen(ms, null);
            else
               return showScreen(screen, null);
         }
      }
      catch (ArrayIndexOutOfBoundsException | NullPointerException ex)
      {
         Journal.add("Router", "unable to rewind root fragment");
         return false;
      }
   }

   //+------------------------------------------------------------------+
   //| Click handler - pops current fragment                            |
   //+------------------------------------------------------------------+
   @Override
   public void onClick(View v) { popFragment(null); }

   //+------------------------------------------------------------------+
   //| Apply theme colors to toolbar and status bar based on fragment   |
   //+------------------------------------------------------------------+
   public void applyFragmentTheme(Fragment fragment)
   {
      if (fragment == null)
         return;
      // These defaults are used on tablets and for fragments that are neither a BaseFragment nor a
      // BaseDialogFragment.
      int theme = R.drawable.actionbar_background;
      int statusBarTheme = R.color.nav_bar_background;
      try
      {
         if (!DeviceUtils.isTablet())
         {
            if (fragment instanceof BaseFragment)
            {
               // On phones, the fragment supplies its own toolbar drawable and status bar color
               // resource.
               theme = ((BaseFragment) fragment).getActionBarBackground();
               statusBarTheme = ((BaseFragment) fragment).getNavBarColor();
            }
            if (fragment instanceof BaseDialogFragment)
            {
               theme = ((BaseDialogFragment) fragment).getActionBarBackground();
               statusBarTheme = ((BaseDialogFragment) fragment).getNavBarColor();
            }
         }
         final Activity activity = activityRef.get();
         // Only a BaseActivity has the toolbar to recolor. A NullPointerException raised here is
         // caught below and ignored.
         if (activity instanceof BaseActivity)
         {
            ((BaseActivity) activity).getToolbar().setBackgroundResource(theme);
            applyStatusBarColor(activity, statusBarTheme);
         }
      }
      catch (NullPointerException | IllegalStateException | Resources.NotFoundException ex) { /* No need to log */ }
   }

   //+------------------------------------------------------------------+
   //| Show current fragment from back stack top                        |
   //+------------------------------------------------------------------+
   public void showCurrent()
   {
      // There is nothing to show, but the activity is still told that the content frame is
      // current.
      if (backStack.empty())
      {
         notifyFrame(R.id.content);
         return;
      }
      int containerId = R.id.content;
      try
      {
         final Object entry = backStack.peek();
         if (entry instanceof MainScreen)
         {
            final MainScreen screen = (MainScreen) entry;
            final Fragment frag = screen.getFragment(false);
            // A screen's fragment is placed again only when it is not attached. Only then does
            // containerId report the screen's own frame; otherwise the content frame is reported.
            if (!frag.isAdded())
            {
               emplaceFragment(screen.containerId, frag);
               containerId = screen.containerId;
            }
         }
         else
            if (entry instanceof Fragment)
               emplaceFragment(R.id.content, (Fragment) entry);
            else
               if (!DeviceUtils.isTablet())
                  showScreen(MainScreen.QUOTES, null);
      }
      catch (RuntimeException ex) { Journal.debug("Router", "show fragment failed [" + ex.toString() + "]"); return; }
      // Reached only when no RuntimeException occurred. The failure path returns without notifying
      // the activity.
      notifyFrame(containerId);
   }

   //+------------------------------------------------------------------+
   //| Push new fragment onto back stack                                |
   //+------------------------------------------------------------------+
   public boolean pushFragment(Fragment fragment, Bundle args)
   {
      // The stack and the listener change only after the fragment is actually placed. A failed
      // attach leaves both untouched.
      if (!attachFragment(fragment, R.id.content, args))
         return false;
      pushEntry(fragment);
      notifyFrame(R.id.content);
      return true;
   }

   //+------------------------------------------------------------------+
   //| Show screen by type                                              |
   //+------------------------------------------------------------------+
   public boolean showScreen(MainScreen screen, Bundle args)
   {
      if (screen == null)
         return false;
      // getFragment is told whether arguments were given, and attachFragment then sets those
      // arguments on the fragment it returns.
      final Fragment fragment = screen.getFragment(args != null);
      if (!attachFragment(fragment, screen.containerId, args))
         return false;
      if (backStack != null)
      {
         // A root screen in the main frame starts a new history. The stack is emptied, and the
         // screen's name is saved so the constructor can restore it next time.
         if (screen.isAddToBackStack() && screen.containerId == R.id.content)
         {
            backStack.clear();
            Settings.putString("UI.FirstFragment", screen.name());
         }
         // peekEntry is compared by identity, so showing the top screen again does not duplicate
         // it. pushEntry still drops screens that are outside the content frame.
         if (screen != peekEntry())
            pushEntry(screen);
      }
      // On tablets, a right-frame screen records whether it is the chart. Left-frame screens other
      // than bottom-frame ones and the listed list screens show CHART through a recursive call,
      // unless the chart is already on the right. If CHART lives in the right frame, that call
      // sets chartOnRight and stops further repeats.
      if (DeviceUtils.isTablet()) //-- two frames scheme
      {
         if (screen.containerId == R.id.content_right) //-- chart only on right
            chartOnRight = screen == MainScreen.CHART;
         else //-- other screens not in right frame
            if (screen.containerId == R.id.content_bottom || screen == MainScreen.NEWS_LIST
                     || screen == MainScreen.CHAT_DIALOGS || screen == MainScreen.NEWS_CATEGORIES || chartOnRight) //-- skip condition heree
               ;
            else //-- obvious on left frame only - show chart on right
               showScreen(MainScreen.CHART, null);
      }
      // The newly shown fragment receives onHiding here, while fragments being left receive
      // onShowing.
      if (fragment instanceof BaseFragment)
         ((BaseFragment) fragment).onHiding();
      notifyFrame(screen.containerId);
      return true;
   }

   //+------------------------------------------------------------------+
   //| Pop current fragment and show previous                           |
   //+------------------------------------------------------------------+
   public boolean popFragment(Object parentFragment)
   {
      Fragment visibleFragment;
      try
      {
         visibleFragment = currentFragment();
         // With a non-null parentFragment, only that fragment can pop itself, and only while it is
         // on top. Passing null pops whatever is visible, which is what onClick does.
         if (visibleFragment != parentFragment && parentFragment != null)
            return false;
         // The root always stays: a stack of one entry or none refuses to pop.
         if (backStack.size() <= 1)
            return false;
         if (visibleFragment != null && visibleFragment instanceof BaseFragment)
            ((BaseFragment) visibleFragment).onShowing();
         backStack.pop();
         // The new top is resolved after the pop, and its entry type decides the container used
         // below.
         visibleFragment = currentFragment();
      }
      catch (EmptyStackException ex) { return false; }
      final FragmentManager manager = getFragmentManager();
      if (manager == null || visibleFragment == null)
         return false;
      MainScreen ms = null;
      // The stack had more than one entry before the pop, so at least one remains and peek cannot
      // throw.
      Object constructed = backStack.peek();
      if (constructed instanceof MainScreen)
         ms = (MainScreen) constructed;
      if (ms != null)
      {
         emplaceFragment(ms.containerId, visibleFragment);
         notifyFrame(ms.containerId);
      }
      else
      {
         emplaceFragment(R.id.content, visibleFragment);
         notifyFrame(R.id.content);
      }
      return true;
   }

   //+------------------------------------------------------------------+
   //| Show root fragment from back stack                               |
   //+------------------------------------------------------------------+
   public boolean showRoot()
   {
      try
      {
         // Vector.get on an empty stack throws ArrayIndexOutOfBoundsException, which is caught
         // below.
         Object entry = backStack.get(0);
         Fragment fragment = null;
         MainScreen screen = null;
         if (entry instanceof Fragment)
            fragment = (Fragment) entry;
         else
            if (entry instanceof MainScreen)
               screen = (MainScreen) entry;
            else
               return false;
         // Clearing first lets showScreen or pushFragment put the root back as the only entry.
         // Example: with a Fragment F at the bottom, [F, A, B] ends as [F].
         backStack.clear();
         if (screen != null)
            return showScreen(screen, null);
         return pushFragment(fragment, null);
      }
      catch (ArrayIndexOutOfBoundsException | NullPointerException ex) { Journal.add("Router", "unable to show root fragment"); return false; }
   }

   /**
    * Returns 0 because the written data holds no file descriptors.
    */
   @Override
   public int describeContents() { return 0; }

   //+------------------------------------------------------------------+
   //| Parcelable implementation - writes backStack                     |
   //+------------------------------------------------------------------+
   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      if (dest != null)
      {
         // Only the stack entries are written, not the activity reference or chartOnRight. If an
         // entry cannot be marshalled by Parcel, writeList throws a RuntimeException, which is
         // logged here.
         try { dest.writeList(backStack); }
         catch (RuntimeException ex) { Journal.add("Router", "write to parcel error"); }
      }
   }

   //+------------------------------------------------------------------+
   //| Parcelable creator                                               |
   //+------------------------------------------------------------------+
   public static final Parcelable.Creator<FragmentRouter> CREATOR = new Parcelable.Creator<FragmentRouter>()
   {
      @Override
      public FragmentRouter createFromParcel(Parcel in) { return new FragmentRouter(in); }

      @Override
      public FragmentRouter[] newArray(int size) { return new FragmentRouter[size]; }
   };

   //+------------------------------------------------------------------+
   //| Parcelable constructor - restores backStack                      |
   //+------------------------------------------------------------------+
   public FragmentRouter(Parcel in)
   {
      // A restored router keeps an empty activity reference, so the methods that need the activity
      // return false or do nothing. Any failure while reading the list is swallowed.
      if (in != null) //-- read state. if classloader is different, expecting exception here
      {
         if (FragmentRouter.class.getClassLoader() != null)
            try { in.readList(backStack, null); }
            catch (Throwable ex) { /* No need to log */ }
         // If the stack is still empty after reading, the QUOTES fragment is added as its only
         // entry, so currentFragment and showCurrent have something to show.
         try { backStack.peek(); } //-- try to get top fragment
         catch (EmptyStackException ex) { pushEntry(MainScreen.QUOTES.getFragment(false)); } //-- default entry, just in case
      }
   }
}
