/*
 * News layer of the terminal class chain, built on TerminalHistory. Nearly every member is native,
 * so the news list, categories, favorites and message bodies live on the native side and Java only
 * forwards calls. The one Java step is in the constructor, which sets the news language as soon as
 * the parent chain is built.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;

import net.drarefen.tools.LocaleUtils;
import net.drarefen.transaction.types.NewsCategory;
import net.drarefen.transaction.types.NewsMessage;

public class TerminalNews extends TerminalHistory {

    public TerminalNews(Context context) {
        super(context);
        // Runs only after super(context) has returned, so the whole parent chain is ready before
        // the native language is set. The boolean result is ignored, so a failed language change
        // does not stop construction.
        newsSetLanguage(LocaleUtils.newsLanguage());
    }

    public native boolean newsRebuild();        // Полное пересоздание списка новостей
    public final native int newsTotal();        // Общее количество новостей в списке
    public final native int newsByCategoriesCount(); // Количество новостей по выбранным категориям
    public final native NewsMessage newsGetByIndex(long row);
    public final native NewsMessage newsGetByPosition(int position);
    public final native int newsGetCount();
    protected native boolean newsLoad(String path, int datatype);
    public native void newsDeleteAll();         // Удаление всех новостей
    public native boolean newsSetLanguage(int lang);
    public native boolean newsBodyGet(long row);
    public native String newsBodyGetText(long row);
    protected native void newsBaseShutdown();
    public final native int newsGetCategoriesCount();
    public final native NewsCategory newsGetCategory(int index);
    public final native boolean newsToggleCategory(int index); // Переключает ON/OFF новостную категорию

    public native boolean newsDelete(long row);
    public native void setReaded(long row);
    public native void newsShowFavorites(boolean set);
    public native boolean newsNeedFavorites();
    public native boolean newsAddToFavorites(long row);
    public native boolean newsRemoveFromFavorites(long row);
    public native int newsFavoritesCount();
}
