/*
 * Displays one news item in a WebView and lets the user step through the news list and toggle the
 * item as a favorite. showNewsAt picks the message by list position and marks it read. It then
 * either loads the body at once or requests it from the terminal while showing a loading page
 * built from a raw header template. The terminal listener on channel 12 reloads the body when
 * messages arrive. loadNewsBody renders HTML directly, converts MHTML on a background thread, or
 * shows anything else as plain text, always with the app's html cache folder as base URL. The
 * loading flag, lastNewsId and the captured message id keep repeat requests and stale render
 * results off the page.
 */
package net.drarefen.transaction.ui.news.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalNews;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MhtmlParser;
import net.drarefen.transaction.types.NewsMessage;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.Publisher;
import net.drarefen.ui.MessageHandler;

import unnamed.DeviceUtils;

@SuppressLint("ParcelCreator")
public class NewsFragment extends BaseFragment {
    //--- кэш загруженной шапки HTML
    private static String          cachedHeader            = null;
    //--- новость для отображения
    private NewsMessage            message                 = null;
    //--- обработчик преобразования страниц из MHTML в собственно HTML
    private final MhtmlParser      htmlProcessor           = new MhtmlParser();
    //--- номер новости в списке для отображения
    private int                    position                = -1;
    //--- объект для отображения страницы
    private WebView                webView                 = null;
    //--- флаг загрузки страницы
    private boolean                loading                 = false;
    //--- идентификатор последней показанной новости
    private long                   lastNewsId              = 0;
    //--- флаг избранной новости
    private boolean                isFavorite              = false;
    //--- поток для рендеринга новостной страницы
    private Thread                 renderThread            = null;

    public NewsFragment() {
        super(2);
    }
    //--- слушатель сообщений терминала
    private MessageHandler terminalListener =new MessageHandler() {
        @Override
        public void onMessage(final int message_id,final int param,final Object ref) {
            // Every message on the subscribed channel reloads the current message's body, whatever
            // its id or parameters. A body that is still null falls through to the header page in
            // loadNewsBody, unless a load is in progress.
            TerminalNews terminal=Terminal.current();
            if(terminal==null || message==null)
                return;
            //--- перезагружаем тело новости:
            loadNewsBody(terminal.newsBodyGetText(message.id));
        }
    };
    //--- отправка сообщения об изменении в избранном
    private void publishFavoriteState() {
        // The flag is written onto the shared NewsMessage object before publishing 1031, so any
        // holder of that same object sees the new favorite state.
        message.isFavorite =isFavorite;
        Publisher.publish(1031);
    }
    //--- запрос адреса каталога для кеша HTML
    private static String getHtmlCacheDir(final Context context) {
        if(context==null)
            return(null);
        //--- имя каталога с кешем приложения:
        File dirContext=context.getCacheDir();
        if(dirContext == null)
            return(null);
        //--- путь к каталогу с HTML:
        String dirFiles=dirContext.getPath()+"/html/";
        //--- помечаем, что каталог удаляется при уничтожении..
        dirContext = new File(dirFiles);
        dirContext.deleteOnExit();
        //--- если такой каталог не существует - создадим
        return dirContext.exists()|| dirContext.mkdir() ? dirFiles : null;
    }
    //--- загрузка шапки страницы
    private String loadHeaderTemplate() {
        // The header lives in a static field shared by all instances, so after one successful read
        // the raw resource is not opened again in this process. A missing activity or resources
        // returns an empty string without caching, so a later call retries.
        if(cachedHeader!=null)
            return cachedHeader;
        Activity activity=getActivity();
        if(activity == null)
            return("");
        Resources resources = activity.getResources();
        if(resources==null)
            return("");
        InputStream in=resources.openRawResource(R.raw.news_header);
        if(in==null)
            return("");
        try {
            // Reads the UTF-8 resource in 2048-char chunks until read returns -1. For example, a
            // 5000-char header takes reads of 2048, 2048 and 904 chars.
            char[] buffer=new char[2048];
            Reader reader=new InputStreamReader(in, "UTF-8");
            StringBuilder string = new StringBuilder();
            while(true) {
                int len = reader.read(buffer);
                if(len < 0)
                    break;
                string.append(buffer, 0, len);
            }
            cachedHeader=string.toString();
        }
        catch(IOException ignore) { // ignore any error and return empty string
            // On a read failure the cache stays null, so this call returns an empty string and the
            // next call tries again.
            cachedHeader = null;
        }
        return cachedHeader != null ? cachedHeader : "";
    }
    //--- загрузка новости
    private void loadNewsBody(final String html) {
        //--- проверим, есть ли страница для загрузки
        Activity activity=getActivity();
        // A missing body, WebView or activity shows the header page without loading text. While a
        // load is in flight (loading is true), the page is left untouched entirely.
        if(html == null || webView == null || loading || activity==null) {
            if(!loading)
                showNewsPage(false);
            return;
        }
        // An empty body likewise gets just the header page.
        if(html.length() == 0) {
            showNewsPage(false);
            return;
        }
        //--- если процесс рендеринга еще выполняется - останавливаем это безобразие
        if(renderThread!=null) {
            // Any earlier MHTML conversion is interrupted and then joined on the calling thread,
            // so at most one render thread is active. An InterruptedException from join is
            // swallowed and the new load proceeds.
            renderThread.interrupt();
            try {
                renderThread.join();
            }
            catch(InterruptedException ignore) {
            }
        }
        // From here on loading stays true. Only showNewsAt and onCreateView reset it, so later
        // calls return early until one of those runs.
        loading=true;
        //--- если страница уже на языке HTML - можно грузить без преобразования
        if(html.regionMatches(true,0,"<html",0,5) || html.regionMatches(true,0,"<!DOCTYPE html",0,14)) {
            //--- можно грузить файл сразу
            String cache = getHtmlCacheDir(getActivity());
            // The prefix tests ignore case, so <HTML or <!doctype html also take this branch. The
            // page is loaded as is, with the cache folder as base so relative file references
            // resolve there.
            webView.clearCache(true);
            webView.loadDataWithBaseURL("file://"+cache,html,"text/html","utf-8",null);
        } else if(html.contains("MIME-Version:") && html.contains("Content-Type:")) {
            //--- создаем и стартуем поток с рендерингом MHTML
            final long newsId = message!=null ? message.id : 0;
            // Bodies containing both MIME-Version: and Content-Type: are treated as MHTML and
            // converted off the UI thread. newsId is captured beforehand. If another item is shown
            // by the time conversion ends, the UI runnable sees a different message.id and
            // discards the result.
            renderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //--- путь к кешу HTML-файлов новостей
                    final String cache = getHtmlCacheDir(getActivity());
                    //--- полученная HTML
                    final String converted = htmlProcessor.convert(html,cache);
                    // The activity is checked again after conversion because the fragment may have
                    // been detached meanwhile, in which case the result is dropped.
                    Activity activity=getActivity();
                    if(activity==null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(message==null || message.id!=newsId)
                                return;
                            webView.clearCache(true);
                            // A null or empty conversion falls back to the header page without the
                            // loading text.
                            if(converted != null && !converted.isEmpty())
                                webView.loadDataWithBaseURL("file://" + cache,converted,"text/html","utf-8",null);
                                else
                                showNewsPage(false);
                        }
                    });
                }
            });
            renderThread.start();
        } else {
            //--- показываем не в формате HTML, а в виде простого текста
            String cache=getHtmlCacheDir(getActivity());
            webView.clearCache(true);
            // Anything that is neither HTML nor MHTML is loaded as text/plain, so markup in it is
            // shown literally.
            webView.loadDataWithBaseURL("file://" + cache,html,"text/plain","utf-8",null);
        }
    }
    //--- показ страницы с сообщением о загрузке
    private void showNewsPage(final boolean reload) {
        // The template's <!--DATE--> and <!--TITLE--> markers are replaced. With reload true,
        // <!--CONTENT--> becomes the centered loading string; otherwise it stays an HTML comment
        // and the body area is empty. Nothing is loaded while message is null.
        String title=loadHeaderTemplate();
        String baseUrl=getHtmlCacheDir(getActivity());
        if(message!=null && title!=null) {
            //--- преобразование времени выхода новости в строку
            String date="";
            try {
                // The time is formatted in UTC with the locale of the message's language, as day,
                // full month name, year and 24-hour time. An IllegalArgumentException from the
                // locale lookup or pattern leaves the date empty.
                Locale locale=LocaleUtils.fromLanguage(message.language);
                DateFormat time_format=new SimpleDateFormat("d MMMM yyyy, HH:mm",locale);
                time_format.setTimeZone(TimeZone.getTimeZone("UTC"));
                //--- получили время
                date=time_format.format(message.time);
            }
            catch(IllegalArgumentException ignore) { // ignore any parse error
            }
            if(date==null)
                date="";
            Activity activity=getActivity();
            if(activity==null)
                return;
            Resources resources=getResources();
            if(resources==null)
                return;
            //--- текст о загрузке
            String text="<p align=\"center\">"+resources.getString(R.string.news_loading)+"</p>";
            //--- заменяем тег заголовка и времени
            String payload=message.payload!=null ? TextUtils.htmlEncode(message.payload) : "";
            // The date and the payload, which serves as the headline, are HTML-escaped first, so
            // characters like < or & appear as text instead of markup.
            String html=title.replace("<!--DATE-->",TextUtils.htmlEncode(date)).replace("<!--TITLE-->",payload);
            //--- при загрузке вставляем в HTML-код сообщение о загрузке
            String pause = reload ? html.replace("<!--CONTENT-->",text): html;
            webView.clearCache(true);
            webView.loadDataWithBaseURL("file://"+baseUrl,pause,"text/html","utf-8",null);
        }
    }
    //--- отмечаем новость как прочитанную
    private void markNewsRead() {
        // Marks the current message read in the terminal. On tablets, the fragment title also
        // switches to the message payload.
        if(message==null)
            return;
        Resources resources=getResources();
        if(resources==null)
            return;
        TerminalNews terminal=Terminal.current();
        if(terminal==null)
            return;
        //--- делаем новость прочитанной
        terminal.setReaded(message.id);
        if(DeviceUtils.isTablet()) {
            //--- можно так же обновить заголовок:
            setTitle(message.payload);
        }
    }
    //--- отображение новости
    public void showNewsAt(int index) {
        TerminalNews terminal=Terminal.current();
        if(terminal==null)
            return;
        // A missing terminal or an out-of-range index returns without touching position or message
        // and skips the menu refresh. For example, index 5 with 5 items is rejected.
        if(index<0 || index>=terminal.newsGetCount())
            return;
        //--- запоминаем позицию
        position=index;
        //--- запросим новость
        message=terminal.newsGetByPosition(position);
        if(message!=null) {
            //--- если есть информация о новости и это не текущая новость
            if(message.id!=lastNewsId) {
                String document=terminal.newsBodyGetText(message.id);
                if(document!=null) {
                    //--- загрузим новость
                    loading=false;
                    // loading was cleared just above, so loadNewsBody accepts this body even if an
                    // earlier load left the flag set.
                    markNewsRead();
                    //--- если у нас есть код страницы - просто покажем ее сразу
                    loadNewsBody(document);
                }
                else {
                    //--- больше нет данных с телом сообщения - поэтому попытаемся запросить его
                    terminal.newsBodyGet(message.id);
                    // When the body is not available yet, it is requested from the terminal and
                    // the loading page is shown. terminalListener reloads the body on each later
                    // channel 12 message.
                    loading=false;
                    //--- покажем сообщение о задержке при загрузке
                    showNewsPage(true);
                    //--- зачислим как прочитанное
                    markNewsRead();
                }
                //--- запоминаем его идентификатор
                lastNewsId =message.id;
                // isFavorite is taken from the message only when a new id is shown. After that,
                // the menu toggle keeps it in step.
                isFavorite = message.isFavorite;
            }
        }
        //--- просим главную форму перерисовать меню
        refreshOptionsMenu();
    }
    //--- добавление пунктов меню в нужном порядке
    @Override
    public void addMenuItems(Menu menu,MenuInflater inflater) {
        TerminalNews terminal = Terminal.current();
        //--- добавляем "добавить в избранное"/"удалить из избранное"
        MenuItem item = menu.add(Menu.NONE,R.id.menu_news_favorites,Menu.NONE,R.string.add_to_favorites);
        //--- для начала объект отрисовки:
        if(isFavorite)
            item.setIcon(loadTintedDrawable(R.drawable.ic_favorite,R.color.favorite));
        else
            item.setIcon(loadIconDrawable(R.drawable.ic_favorite));
        //--- нужный в меню текст:
        item.setTitle(isFavorite ? R.string.remove_from_favorites : R.string.add_to_favorites);
        //--- всегда показываем в панели:
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        //--- не показываем навигацию для планшетов:
        if(!DeviceUtils.isTablet()) {
            //--- предыдущая новость
            item=menu.add(Menu.NONE,R.id.menu_previous_news,Menu.NONE,R.string.news_previous);
            item.setIcon(loadIconDrawable(R.drawable.ic_arrow_left));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Previous moves to a higher index (position+1) and next to a lower one. With 5 items,
            // position 4 disables previous and position 0 disables next. In favorites mode with a
            // non-favorite item shown, previous also stays enabled at position 4, because its
            // handler steps back one first.
            item.setEnabled((terminal!=null)&&
                            ((position+1<terminal.newsGetCount())||(position<terminal.newsGetCount()&&!isFavorite&&terminal.newsNeedFavorites())));
            //--- следующая новость
            item=menu.add(Menu.NONE,R.id.menu_next_news,Menu.NONE,R.string.news_next);
            item.setIcon(loadIconDrawable(R.drawable.ic_arrow_right));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(position>0);
        }
    }
    //--- фрагмент добавлен к Activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    //--- запрос View на создание UI фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //--- пока не загружаем
        loading=false;
        //--- возвращаем новую View для загрузки фрагмента
        return(inflater.inflate(R.layout.fragment_news, container, false));
    }
    //--- фрагмент исключен из Activity
    @Override
    public void onDetach() {
            super.onDetach();
    }
    //--- обработчик pop-up меню фрагмента
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item==null)
            return(false);
        TerminalNews terminal=Terminal.current();
        if(terminal==null)
            return(false);
        switch (item.getItemId()) {
            // In favorites mode with a non-favorite item shown, position is decremented before the
            // check, so the same index is requested again. For example, position 3 becomes 2 and
            // showNewsAt(3) runs.
            case R.id.menu_previous_news: {
                //--- в режиме избранного для неизбранной новости сдвигаем позицию назад
                if(terminal.newsNeedFavorites() && !isFavorite)
                    position--;
                //--- если перешли в пределы новостного диапазона - грузим новость:
                if(position+1<terminal.newsGetCount())
                    showNewsAt(position+1);
                return true;
            }
            // Next is a no-op at position 0, matching the disabled menu item.
            case R.id.menu_next_news: {
                //--- если еще не на первой позиции, то передвигаем:
                if(position>0)
                    showNewsAt(position-1);
                return true;
            }
            // The clicked item's icon and title are changed directly, and refreshOptionsMenu then
            // rebuilds the menu from the flipped isFavorite. The change log gets message.by when
            // adding and null when removing, and nothing happens while message is null.
            case R.id.menu_news_favorites: {
                //--- смена состояния сообщения
                if(message!=null) {
                    //--- Новость уже в избранном - значит убираем
                    if(isFavorite) {
                        //--- убираем из избранного
                        terminal.newsRemoveFromFavorites(message.id);
                        //--- записываем в журнал событий
                        ApiService.logSettingChange("news_favorite","delete",null);
                        //--- для начала объект отрисовки:
                        item.setIcon(loadIconDrawable(R.drawable.ic_favorite));
                        //--- нужный в меню текст:
                        item.setTitle(R.string.add_to_favorites);
                    } else { // новости нет в избранном - добавляем
                        //--- добавляем в избранное
                        terminal.newsAddToFavorites(message.id);
                        //--- записываем в журнал событий
                        ApiService.logSettingChange("news_favorite","add",message.by);
                        //--- для начала объект отрисовки:
                        item.setIcon(loadTintedDrawable(R.drawable.ic_favorite, R.color.favorite));
                        //--- нужный в меню текст:
                        item.setTitle(R.string.remove_from_favorites);
                    }
                    //--- поменяли состояние на новостном мессадже
                    isFavorite = !isFavorite;
                    //--- просим обновить главное меню
                    publishFavoriteState();
                    refreshOptionsMenu();
                }
                //--- все обработали:
                return true;
            }
        }
        return(false);
    }
    //--- вызывается при обновлении - вновь стартуем обновление
    @Override
    public void onStart() {
            super.onStart();
            setTitleRes(R.string.menu_news);
            //--- убираем всплывающие диалоги
            disableDrawer();
            //--- получение обновлений от терминала
            TerminalNews terminal=Terminal.current();
            // The listener is subscribed before any body request below, so a body delivered after
            // the request in showNewsAt reaches terminalListener. onStop removes the same
            // listener.
            Publisher.subscribe((short) 12,terminalListener);
            //--- отмечаем новость как прочитанную
            markNewsRead();
            // If message is already set, as when the fragment starts again, the same message's
            // body is reloaded. Otherwise the index comes from the NewsPosition argument, which
            // getArguments must supply. markNewsRead above does nothing on a first start, and
            // showNewsAt marks the item instead.
            if(terminal!=null && message!=null) {
                String document=terminal.newsBodyGetText(message.id);
                //--- показываем тело новости
                loadNewsBody(document);
            }
            else {
                //--- получим номер новости и покажем ее:
                showNewsAt(getArguments().getInt("NewsPosition"));
            }
            //--- поехали, если загружено веб-окно
            if(webView!=null) {
                // These calls pair with onPause and pauseTimers in onStop. pauseTimers acts on all
                // WebViews in the process, so resumeTimers here is what restarts them.
                webView.onResume();
                webView.resumeTimers();
            }
    }
    //--- вызывается при завершении работы с фрагментом (может быть вызван при свертывании приложения)
    @Override
    public void onStop() {
        super.onStop();
        //--- отписываемся от обновлений терминала
        Publisher.unsubscribe((short) 12,terminalListener);
        //--- если есть веб-окно:
        if(webView!=null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }
    //--- инициализация интерфейса
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // webView is assigned here, after onCreateView has inflated the layout, and before that
        // the loading methods see it as null.
        if(view==null)
            return;
        //--- находим объект для отображения веб-страницы
        webView =view.findViewById(R.id.news_view);
        //--- клиент Chrome для страницы:
        webView.setWebChromeClient(new WebChromeClient());
        //--- обрабатываем ссылки и что нужно еще:
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view,String url) {
                super.onPageFinished(view,url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
                // Every link the page tries to open is handed to an ACTION_VIEW intent, and
                // returning true keeps the WebView on the news page. A missing handler, a bad
                // fragment state or a denied permission is only written to the journal.
                if(url!=null) {
                    try {
                        Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException ex) {
                        Journal.add("Android","Unable to open browser: "+ex);
                    }
                    catch(IllegalStateException ex) {
                        Journal.add("Android","Unable to open browser: "+ex);
                    }
                    catch(SecurityException ex) {
                        Journal.add("Android","Unable to open browser: "+ex);
                    }
                    //--- обработали ссылку
                    return(true);
                }
                return(false);
            }
        });
        //--- включаем JavaScript и задаём фон
        WebSettings settings=webView.getSettings();
        if(settings!=null) {
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            webView.setBackgroundResource(R.color.web_view_background);
        }
    }
    //--- уникальное имя фрагмента для разных целей
    @Override
    public String getScreenTitle() {
        // A fixed identifier rather than the visible title, which onStart sets from
        // R.string.menu_news.
        return("news");
    }
}
