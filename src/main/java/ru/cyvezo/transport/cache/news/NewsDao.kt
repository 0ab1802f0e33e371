/*
 * Caches news rows in the SQLite table "news" and serves the queries the news screens need. Most
 * reads and deletes are scoped by SCOPE, whose three placeholders take cardNumber, regionId and
 * newsOffset in that order. Reads go through rows, which binds every argument as text and maps
 * cursor columns by position to NewsItemDB. Writes go through exec on the writable database. marks
 * and ids must be given the same list so that the placeholders and arguments line up.
 */
package ru.cyvezo.transport.cache.news

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ru.cyvezo.transport.api.models.news.NewsListItem

/** The news cache on SQLite: one table of NewsItemDB rows. */
class NewsDao(context: Context) : SQLiteOpenHelper(context, "news.db", null, 1) {

    /**
     * The column order here is the order in which insertNews binds values and rows reads them by
     * index, so changing one means changing all three. There is no key, so inserting an id that
     * already exists in the same scope adds a second row.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE news (id INTEGER, title TEXT, description TEXT, created INTEGER, updated INTEGER, " +
            "cardNumber TEXT, pinned INTEGER, read INTEGER, map INTEGER, newsOffset INTEGER, category TEXT, " +
            "regionId INTEGER)"
    )

    /**
     * Version 1 has no upgrade step, so raising the version would leave the existing table
     * unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun getNews(newsId: Int, cardNumber: String, regionId: Int, newsOffset: Int) =
        rows("id = ? AND $SCOPE", newsId, cardNumber, regionId, newsOffset)

    fun getAllNewsIds(cardNumber: String, regionId: Int, offset: Int) =
        rows(SCOPE, cardNumber, regionId, offset).map { it.id }

    /**
     * offset comes before regionId here, unlike in the neighbouring methods. The call still passes
     * the values in SCOPE order: cardNumber, regionId, offset.
     */
    fun getPinnedNewsTitles(cardNumber: String, offset: Int, regionId: Int) =
        rows("pinned = 1 AND $SCOPE", cardNumber, regionId, offset)

    fun getPinnedNewsIds(cardNumber: String, regionId: Int, offset: Int) =
        getPinnedNewsTitles(cardNumber, offset, regionId).map { it.id }

    fun getUnreadNewsIds(cardNumber: String, regionId: Int, offset: Int) =
        rows("read = 0 AND $SCOPE", cardNumber, regionId, offset).map { it.id }

    /**
     * Matches by id alone, so it returns one flag for each stored row of that id across all
     * scopes, which may be several flags or none.
     */
    fun getNewsReadStatus(newsId: Int) = rows("id = ?", newsId).map { it.read }

    fun insertNews(news: NewsItemDB) = insertNews(listOf(news))

    /**
     * Every row is a separate execSQL call; the rows don't share a transaction.
     */
    fun insertNews(news: List<NewsItemDB>) = news.forEach {
        exec("INSERT INTO news VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", *with(it) {
            arrayOf<Any>(
                id, title, description, created, updated, cardNumber, pinned, read, map, newsOffset, category, regionId
            )
        })
    }

    /**
     * Changes the flag on every row with this id, whatever card number, region or offset that row
     * belongs to.
     */
    fun setReadForNews(newsId: Int, read: Boolean) = exec("UPDATE news SET read = ? WHERE id = ?", read, newsId)

    fun removeNews(newsId: Int, cardNumber: String, regionId: Int, offset: Int) =
        exec("DELETE FROM news WHERE id = ? AND $SCOPE", newsId, cardNumber, regionId, offset)

    /** Clears the page; from list id 0 (the first page), every page of this card number and count. */
    fun removeOutdatedNews(listId: Int, cardNumber: String, regionId: Int, offset: Int) =
        removeAllNotActualNews(emptyList(), regionId, offset, cardNumber, listId == 0)

    /**
     * "(? OR regionId = ?)" lets allPages skip the region test, so with true every region of this
     * card number and offset is cleared. SQLite accepts an empty "IN ()", so an empty list deletes
     * the whole scope. Example: two listed ids keep those two rows and delete the rest.
     */
    fun removeAllNotActualNews(
        newsList: List<NewsListItem>, regionId: Int, offset: Int, cardNumber: String, allPages: Boolean,
    ) =
        exec(
            "DELETE FROM news WHERE cardNumber = ? AND (? OR regionId = ?) AND newsOffset = ? " +
                "AND id NOT IN (${marks(newsList)})",
            cardNumber, allPages, regionId, offset, *ids(newsList)
        )

    /**
     * Only clears flags. Calling updatePinnedNewsFlags after it leaves exactly that list pinned in
     * the scope.
     */
    fun clearAllPinnedFlag(cardNumber: String, regionId: Int, offset: Int) =
        exec("UPDATE news SET pinned = 0 WHERE $SCOPE", cardNumber, regionId, offset)

    /**
     * Only sets flags; ids that aren't listed keep whatever flag they had. An empty list sets
     * nothing.
     */
    fun updatePinnedNewsFlags(listOfPinnedNews: List<NewsListItem>, regionId: Int, offset: Int, cardNumber: String) =
        exec(
            "UPDATE news SET pinned = 1 WHERE $SCOPE AND id IN (${marks(listOfPinnedNews)})",
            cardNumber, regionId, offset, *ids(listOfPinnedNews)
        )

    /**
     * Ignores newsOffset, so pinned rows of this card number and region are deleted under any
     * offset unless their id is listed.
     */
    fun removeAllNotActualPinnedNews(listOfPinnedNews: List<NewsListItem>, regionId: Int, cardNumber: String) =
        exec(
            "DELETE FROM news WHERE pinned = 1 AND cardNumber = ? AND regionId = ? " +
                "AND id NOT IN (${marks(listOfPinnedNews)})",
            cardNumber, regionId, *ids(listOfPinnedNews)
        )

    /**
     * One "?" per item, joined with ", ". For example, three items give "?, ?, ?".
     */
    private fun marks(list: List<NewsListItem>) = list.joinToString { "?" }

    private fun ids(list: List<NewsListItem>) = list.map { it.id }.toTypedArray()

    /**
     * The vararg array goes to execSQL as its bind arguments, in order.
     */
    private fun exec(sql: String, vararg args: Any) = writableDatabase.execSQL(sql, args)

    /**
     * rawQuery accepts only String arguments, so each value is passed as its toString text. use
     * closes the cursor, which is why toList has to consume the sequence inside it.
     */
    private fun rows(where: String, vararg args: Any) =
        readableDatabase.rawQuery("SELECT * FROM news WHERE $where", args.map { "$it" }.toTypedArray()).use { c ->
            generateSequence {
                // generateSequence stops at the first null, which comes when moveToNext reports
                // that no rows are left.
                if (!c.moveToNext()) null
                else NewsItemDB(
                    c.getInt(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4), c.getString(5),
                    c.getInt(6) == 1, c.getInt(7) == 1, c.getInt(8), c.getInt(9), c.getString(10), c.getInt(11)
                )
            }.toList()
        }

    private companion object {
        const val SCOPE = "cardNumber = ? AND regionId = ? AND newsOffset = ?"
    }
}
