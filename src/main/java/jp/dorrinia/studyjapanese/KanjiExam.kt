/*
 * Holds one kanji exam question, its answer list and linked word id.
 */
package jp.dorrinia.studyjapanese

data class KanjiExam(
    val _id: Long,
    val question: String,
    val answers: List<String>,
    val correct_id: Int,
    val word_id: Long,
)
