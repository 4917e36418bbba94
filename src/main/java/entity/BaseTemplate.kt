package entity

/** What templates of every kind share: their id and the id of their format */
interface BaseTemplate {
    val id: Long
    val formatId: Long
}
