/*
 * Shows one Japanese word at a time from a single category as a flash card, with its translation
 * hidden until the question button is pressed. Words come from SQLite by 1-based position
 * (wordSeq) among the category's CategoryWord rows ordered by seq, and that position moves forward
 * on the check button or a left swipe and back on a right swipe, wrapping at both ends. resetData
 * counts the rows and sets the position to 0, so the next showNextWord call shows the first word.
 * Touches on the root view go to a Swipe detector built in initUserInteractionHandler, and
 * viewing, revealing, speaking and reporting each log an Answers event.
 */
package jp.dorrinia.studyjapanese

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.beardedhen.androidbootstrap.BootstrapButton
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.github.pwittchen.swipe.library.Swipe
import com.github.pwittchen.swipe.library.SwipeListener

import java.util.Locale

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class WordsNoteFragment : Fragment() {

    /**
     * Filters every CategoryWord query; being public, it is read at query time, so a change takes
     * effect on the next resetData or word lookup.
     */
    var categoryId: Int = 0
    /**
     * Read only when a report is submitted, so it must be assigned before then or the lateinit
     * access throws.
     */
    lateinit var applicationContext: Context
    /**
     * Row count from the last successful resetData; the wrap limit for both navigation directions.
     */
    var wordsCount = 0
    /**
     * 1-based position within the category; 0 means "before the first word" right after resetData.
     */
    var wordSeq: Int = 1
    lateinit var mainActivity: MainActivity
    lateinit var word: Word
    lateinit var reportedSnackBar: Snackbar
    lateinit var database: MyDatabaseOpenHelper

    /**
     * When null, both speech checks compare null with LANG_COUNTRY_AVAILABLE, fail, and so treat
     * Japanese speech as unavailable.
     */
    var textToSpeech: TextToSpeech? = null

    lateinit var swipe: Swipe

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = activity as MainActivity
        database = activity.database
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_words_note, container, false)
    }

    override fun onViewCreated(v: View?, savedInstanceState: Bundle?) {
        // Returning true consumes every touch on the root view, so the Swipe detector receives the
        // full down-move-up sequence it needs to recognise a swipe.
        v?.setOnTouchListener { view, motionEvent ->
            swipe.dispatchTouchEvent(motionEvent)
            true
        }
        setButtonTextSize()
        initUserInteractionHandler()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Built here rather than in onCreate because Snackbar.make needs the fragment's view to
        // exist.
        initReportedSnackBar()
    }

    override fun onResume() {
        super.onResume()
        setButtonTextSize()
    }

    private fun initReportedSnackBar() {
        reportedSnackBar = Snackbar.make(view, resources.getString(R.string.sent_report), Snackbar.LENGTH_LONG)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initUserInteractionHandler() {
        view.findViewById<BootstrapButton>(R.id.report_button).setOnClickListener({
            showReportDialog()
        })
        view.findViewById<BootstrapButton>(R.id.question_button).setOnClickListener({
            showOriginalWord()
        })
        view.findViewById<BootstrapButton>(R.id.check_button).setOnClickListener({
            showNextWord()
        })
        view.findViewById<Button>(R.id.speech_button).setOnClickListener({
            speechOriginalWord()
        })
        // Only the two completed horizontal swipes act; vertical and in-progress callbacks are
        // left empty.
        swipe = Swipe()
        swipe.addListener(object : SwipeListener {
            override fun onSwipingRight(event: MotionEvent) {
            }

            override fun onSwipingLeft(event: MotionEvent) {
            }

            override fun onSwipingUp(event: MotionEvent) {
            }

            override fun onSwipingDown(event: MotionEvent) {
            }

            override fun onSwipedDown(event: MotionEvent) {
            }

            override fun onSwipedUp(event: MotionEvent) {
            }

            override fun onSwipedLeft(event: MotionEvent) {
                showNextWord()
            }

            override fun onSwipedRight(event: MotionEvent) {
                showPreviousWord()
            }

        })
    }

    private fun setButtonTextSize() {
        view.findViewById<BootstrapButton>(R.id.report_button).setTextColor(resources.getColor(R.color.colorReportButtonFG))
        view.findViewById<BootstrapButton>(R.id.report_button).setBackgroundColor(resources.getColor(R.color.colorReportButtonBG))
        // 60 * 2f gives a text size of 120f for both large card buttons.
        view.findViewById<BootstrapButton>(R.id.question_button).setTextSize(60 * 2f)
        view.findViewById<BootstrapButton>(R.id.check_button).setTextSize(60 * 2f)
    }

    /**
     * Example: with wordsCount 3, wordSeq 3 becomes 4, exceeds the count and wraps to 1; right
     * after a reset it goes from 0 to 1.
     */
    private fun getNextWord() : Word {
        wordSeq++
        if (wordSeq > wordsCount) wordSeq = 1
        return getWordBySeq(wordSeq)
    }

    /**
     * Example: wordSeq 1 becomes 0 and wraps to wordsCount, so with 3 words it becomes 3.
     */
    private fun getPreviousWord() : Word {
        wordSeq--
        if (wordSeq <= 0) wordSeq = wordsCount
        return getWordBySeq(wordSeq)
    }

    fun resetData() {
        // The count is read from the cursor's row count; an SQLiteException is swallowed, leaving
        // wordsCount at its previous value.
        database.use {
            try {
                select("CategoryWord")
                        .where("category_id = {category_id}", "category_id" to categoryId)
                        .exec {
                            wordsCount = this.count
                        }
            } catch (e: android.database.sqlite.SQLiteException) {}
        }
        // Navigation always restarts before the first position after a reset, so that the next
        // word shown is the first, even if the count failed.
        wordSeq = 0
    }

    fun showNextWord() {
        word = getNextWord()
        showWord()
    }

    fun showPreviousWord() {
        word = getPreviousWord()
        showWord()
    }

    /**
     * Shows a new card in its unanswered state: the translation is replaced by "???" and the
     * report button is hidden until the answer is revealed.
     */
    private fun showWord() {
        view.findViewById<TextView>(R.id.japanese_kana_text).setText(word.japanese_kana)
        view.findViewById<TextView>(R.id.japanese_kanji_text).setText(word.japanese_kanji)
        view.findViewById<TextView>(R.id.original_word_text).setText("???")
        view.findViewById<BootstrapButton>(R.id.report_button).visibility = View.INVISIBLE
        Answers.getInstance().logCustom(CustomEvent("Show Word")
                .putCustomAttribute("Japanese", word.japanese_kanji)
                .putCustomAttribute("Original", word.original))
    }

    private fun showOriginalWord() {
        view.findViewById<TextView>(R.id.original_word_text).setText(word.original)
        // The report button becomes usable only after the answer has been revealed.
        view.findViewById<BootstrapButton>(R.id.report_button).visibility = View.VISIBLE
        Answers.getInstance().logCustom(CustomEvent("Show Answer")
                .putCustomAttribute("Japanese", word.japanese_kanji)
                .putCustomAttribute("Original", word.original))
    }

    private fun showReportDialog() {
        val dialogBuilder = AlertDialog.Builder(mainActivity)
        dialogBuilder.setMessage(resources.getString(R.string.report_dialog_message))
        // Submitting logs the current word together with the device locale's country code, then
        // shows the confirmation Snackbar.
        dialogBuilder.setPositiveButton(resources.getString(R.string.submit_report), {
            dialogInterface: DialogInterface, i: Int ->
            Answers.getInstance().logCustom(CustomEvent("Report wrong translation")
                    .putCustomAttribute("Japanese", word.japanese_kanji)
                    .putCustomAttribute("Original", word.original)
                    .putCustomAttribute("Locale", applicationContext.resources.configuration.locale.country))
            reportedSnackBar.show()
            initReportedSnackBar() // To initialize next message
        })
        val reportDialog = dialogBuilder.create()
        reportDialog.show()
    }

    /**
     * Two queries: the CategoryWord row at offset seq - 1 within the category (seq 3 skips 2
     * rows), then the Word whose _id equals that row's word_id.
     */
    private fun getWordBySeq(seq: Int) : Word {
        var cw: CategoryWord = CategoryWord(0, 0, 0)
        var w: Word = Word(0, "", "", "")
        database.use {
            try {
                cw = select("CategoryWord")
                        .where("category_id = {category_id}", "category_id" to categoryId)
                        .orderBy("seq")
                        .limit(seq - 1, 1)
                        .exec {
                            parseSingle(classParser<CategoryWord>())
                        }
                w = select("Word")
                        .where("_id = {word_id}", "word_id" to cw.word_id)
                        .limit(1)
                        .exec {
                            parseSingle(classParser<Word>())
                        }
            } catch (e: android.database.sqlite.SQLiteException) {
                wordSeq = 1
                cw = select("CategoryWord")
                        .where("category_id = {category_id}", "category_id" to categoryId)
                        .orderBy("seq")
                        .limit(0, 1)
                        .exec {
                            parseSingle(classParser<CategoryWord>())
                        }
                w = select("Word")
                        .where("_id = {word_id}", "word_id" to cw.word_id)
                        .limit(1)
                        .exec {
                            parseSingle(classParser<Word>())
                        }
            }
        }
        return w
    }

    private fun speechOriginalWord() {
        // Speaks only when Japan-specific Japanese is available; QUEUE_ADD places the utterance
        // after any speech already queued instead of interrupting it.
        if (textToSpeech?.isLanguageAvailable(Locale.JAPAN) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            textToSpeech?.speak(word.japanese_kanji, TextToSpeech.QUEUE_ADD, null)
            Answers.getInstance().logCustom(CustomEvent("Speech Word")
                    .putCustomAttribute("Japanese", word.japanese_kanji))
        }
    }

    /**
     * Uses the same availability test as speechOriginalWord, so the button is visible exactly when
     * pressing it would speak.
     */
    fun showTextToSpeechButton() {
        if (textToSpeech?.isLanguageAvailable(Locale.JAPAN) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            view.findViewById<Button>(R.id.speech_button).visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the button also gives up its layout space.
            view.findViewById<Button>(R.id.speech_button).visibility = View.GONE
        }
    }

}
