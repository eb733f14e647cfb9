package jp.dorrinia.studyjapanese

/**
 * Join row linking a category to a kanji exam; seq orders exams within the category.
 */
data class CategoryKanjiExam(
    val seq: Long, // index
    val category_id: Long, // FK(category.id)
    val kanji_exam_id: Long, // kanji exam id
)
