/*
 * Stores one exam question flatly, with one correct and three wrong answers.
 */
package jp.dorrinia.studyjapanese

data class KanjiExamRow(
    val _id: Long,
    val question: String,
    val correct_answer: String,
    val wrong_answer1: String,
    val wrong_answer2: String,
    val wrong_answer3: String,
    val word_id: Long,
)
