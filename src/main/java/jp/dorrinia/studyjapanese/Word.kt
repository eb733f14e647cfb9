package jp.dorrinia.studyjapanese

/**
 * Stored word row, in the Word table's column order.
 */
data class Word(
    val _id: Long,
    val japanese_kanji: String,
    val japanese_kana: String,
    val original: String,
)
