/*
 * Holds fixed composable content (list headings, slot labels and icons) as lambdas stored once in
 * properties of one object, so every caller passing one gets the same instance rather than a new
 * lambda on each recomposition. The receiver type shows where each fits: LazyItemScope lambdas are
 * item content inside a lazy list, RowScope lambdas fill slots that lay content out in a row, and
 * receiverless ones are plain icon content. None captures outside state, so the instances can be
 * shared freely.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a Kotlin object it is initialized once, on first access, and internal visibility keeps these
 * shared instances inside the module.
 */
internal object ComposableSingletonsHouseholdKt {
    internal val lambda2009101570: @Composable (LazyItemScope.() -> Unit) =
        {
            Subheading(t(R.string.diners))
        }
    /**
     * The second argument to Icon is its content description, so the edit glyph is labelled with
     * text from t rather than left unlabelled.
     */
    internal val lambda2113795669: @Composable (() -> Unit) =
        {
            Icon(Icons.Outlined.Edit, t(R.string.edit))
        }
    internal val lambda2050446703: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.add_adult))
        }
    internal val lambda_1694638819: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.sync_now))
        }
    internal val lambda525670086: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.invite_member))
        }
    internal val lambda787787329: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.reauthenticate))
        }
    internal val lambda_11647457: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.connect))
        }
    internal val lambda918743941: @Composable (LazyItemScope.() -> Unit) =
        {
            Subheading(t(R.string.conflicts))
        }
    internal val lambda_1194651378: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.check_for_updates))
        }
    internal val lambda873397186: @Composable (RowScope.() -> Unit) =
        {
            Text("Anses, Table de composition nutritionnelle des aliments Ciqual 2025")
        }
    internal val lambda1509211691: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.seasons_source))
        }
    internal val lambda1374629002: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.intake_source))
        }
    internal val lambda_1280751497: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.save))
        }
    internal val lambda1167178571: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(t(R.string.grocery_empty))
        }
    internal val lambda1716682111: @Composable (() -> Unit) =
        {
            Icon(Icons.Outlined.Delete, t(R.string.remove))
        }
    internal val lambda1581604946: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.add_item))
        }
    internal val lambda1701272193: @Composable (LazyItemScope.() -> Unit) =
        {
            Subheading(t(R.string.daily_energy))
        }
    internal val lambda_1514153056: @Composable (LazyItemScope.() -> Unit) =
        {
            HorizontalDivider()
            Subheading(t(R.string.weekly_coverage))
        }
    internal val lambda_1794011061: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.apply_swap))
        }
}
