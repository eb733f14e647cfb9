/*
 * Runs a four-choice kanji quiz over the exams of one category, stepping through them in their seq
 * order. Callers set categoryId and call resetData, which counts the category's exams and sets the
 * position to zero; the next and previous buttons, or horizontal swipes, then move the position
 * with wrap-around and load that exam. getKanjiExamBySeq reads the category link row and the exam
 * row, shuffles the answers and returns a KanjiExam. A click on an answer button colours the
 * result, and a correct answer also shows the word the exam is about.
 */
package jp.dorrinia.studyjapanese

import android.app.Activity
import android.app.Fragment
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.github.pwittchen.swipe.library.Swipe
import com.github.pwittchen.swipe.library.SwipeListener
import java.util.Random
import kotlinx.android.synthetic.main.fragment_kanji_exam.*
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.textColor

// Top-level View for KanjiExam

class KanjiExamFragment : Fragment() {
    /**
     * Category whose exams are queried by resetData and getKanjiExamBySeq, so it must be set
     * before resetData is called.
     */
    var categoryId: Int = 0
    /**
     * Number of CategoryKanjiExam rows for categoryId, set by resetData; it is the upper bound for
     * the wrap-around in next and previous.
     */
    var kanjiExamCount: Int = 0
    lateinit var kanjiExam: KanjiExam
    lateinit var mainActivity: MainActivity
    lateinit var database: MyDatabaseOpenHelper
    lateinit var answerButtons: List<Button>
    lateinit var word: Word
    /**
     * One-based position of the current exam in seq order; resetData sets it to 0 so the first
     * next call lands on 1.
     */
    var kanjiExamSeq = 1
    /**
     * Created in initUserInteractionHandler; the touch listener installed just before only reads
     * it when a touch arrives, by which time it is set.
     */
    lateinit var swipe: Swipe

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the host is not a MainActivity; the fragment shares that
        // activity's database helper.
        mainActivity = activity as MainActivity
        database = mainActivity.database
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_kanji_exam, container, false)
    }

    override fun onViewCreated(v: View?, savedInstanceState: Bundle?) {
        v?.setOnTouchListener({
            // Every touch on the root view is passed to swipe and reported as handled by returning
            // true.
            _ , m -> swipe.dispatchTouchEvent(m); true
        })
        // Used to wire click listeners and to reset styles; checkAnswer matches by button text,
        // not by position in this list.
        answerButtons = listOf<Button>(
            kanji_exam_button_1,
            kanji_exam_button_2,
            kanji_exam_button_3,
            kanji_exam_button_4
        )
        setButtonTextSize()
        initUserInteractionHandler()
    }

    override fun onResume() {
        super.onResume()
        setButtonTextSize()
    }

    private fun initUserInteractionHandler() {
        answerButtons.forEach {
            it.setOnClickListener({
                v -> checkAnswer(v as Button)
            })
        }
        kanji_exam_next_button.setOnClickListener {
            showNextKanjiExam()
        }
        kanji_exam_previous_button.setOnClickListener {
            showPreviousKanjiExam()
        }

        // Register swipe event
        swipe = Swipe()
        // Only finished left and right swipes act: left moves to the next exam and right to the
        // previous, the same as the two buttons.
        swipe.addListener(object : SwipeListener {
            override fun onSwipedLeft(event: MotionEvent) {
                showNextKanjiExam()
            }
            override fun onSwipedRight(event: MotionEvent) {
                showPreviousKanjiExam()
            }
            override fun onSwipingLeft(event: MotionEvent) {}
            override fun onSwipingRight(event: MotionEvent) {}
            override fun onSwipingUp(event: MotionEvent) {}
            override fun onSwipedUp(event: MotionEvent) {}
            override fun onSwipingDown(event: MotionEvent) {}
            override fun onSwipedDown(event: MotionEvent) {}
        })
    }

    private fun setButtonTextSize() {
    }

    private fun getNextKanjiExam(): KanjiExam {
        // Wraps past the end, e.g. with a count of 5, seq 5 becomes 6, which is greater than 5, so
        // it goes back to 1.
        this.kanjiExamSeq++
        if (this.kanjiExamSeq > this.kanjiExamCount) {
            this.kanjiExamSeq = 1
        }
        return getKanjiExamBySeq(kanjiExamSeq)
    }

    private fun getPreviousKanjiExam(): KanjiExam {
        this.kanjiExamSeq--
        if (this.kanjiExamSeq <= 0) {
            this.kanjiExamSeq = this.kanjiExamCount
        }
        return getKanjiExamBySeq(kanjiExamSeq)
    }

    fun showNextKanjiExam() {
        this.kanjiExam = getNextKanjiExam()
        showKanjiExam()
    }

    fun showPreviousKanjiExam() {
        this.kanjiExam = getPreviousKanjiExam()
        showKanjiExam()
    }

    private fun showKanjiExam() {
        resetStyle()
        // The question is rendered as HTML; the four buttons rely on answers having four entries,
        // which getKanjiExamBySeq always builds.
        kanji_exam_q.text = Html.fromHtml(kanjiExam.question)
        kanji_exam_button_1.text = kanjiExam.answers[0]
        kanji_exam_button_2.text = kanjiExam.answers[1]
        kanji_exam_button_3.text = kanjiExam.answers[2]
        kanji_exam_button_4.text = kanjiExam.answers[3]

        Answers.getInstance().logCustom(CustomEvent("Show Exam Question").putCustomAttribute("Question", kanjiExam.question))
    }

    /** Reset button text and background color to unchecked */

    private fun resetStyle() {
        // Runs before each new question and each check, so only the most recently clicked button
        // keeps a result colour.
        answerButtons.forEach {
            it.textColor = resources.getColor(R.color.colorAnswerButtonFG)
            it.background = resources.getDrawable(R.drawable.rounded_button)
        }
        kanji_exam_answer_kanji.text = ""
        kanji_exam_answer_kana.text = ""
        kanji_exam_answer_original.text = ""
        kanji_exam_result.text = ""
        kanji_exam_result.setBackgroundColor(resources.getColor(R.color.colorResultDefaultBG))
    }

    /** Check the chosen answer and color the result and the button accordingly */

    private fun checkAnswer(button: Button) {
        resetStyle()
        val userResponse = button.text
        val answers = kanjiExam.answers
        // Compares the clicked button's text with the answer at correct_id, so the result depends
        // on the text shown, not on which button was pressed.
        if (userResponse == answers[kanjiExam.correct_id]) {
            kanji_exam_result.text = resources.getString(R.string.kanji_exam_result_correct)
            kanji_exam_result.setBackgroundColor(resources.getColor(R.color.colorResultCorrectBG))
            button.textColor = resources.getColor(R.color.colorResultCorrectFG)
            button.background = resources.getDrawable(R.drawable.rounded_button_correct)
            showAnswer()
        } else {
            kanji_exam_result.text = resources.getString(R.string.kanji_exam_result_wrong)
            kanji_exam_result.setBackgroundColor(resources.getColor(R.color.colorResultWrongBG))
            button.textColor = resources.getColor(R.color.colorResultWrongFG)
            button.background = resources.getDrawable(R.drawable.rounded_button_wrong)
        }
    }

    /** On correct answer shows the background data (original, japanese, etc) */

    private fun showAnswer() {
        // Loads the Word row named by the exam, shown only after a correct answer.
        word = getWordById(kanjiExam.word_id)
        kanji_exam_answer_kanji.text = word.japanese_kanji
        kanji_exam_answer_kana.text = word.japanese_kana
        kanji_exam_answer_original.text = word.original
        Answers.getInstance().logCustom(CustomEvent("Show Exam Answer").putCustomAttribute("Question", kanjiExam.question))
    }

    /** Count the exams of the current category and restart at the first one */

    fun resetData() {
        // The count is taken from the cursor over all matching rows; a SQLiteException is
        // swallowed, leaving the previous count in place.
        database.use {
            try {
                select("CategoryKanjiExam")
                    .where("category_id = {category_id}", "category_id" to categoryId)
                    .exec {
                        this@KanjiExamFragment.kanjiExamCount = this.count
                    }

            } catch (e: SQLiteException) {
            }
        }
        // Restart before the first exam, so that the next call shows it. This only resets the
        // counter and shows nothing until a next or previous call.
        kanjiExamSeq = 0
    }

    fun getWordById(id: Long): Word {
        var word = Word(0, "", "", "")
        database.use {
            // Queries by primary key limited to one row; classParser builds the Word from the
            // row's columns.
            word = select("Word")
                .where("_id = {id}", "id" to id)
                .limit(1)
                .exec {
                    parseSingle(classParser<Word>())
                }
        }
        return word
    }

    private fun getKanjiExamBySeq(seq: Int): KanjiExam {
        // Placeholder values that are replaced by the query results inside the use block.
        var cke = CategoryKanjiExam(0, 0, 0)
        var kanjiExamRow = KanjiExamRow(0, "", "", "", "", "", 0)
        database.use {
            try {
                // limit(seq - 1, 1) is offset then count, e.g. seq 3 skips two rows and takes the
                // third in seq order.
                cke = select("CategoryKanjiExam")
                    .where("category_id = {category_id}", "category_id" to categoryId)
                    .orderBy("seq")
                    .limit(seq - 1, 1)
                    .exec { parseSingle(classParser<CategoryKanjiExam>())}
                kanjiExamRow = select("KanjiExam")
                    .where("_id = {kanji_exam_id}", "kanji_exam_id" to cke.kanji_exam_id)
                    .limit(1)
                    .exec { parseSingle(classParser<KanjiExamRow>())}
            } catch (e: SQLiteException) {
                // Exception thrown at the end => load back to first row...
                kanjiExamSeq = 1
                // On a SQLiteException the code falls back to offset 0, the first exam in seq
                // order, and has already set seq to 1 so later moves continue from there.
                cke = select("CategoryKanjiExam")
                    .where("category_id = {category_id}", "category_id" to categoryId)
                    .orderBy("seq")
                    .limit(0, 1)
                    .exec { parseSingle(classParser<CategoryKanjiExam>()) }
                kanjiExamRow = select("KanjiExam")
                    .where("_id = {kanji_exam_id}", "kanji_exam_id" to cke.kanji_exam_id)
                    .limit(1)
                    .exec { parseSingle(classParser<KanjiExamRow>())}
            }
        }

        // choose random answer positions for this question
        val answers = mutableListOf(kanjiExamRow.wrong_answer1, kanjiExamRow.wrong_answer2, kanjiExamRow.wrong_answer3)
        val rg = Random()
        // Each of the three positions is swapped with a random index from 0 to 2, which mixes the
        // wrong answers.
        for(i in 0..2) {
            val r = rg.nextInt(3)
            val tmp = answers[i]
            answers[i] = answers[r]
            answers[r] = tmp
        }
        // The correct answer is inserted at a random index from 0 to 3 and later items shift
        // right, e.g. shuffled [b, c, a] with correct_id 1 gives [b, X, c, a], and index 1 points
        // to X.
        val correct_id = rg.nextInt(4)
        answers.add(correct_id, kanjiExamRow.correct_answer)

        // Create new KanjiExam object
        return KanjiExam(kanjiExamRow._id, kanjiExamRow.question, answers, correct_id, kanjiExamRow.word_id)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
