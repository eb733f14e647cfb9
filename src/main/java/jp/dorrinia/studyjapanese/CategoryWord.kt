package jp.dorrinia.studyjapanese

/**
 * Join row linking a category to a word; seq orders words within the category.
 */
data class CategoryWord(
    val seq: Long, // index
    val category_id: Long, // FK(category.id)
    val word_id: Long, // word id
)
