/*
 * Shows the news categories panel and lets the user choose between the full category list and the
 * favorites list. Both clickable rows route to onClick, which sets the favorites mode on the panel
 * view and then opens the news list screen. While started, the fragment listens on publisher
 * channel 12 and repaints the panel on the UI thread for each message. onStart first copies the
 * terminal's favorites flag into the view and rebuilds its news, and onStop unsubscribes and
 * rebuilds again.
 */
package net.drarefen.transaction.ui.news.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalNews;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.Publisher;
import net.drarefen.ui.MessageHandler;

import unnamed.NewsCategoriesView;

public class NewsCategoriesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Created in onCreateView and then read by onClick, onStart and the publisher listener, so all
     * three expect the view to exist already.
     */
    private NewsCategoriesView  categoriesView = null;

    public NewsCategoriesFragment() {
        super(2);
    }
    //--- реакция на нажатие
    @Override
    public void onClick(final View view) {
        if(view==null)
            return;
        // Only the two row ids wired in onCreateView are handled, and any other id is ignored. The
        // branches differ only in the flag given to setFavoritesMode, since both open the same
        // news list screen.
        switch(view.getId()) {
            case R.id.layout_categories: { // категории
                categoriesView.setFavoritesMode(false);
                openScreenSimple(MainScreen.NEWS_LIST);
                break;
            }
            case R.id.layout_favorites: {  // избранное
                categoriesView.setFavoritesMode(true);
                openScreenSimple(MainScreen.NEWS_LIST);
                break;
            }
        }
    }
    //--- запрос View на создание UI фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
        //--- форма панели "Категории":
        categoriesView=new NewsCategoriesView(getActivity());
        //--- обработчики нажатия:
        ViewGroup group=categoriesView.findViewById(R.id.layout_favorites);
        // A row missing from the layout is skipped instead of failing, so that row simply stays
        // unclickable.
        if(group!=null)
            group.setOnClickListener(this);
        group=categoriesView.findViewById(R.id.layout_categories);
        if(group!=null)
            group.setOnClickListener(this);
        //--- все что создали - вернем
        return(categoriesView);
    }
    @Override
    public void onStart() {
        super.onStart();
        //--- меняем заголовок:
        disableDrawer();
        setTitle(getString(R.string.categories));
        //--- подписываемся на сообщения издателя
        Publisher.subscribe((short) 12,publisherListener);
        // With no current terminal, the view keeps its previous favorites mode and is only
        // refreshed.
        TerminalNews terminal=Terminal.current();
        if(terminal!=null) {
            //--- обновляем категории:
            categoriesView.setFavoritesMode(terminal.newsNeedFavorites());
            terminal.newsRebuild();
        }
        //--- все теперь актуально:
        categoriesView.refresh();
    }
    //--- вызывается при завершении работы с фрагментом (может быть вызван при свертывании приложения)
    @Override
    public void onStop() {
        super.onStop();
        //--- перестаем обновлять
        Publisher.unsubscribe((short) 12,publisherListener);
        //--- когда выходим - сбросим список новостей
        TerminalNews terminal=Terminal.current();
        if(terminal!=null)
            terminal.newsRebuild();
    }
    //--- слушатель сообщений издателя
    private MessageHandler publisherListener =new MessageHandler() {
        @Override
        public void onMessage(final int msgId, final int flags, final Object object) {
            // After the fragment is detached, getActivity returns null and the message is dropped.
            // Otherwise the refresh is posted with runOnUiThread, so the view is touched only on
            // the UI thread.
            Activity parent = getActivity();
            if(parent != null) {
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        categoriesView.refresh();
                    }
                });
            }
        }
    };
    //--- уникальное имя фрагмента для разных целей
    @Override
    public String getScreenTitle() {
        // A fixed identifier rather than the visible title, which onStart sets from
        // R.string.categories.
        return("news_categories");
    }
}
