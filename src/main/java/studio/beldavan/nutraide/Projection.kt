/*
 * Pairs the visible items with every field whose versions disagree.
 */
package studio.beldavan.nutraide

data class Projection(val items: List<Item>, val conflicts: List<Dispute>)
