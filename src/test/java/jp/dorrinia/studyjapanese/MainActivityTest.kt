/*
 * Robolectric tests that drive MainActivity through its views, drawer and dialogs, and check each
 * screen against rows read straight from the app's database. JUnit makes a new instance for each
 * test, so every test builds its own activity and waits in init until the background list build
 * has finished and its posted UI work has run. The helpers read words and exams in seq order,
 * which is the order the screens step through. Expected events are checked in the log under the
 * tag "Answers".
 */
package jp.dorrinia.studyjapanese

import android.app.AlertDialog
import android.app.Fragment
import android.database.Cursor
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so its views and fragments
     * exist before init runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A getter and not a stored value, because recreate() swaps in a new activity and every later
     * lookup must reach that one.
     */
    private val activity get() = controller.get()
    /**
     * The lookup runs again on each read and casts the result, so a test fails at once if no
     * fragment with this tag is attached.
     */
    private val wordsNote get() = activity.fragmentManager.findFragmentByTag("WordsNoteFragment") as WordsNoteFragment
    private val kanjiExam get() = activity.fragmentManager.findFragmentByTag("KanjiExamFragment") as KanjiExamFragment
    /**
     * The four buttons in layout order; assertShows compares their texts as a set, so which button
     * holds the correct answer does not matter.
     */
    private val answerButtons get() = listOf(R.id.kanji_exam_button_1, R.id.kanji_exam_button_2,
        R.id.kanji_exam_button_3, R.id.kanji_exam_button_4).map { activity.findViewById<Button>(it) }

    init {
        waitForList()
    }

    /**
     * join() must come first: it lets the build thread finish and post its results, and only then
     * does idle() run those posts on the main looper.
     */
    private fun waitForList() {
        activity.thread.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * performIdentifierAction runs the drawer's item handler as a tap would, and idle() then runs
     * whatever that handler posted.
     */
    private fun pick(itemId: Int) {
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Both events share y and are 100 ms apart, so the 200 px move is horizontal: 250 to 50 goes
     * left and steps forward, and 50 to 250 goes right and steps back.
     */
    private fun swipe(fragment: Fragment, fromX: Float, toX: Float) {
        fragment.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10f, 0))
        fragment.view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 10f, 0))
    }

    /**
     * Only an exact match of the whole message counts, so attribute order and spacing must match
     * what the app logs.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("Answers").any { it.msg == event }

    /**
     * The category is bound as a string argument, rows are collected until moveToNext() returns
     * false, and use closes the cursor even when a row lambda throws.
     */
    private fun <T> rows(sql: String, category: Int, row: Cursor.() -> T): List<T> =
        activity.database.readableDatabase.rawQuery(sql, arrayOf("$category")).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.row() else null }.toList()
        }

    /**
     * seq is the shuffled position, so words[0] is the word a freshly started words note shows
     * first.
     */
    private fun words(category: Int) = rows("SELECT Word.* FROM CategoryWord JOIN Word ON Word._id = word_id " +
            "WHERE category_id = ? ORDER BY seq", category) { Word(getLong(0), getString(1), getString(2), getString(3)) }

    private fun exams(category: Int) = rows("SELECT KanjiExam.* FROM CategoryKanjiExam JOIN KanjiExam " +
            "ON KanjiExam._id = kanji_exam_id WHERE category_id = ? ORDER BY seq", category) {
        // Reads the columns by position, ending with the word id in column 6 that links an exam to
        // its word.
        KanjiExamRow(getLong(0), getString(1), getString(2), getString(3), getString(4), getString(5), getLong(6))
    }

    /**
     * The original word reads "???" until the question button reveals it.
     */
    private fun assertShows(word: Word) {
        assertEquals(listOf(word.japanese_kana, word.japanese_kanji, "???"),
            listOf(text(R.id.japanese_kana_text), text(R.id.japanese_kanji_text), text(R.id.original_word_text)))
    }

    private fun assertShows(exam: KanjiExamRow) {
        // The stored question is HTML, so it is compared as the plain text the view renders.
        assertEquals(Html.fromHtml(exam.question).toString(), text(R.id.kanji_exam_q))
        assertEquals(setOf(exam.correct_answer, exam.wrong_answer1, exam.wrong_answer2, exam.wrong_answer3),
            answerButtons.map { it.text.toString() }.toSet())
    }

    /**
     * The category 3 list holds four words; the report button stays hidden until the answer is
     * shown, and drawer item 3 is checked at start.
     */
    @Test
    fun startShowsTheFirstN3WordAndExam() {
        assertEquals(activity.getString(R.string.shuffling_word_list), shadowOf(activity.progressDialog).message)
        assertFalse(activity.progressDialog.isShowing)
        val words = words(3)
        assertEquals(setOf("経験", "決める", "環境", "比べる"), words.map { it.japanese_kanji }.toSet())
        assertShows(words[0])
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.report_button).visibility)
        assertTrue(logged("Show Word {Japanese=${words[0].japanese_kanji}, Original=${words[0].original}}"))
        assertShows(exams(3)[0])
        assertTrue(activity.findViewById<NavigationView>(R.id.navigation_view).menu.getItem(3).isChecked)
    }

    /**
     * With four words the path is 0, check to 1, left swipe to 2, two right swipes back to 0, one
     * more to the last (3), then check wraps to 0.
     */
    @Test
    fun wordsNoteRevealsAndMovesBothWaysWithWrapping() {
        val words = words(3)
        click(R.id.question_button)
        assertEquals(words[0].original, text(R.id.original_word_text))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.report_button).visibility)
        assertTrue(logged("Show Answer {Japanese=${words[0].japanese_kanji}, Original=${words[0].original}}"))
        click(R.id.check_button)
        assertShows(words[1])
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.report_button).visibility)
        assertTrue(logged("Show Word {Japanese=${words[1].japanese_kanji}, Original=${words[1].original}}"))
        swipe(wordsNote, 250f, 50f)
        assertShows(words[2])
        swipe(wordsNote, 50f, 250f)
        swipe(wordsNote, 50f, 250f)
        assertShows(words[0])
        swipe(wordsNote, 50f, 250f)
        assertShows(words.last())
        click(R.id.check_button)
        assertShows(words[0])
    }

    @Test
    fun reportLogsTheWordAndSaysItWasSent() {
        val word = words(3)[0]
        click(R.id.question_button)
        // The report button only becomes visible once the answer is shown, so the question button
        // must be clicked first.
        click(R.id.report_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.report_dialog_message), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle() runs the work posted by the positive button, including showing the snackbar.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logged("Report wrong translation {Japanese=${word.japanese_kanji}, Original=${word.original}, Locale=US}"))
        assertEquals(activity.getString(R.string.sent_report), text(android.support.design.R.id.snackbar_text))
    }

    @Test
    fun speechButtonFollowsJapaneseAvailabilityAndSpeaksTheKanji() {
        // No Japanese voice is known yet, so the button starts gone; picking the words note again
        // checks availability once more.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.speech_button).visibility)
        // The shadow reports a locale that matches to the variant as LANG_COUNTRY_VAR_AVAILABLE
        ShadowTextToSpeech.addLanguageAvailability(Locale("ja", "JP", "voice"))
        pick(R.id.drawer_menu_item_words_note_n3)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.speech_button).visibility)
        click(R.id.speech_button)
        val kanji = words(3)[0].japanese_kanji
        assertEquals(kanji, shadowOf(activity.textToSpeech).lastSpokenText)
        // QUEUE_ADD means the text is queued after anything already being spoken instead of
        // replacing it.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(activity.textToSpeech).queueMode)
        assertTrue(logged("Speech Word {Japanese=$kanji}"))
    }

    /**
     * Category 3 has three exams, so next goes 0 to 1, two previous clicks wrap to 2, a left swipe
     * wraps forward to 0, and a right swipe wraps back to 2.
     */
    @Test
    fun kanjiExamMarksOnlyTheLatestPickAndMovesWithWrapping() {
        pick(R.id.drawer_menu_item_kanji_exam_n3)
        val exams = exams(3)
        val exam = exams[0]
        val correct = answerButtons.single { it.text == exam.correct_answer }
        val wrong = answerButtons.first { it !== correct }
        val result = activity.findViewById<TextView>(R.id.kanji_exam_result)
        wrong.performClick()
        assertEquals(activity.getString(R.string.kanji_exam_result_wrong), result.text.toString())
        assertEquals(activity.getColor(R.color.colorResultWrongBG), (result.background as ColorDrawable).color)
        assertEquals(activity.getColor(R.color.colorResultWrongFG), wrong.currentTextColor)
        // The answer word is filled in only after the correct answer is picked.
        assertEquals("", text(R.id.kanji_exam_answer_kanji))
        correct.performClick()
        assertEquals(activity.getString(R.string.kanji_exam_result_correct), result.text.toString())
        assertEquals(activity.getColor(R.color.colorResultCorrectBG), (result.background as ColorDrawable).color)
        assertEquals(activity.getColor(R.color.colorResultCorrectFG), correct.currentTextColor)
        // Picking the correct answer puts the earlier wrong pick back to the plain button colour,
        // so only the latest pick stays marked.
        assertEquals(activity.getColor(R.color.colorAnswerButtonFG), wrong.currentTextColor)
        val word = words(3).single { it._id == exam.word_id }
        assertEquals(listOf(word.japanese_kanji, word.japanese_kana, word.original), listOf(text(R.id.kanji_exam_answer_kanji),
            text(R.id.kanji_exam_answer_kana), text(R.id.kanji_exam_answer_original)))
        click(R.id.kanji_exam_next_button)
        assertShows(exams[1])
        // Moving to another exam clears the result.
        assertEquals("", result.text.toString())
        click(R.id.kanji_exam_previous_button)
        click(R.id.kanji_exam_previous_button)
        assertShows(exams.last())
        swipe(kanjiExam, 250f, 50f)
        assertShows(exams[0])
        swipe(kanjiExam, 50f, 250f)
        assertShows(exams.last())
    }

    @Test
    fun drawerItemsSetTheCategoryAndShowTheirScreen() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Each entry gives a drawer item, the category it selects, and whether it shows the kanji
        // exam instead of the words note.
        for ((item, category, examShown) in listOf(Triple(R.id.drawer_menu_item_kanji_exam_n4, 4, true),
                Triple(R.id.drawer_menu_item_words_note_n4, 4, false), Triple(R.id.drawer_menu_item_kanji_exam_n3, 3, true),
                Triple(R.id.drawer_menu_item_words_note_n3, 3, false))) {
            // Moves both screens off their first row, so the row-0 checks below show that the pick
            // restarted them.
            click(R.id.check_button)
            click(R.id.kanji_exam_next_button)
            // Opened without animation, so the drawer is fully open after one idle.
            drawer.openDrawer(GravityCompat.START, false)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            pick(item)
            // No frame is drawn here, so the drawer's closing slide is stepped as drawing would
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                drawer.computeScroll()
            }
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            assertEquals(category, activity.selectedCategoryId)
            // Exactly one of the two screens is hidden: the words note when the exam is shown, and
            // the exam otherwise.
            assertEquals(examShown, wordsNote.isHidden)
            assertEquals(!examShown, kanjiExam.isHidden)
            assertShows(words(category)[0])
            assertShows(exams(category)[0])
        }
    }

    @Test
    fun shuffleRebuildsTheListsInANewOrderAndRestarts() {
        pick(R.id.drawer_menu_item_words_note_n4)
        // Leaves the first word, so showing after[0] later proves the shuffle restarted the
        // screen.
        click(R.id.check_button)
        val before = words(4)
        var after: List<Word>
        var tries = 0
        // A shuffle can give the same order by chance, so it is tried again, at most eight times:
        // tries only counts equal results, and the eighth equal one ends the loop.
        do {
            pick(R.id.drawer_menu_item_shuffle)
            waitForList()
            after = words(4)
        } while (after == before && ++tries < 8)
        assertNotEquals(before, after)
        // Same words in a new order, and the selected category survives the shuffle.
        assertEquals(before.toSet(), after.toSet())
        assertEquals(4, activity.selectedCategoryId)
        assertShows(after[0])
        assertShows(exams(4)[0])
    }

    @Test
    fun recreatingKeepsOneOfEachScreen() {
        controller.recreate()
        waitForList()
        // Recreating restores fragments; a count of two means none of the restored screens was
        // added a second time.
        assertEquals(2, activity.fragmentManager.fragments.count { it is WordsNoteFragment || it is KanjiExamFragment })
        assertShows(words(3)[0])
    }

    @Test
    fun backLeavesTheDialogWhileTheListIsRebuilt() {
        // Holding the helper's lock keeps the rebuild waiting to open the database
        synchronized(activity.database) {
            // The rebuild thread now blocks on the lock, so the dialog is still up when back is
            // pressed.
            pick(R.id.drawer_menu_item_shuffle)
            activity.progressDialog.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            // Back does not close the dialog while the build is waiting.
            assertTrue(activity.progressDialog.isShowing)
        }
        // Leaving the synchronized block lets the build go on; this waits for it to finish and the
        // dialog to close.
        waitForList()
        assertFalse(activity.progressDialog.isShowing)
        assertShows(words(3)[0])
    }

    @Test
    fun positionsPastTheEndFallBackToTheFirstRow() {
        // As a failed count leaves it: more positions than the category has rows
        wordsNote.wordsCount = 10
        wordsNote.wordSeq = words(3).size
        wordsNote.showNextWord()
        assertShows(words(3)[0])
        assertEquals(1, wordsNote.wordSeq)
        kanjiExam.kanjiExamCount = 10
        kanjiExam.kanjiExamSeq = exams(3).size
        kanjiExam.showNextKanjiExam()
        assertShows(exams(3)[0])
        assertEquals(1, kanjiExam.kanjiExamSeq)
    }

    @Test
    fun aFailedCountKeepsThePreviousCount() {
        // Without these tables the count queries fail.
        activity.database.writableDatabase.execSQL("DROP TABLE CategoryWord")
        activity.database.writableDatabase.execSQL("DROP TABLE CategoryKanjiExam")
        wordsNote.resetData()
        kanjiExam.resetData()
        // The counts from start stay: four words and three exams in category 3.
        assertEquals(4, wordsNote.wordsCount)
        assertEquals(3, kanjiExam.kanjiExamCount)
    }
}
