/*
 * Hosts a kanji-exam fragment and a words-note fragment in one container and lets the navigation
 * drawer choose which one is visible and which category both of them load. At startup, and again
 * when the shuffle item is picked, initDatabase shows a blocking progress dialog and runs run() on
 * a new thread. run() rebuilds four SQLite tables from pipe-separated string-array resources, in a
 * fresh random order each time. When the dialog is dismissed, resetFragments pushes
 * selectedCategoryId and the TextToSpeech instance into both fragments and reloads them, so the
 * fragments only read data after a rebuild has finished.
 */
package jp.dorrinia.studyjapanese

import android.app.ProgressDialog
import android.content.ContentValues
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.beardedhen.androidbootstrap.TypefaceProvider
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Fabric
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import java.util.Locale
import java.util.Random

class MainActivity : AppCompatActivity(), Runnable {
    lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Copied into both fragments as categoryId by resetFragments; the drawer's N3 items set it to
     * 3 and its N4 items set it to 4.
     */
    var selectedCategoryId: Int = 3
    var forceInitDatabase: Boolean = false
    lateinit var textToSpeech: TextToSpeech

    /**
     * Replaced on every initDatabase call; run() dismisses it in its finally block, and that
     * dismissal is what triggers the fragment reset.
     */
    lateinit var progressDialog: ProgressDialog
    lateinit var thread: Thread

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val core = CrashlyticsCore.Builder().disabled(false).build()
        Fabric.with(this, Crashlytics.Builder().core(core).build())
        TypefaceProvider.registerDefaultIconSets()
        setContentView(R.layout.activity_main)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
        }

        // On recreation the system restores both fragments itself
        if (savedInstanceState == null) {
            // The tags given here are the keys that resetFragments and the drawer listener later
            // use to find these fragments, casting them without a null check.
            fragmentManager.beginTransaction()
                .add(R.id.main_container, KanjiExamFragment(), "KanjiExamFragment")
                .commit()
            fragmentManager.beginTransaction()
                .add(R.id.main_container, WordsNoteFragment(), "WordsNoteFragment")
                .commit()
        }

        initNavigationDrawer()
        initTextToSpeech()
        initDatabase()
    }

    /**
     * Both fragments get the current category before their resetData call, so the next word or
     * exam comes from that category; the words fragment also receives the shared TextToSpeech
     * instance so it can speak words.
     */
    private fun resetFragments() {
        (fragmentManager.findFragmentByTag("WordsNoteFragment") as WordsNoteFragment).apply {
            categoryId = selectedCategoryId
            applicationContext = getApplicationContext()
            textToSpeech = this@MainActivity.textToSpeech
            resetData()
            showNextWord()
            showTextToSpeechButton()
        }

        (fragmentManager.findFragmentByTag("KanjiExamFragment") as KanjiExamFragment).apply {
            categoryId = selectedCategoryId
            resetData()
            showNextKanjiExam()
        }
    }

    /**
     * Marking the dialog non-cancelable keeps the user from reaching the fragments while the
     * tables are dropped and refilled. Its dismiss listener resets the fragments and closes the
     * drawer once the worker thread is done.
     */
    private fun initDatabase(force: Boolean = false) {
        progressDialog = ProgressDialog(this)
        progressDialog.apply {
            setMessage(resources.getString(R.string.shuffling_word_list))
            setCancelable(false)
            setOnDismissListener {
                resetFragments()
                (this@MainActivity.findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawers()
            }
            show()
        }
        thread = Thread(this)
        thread.start()
    }

    private fun checkInitializedDatabase(): Boolean {
        return true
    }

    /**
     * Each table is dropped and recreated, then filled row by row from a string array split on
     * '|'. A row with too few fields throws, and the catch block then ends the rebuild, so tables
     * not yet reached are left dropped or partly filled.
     */
    override fun run() {
        try {
            database.use {
                dropTable("Word", true)
                createTable(
                    "Word",
                    true,
                    "_id" to INTEGER,
                    "japanese_kanji" to TEXT,
                    "japanese_kana" to TEXT,
                    "original" to TEXT
                )
                val words = resources.getStringArray(R.array.words)
                // When the array is empty the range 0..-1 is empty, so the table is created but
                // gets no rows.
                for (i in 0..words.size - 1) {
                    val data = words[i].split('|')
                    val values = ContentValues()
                    // In the resource the fields are ordered id, original, kanji, kana, which is
                    // not the column order of the table.
                    values.put("_id", data[0])
                    values.put("original", data[1])
                    values.put("japanese_kanji", data[2])
                    values.put("japanese_kana", data[3])
                    insert("Word", null, values)
                }
                dropTable("KanjiExam", true)
                createTable(
                    "KanjiExam",
                    true,
                    "_id" to INTEGER,
                    "question" to TEXT,
                    "correct_answer" to TEXT,
                    "wrong_answer1" to TEXT,
                    "wrong_answer2" to TEXT,
                    "wrong_answer3" to TEXT,
                    "word_id" to INTEGER
                )
                val kanjiExams = resources.getStringArray(R.array.kanji_exams)
                for (i in 0..kanjiExams.size - 1) {
                    val data = kanjiExams[i].split('|')
                    val values = ContentValues()
                    values.put("_id", data[0])
                    values.put("question", data[1])
                    values.put("correct_answer", data[2])
                    values.put("wrong_answer1", data[3])
                    values.put("wrong_answer2", data[4])
                    values.put("wrong_answer3", data[5])
                    values.put("word_id", data[6])
                    insert("KanjiExam", null, values)
                }

                // A single generator drives both shuffles.
                val rg = Random()

                dropTable("CategoryWord", true)
                createTable(
                    "CategoryWord",
                    true,
                    "seq" to INTEGER,
                    "category_id" to INTEGER,
                    "word_id" to INTEGER
                )
                val categoryWords = resources.getStringArray(R.array.category_words)
                // Shuffle so that each rebuild gives a new word order
                for (n in 0..categoryWords.size - 1) {
                    // Every position n is swapped with a random index anywhere in the array; for
                    // example, with size 3, n=0 and index=2 swap the first and last entries.
                    val index = rg.nextInt(categoryWords.size)
                    val tmp = categoryWords[n]
                    categoryWords[n] = categoryWords[index]
                    categoryWords[index] = tmp
                }
                for (i in 0..categoryWords.size - 1) {
                    val data = categoryWords[i].split('|')
                    val values = ContentValues()
                    // seq is 1-based and stores the shuffled position, so the entry that ends up
                    // at index 0 gets seq 1.
                    values.put("seq", i + 1)
                    values.put("category_id", data[0])
                    values.put("word_id", data[1])
                    insert("CategoryWord", null, values)
                }

                dropTable("CategoryKanjiExam", true)
                createTable(
                    "CategoryKanjiExam",
                    true,
                    "seq" to INTEGER,
                    "category_id" to INTEGER,
                    "kanji_exam_id" to INTEGER
                )
                val categoryKanjiExam = resources.getStringArray(R.array.category_kanji_exam)
                // Uses the same swap shuffle as the category words, so the exam order also changes
                // on each rebuild.
                for (n in 0..categoryKanjiExam.size - 1) {
                    val index = rg.nextInt(categoryKanjiExam.size)
                    val tmp = categoryKanjiExam[n]
                    categoryKanjiExam[n] = categoryKanjiExam[index]
                    categoryKanjiExam[index] = tmp
                }

                for (i in 0..categoryKanjiExam.size - 1) {
                    val data = categoryKanjiExam[i].split('|')
                    val values = ContentValues()
                    values.put("seq", i + 1)
                    values.put("category_id", data[0])
                    values.put("kanji_exam_id", data[1])
                    insert("CategoryKanjiExam", null, values)
                }
            }
        } catch (e: Exception) {
            // Returning here still runs the finally block, so the dialog closes and the fragments
            // reset even after a failed rebuild.
            return
        } finally {
            // Dismissal runs the listener set in initDatabase, which resets both fragments and
            // closes the drawer.
            progressDialog.dismiss()
        }
    }

    override fun onDestroy() {
        // Releases the speech engine before the activity is torn down.
        textToSpeech.shutdown()
        super.onDestroy()
    }

    private fun initTextToSpeech() {
        // The init callback runs later, after the constructor has returned and the field has been
        // assigned, which is why the lambda can refer to textToSpeech. Nothing happens when
        // initialization fails.
        textToSpeech = TextToSpeech(applicationContext, TextToSpeech.OnInitListener { status: Int ->
            if (status == TextToSpeech.SUCCESS) {
                textToSpeech.apply {
                    setLanguage(Locale.JAPAN)
                    // Only a country-level match for Japanese logs the success event; any other
                    // result, including a language-only match, logs the failure event. Both events
                    // carry the device's configured country.
                    if (isLanguageAvailable(Locale.JAPAN) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        Answers.getInstance().logCustom(CustomEvent("Initialized TTS Japanese").putCustomAttribute("Locale", applicationContext.resources.configuration.locale.country))
                    } else {
                        Answers.getInstance().logCustom(CustomEvent("Cannot initialized TTS Japanese").putCustomAttribute("Locale", applicationContext.resources.configuration.locale.country))
                    }
                }
            }
        })
    }

    private fun initNavigationDrawer() {
        (findViewById(R.id.navigation_view) as NavigationView).apply {
            // Each exam or notes item sets the category, reloads both fragments, then shows one
            // fragment and hides the other in a single transaction.
            setNavigationItemSelectedListener { item ->
                val wordsNoteFragment = fragmentManager.findFragmentByTag("WordsNoteFragment") as WordsNoteFragment
                val kanjiExamFragment = fragmentManager.findFragmentByTag("KanjiExamFragment") as KanjiExamFragment
                when (item.itemId) {
                    R.id.drawer_menu_item_kanji_exam_n4 -> {
                        selectedCategoryId = 4
                        resetFragments()
                        fragmentManager.beginTransaction().hide(wordsNoteFragment).show(kanjiExamFragment).commit()
                        (this@MainActivity.findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawers()
                    }
                    R.id.drawer_menu_item_kanji_exam_n3 -> {
                        selectedCategoryId = 3
                        resetFragments()
                        fragmentManager.beginTransaction().hide(wordsNoteFragment).show(kanjiExamFragment).commit()
                        (this@MainActivity.findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawers()
                    }
                    R.id.drawer_menu_item_words_note_n4 -> {
                        selectedCategoryId = 4
                        resetFragments()
                        fragmentManager.beginTransaction().show(wordsNoteFragment).hide(kanjiExamFragment).commit()
                        (this@MainActivity.findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawers()
                    }
                    R.id.drawer_menu_item_words_note_n3 -> {
                        selectedCategoryId = 3
                        resetFragments()
                        fragmentManager.beginTransaction().show(wordsNoteFragment).hide(kanjiExamFragment).commit()
                        (this@MainActivity.findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawers()
                    }
                    // Shuffle leaves both the visible fragment and the category unchanged; the
                    // drawer closes only when the rebuild's dialog is dismissed.
                    R.id.drawer_menu_item_shuffle -> initDatabase(true)
                }
                // Returning true displays the tapped item as the selected one.
                true
            }
            // The overridden callbacks only delegate to the base class, which updates the
            // toolbar's drawer indicator.
            drawerToggle = object : ActionBarDrawerToggle(this@MainActivity,
                this@MainActivity.findViewById(R.id.drawer_layout) as DrawerLayout,
                this@MainActivity.findViewById(R.id.toolbar) as Toolbar,
                R.string.drawer_open,
                R.string.drawer_close) {
                override fun onDrawerClosed(view: View) {
                    super.onDrawerClosed(view)
                }
                override fun onDrawerOpened(view: View) {
                    super.onDrawerOpened(view)
                }
            }
            (this@MainActivity.findViewById(R.id.drawer_layout) as DrawerLayout).setDrawerListener(drawerToggle)
            // Marks the item at zero-based index 3 as checked at startup; this does not change
            // selectedCategoryId itself.
            menu.getItem(3).setChecked(true)
            // Brings the toolbar indicator in line with the drawer's current open or closed state.
            drawerToggle.syncState()
        }

    }
}
