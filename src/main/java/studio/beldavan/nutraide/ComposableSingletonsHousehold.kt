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
internal object ComposableSingletonsHousehold {
    internal val dinersHeading: @Composable (LazyItemScope.() -> Unit) =
        {
            Subheading(t(R.string.diners))
        }
    /**
     * The second argument to Icon is its content description, so the edit glyph is labelled with
     * text from t rather than left unlabelled.
     */
    internal val editIcon: @Composable (() -> Unit) =
        {
            Icon(Icons.Outlined.Edit, t(R.string.edit))
        }
    internal val addAdultButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.add_adult))
        }
    internal val syncNowButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.sync_now))
        }
    internal val inviteMemberButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.invite_member))
        }
    internal val reauthenticateButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.reauthenticate))
        }
    internal val connectButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.connect))
        }
    internal val conflictsHeading: @Composable (LazyItemScope.() -> Unit) =
        {
            Subheading(t(R.string.conflicts))
        }
    internal val checkForUpdatesButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.check_for_updates))
        }
    internal val ciqualSourceButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text("Anses, Table de composition nutritionnelle des aliments Ciqual 2025")
        }
    internal val seasonsSourceButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.seasons_source))
        }
    internal val intakeSourceButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.intake_source))
        }
    internal val saveButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.save))
        }
    internal val groceryEmptyText: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(t(R.string.grocery_empty))
        }
    internal val removeIcon: @Composable (() -> Unit) =
        {
            Icon(Icons.Outlined.Delete, t(R.string.remove))
        }
    internal val addItemButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.add_item))
        }
    internal val dailyEnergyHeading: @Composable (LazyItemScope.() -> Unit) =
        {
            Subheading(t(R.string.daily_energy))
        }
    internal val weeklyCoverageHeading: @Composable (LazyItemScope.() -> Unit) =
        {
            HorizontalDivider()
            Subheading(t(R.string.weekly_coverage))
        }
    internal val applySwapButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(t(R.string.apply_swap))
        }
}
