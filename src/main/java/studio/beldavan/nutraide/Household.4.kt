/*
 * Renders the week's grocery list as one lazy column: a heading with a week switcher, the report's
 * "groceries" lines, then hand-added records, then an input for new items. Each report line's
 * checkbox state is looked up from the matching grocery record by line id. Check, delete and add
 * actions are handed to helper functions together with the kitchen. The screen keeps only the
 * draft text itself and reads everything else from the kitchen on each recomposition.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp

// Grocery list for the current week: derived lines from the report, checked state kept
// in "grocery" records keyed by line id, plus items added by hand.
@Composable
fun GroceriesScreen(kitchen: Kitchen) {
    // rememberSaveable keeps the half-typed item across configuration changes such as rotation,
    // unlike plain remember.
    val text = rememberSaveable { mutableStateOf("") }
    val report = kitchen.report
    val groceries = report.array("groceries").objects()
    // The week is compared as a string, so only records saved for the week being shown count, and
    // switching week replaces both the lines and their checks.
    val records = kitchen.records.items.filter {
        it.kind == "grocery" && it.fields.optString("week") == kitchen.week.toString()
    }
    // associateBy keeps the last record for each line value, so if two records share a line, the
    // later one decides the checkbox.
    val checks = records.associateBy { it.fields.optString("line") }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Heading(t(R.string.groceries))
            WeekSwitcher(kitchen)
        }
        // The empty state shows only when there are no report lines and no manual records; grocery
        // check records on their own don't count.
        if (groceries.isEmpty() && records.none { it.fields.optBoolean("manual") }) {
            item { EmptyState(t(R.string.empty_groceries)) }
        }
        groceries.forEach { grocery ->
            val lineId = grocery.getString("id")
            val record = checks[lineId]
            // A line with no record, or a record without "checked", shows unchecked, because
            // comparing with true turns the null into false.
            val checked = record?.fields?.optBoolean("checked") == true
            // Keying rows by line id lets Compose keep each row matched to its line when the list
            // changes.
            item(key = lineId) {
                ListItem(
                    headlineContent = { GroceryName(kitchen, grocery) },
                    supportingContent = {
                        // "toTaste" carries no quantity, so show a label instead of a number
                        if (grocery.optString("unit") == "toTaste") {
                            Text(kitchen.label("To taste", "Selon le goût"))
                        } else {
                            Text("${format(grocery.optDouble("qty"), kitchen.locale)} ${unitName(grocery.optString("unit"))}")
                        }
                    },
                    leadingContent = {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = { groceryChecked(kitchen, lineId, it) },
                        )
                    },
                )
                HorizontalDivider()
            }
        }
        // Items the household adds by hand: derived lines above, own items below.
        records.filter { it.fields.optBoolean("manual") }.forEach { item ->
            item(key = item.id) {
                ListItem(
                    headlineContent = { Text(item.fields.optString("text")) },
                    leadingContent = {
                        Checkbox(
                            checked = item.fields.optBoolean("checked"),
                            onCheckedChange = { manualItemChecked(kitchen, item, it) },
                        )
                    },
                    trailingContent = {
                        IconButton(onClick = { deleteManualItem(kitchen, item) }) {
                            Icon(Icons.Default.Delete, contentDescription = t(R.string.delete))
                        }
                    },
                )
            }
        }
        item {
            Input(text.value, { text.value = it }, t(R.string.other_item))
            // The button stays disabled while the text is blank, so text that is empty or only
            // whitespace never reaches addOtherItem.
            TextButton(onClick = { addOtherItem(kitchen, text) }, enabled = text.value.isNotBlank()) {
                Text(t(R.string.add))
            }
        }
    }
}
